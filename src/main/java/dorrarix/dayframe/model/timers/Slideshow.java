/*
 * Holds a slideshow as a type tag paired with either a Playlist or a Photostream, built directly
 * or from JSON. toJson writes the type and the key of the value, and the JSON constructor looks
 * that key up again through PlaylistManager, so the two round-trip. The name and icon getters
 * dispatch on the runtime class of the value, not on the type tag.
 */
package dorrarix.dayframe.model.timers;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.util.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Slideshow  {    
    public static final String PLAYLIST = "PLAYLIST";
        
    public static final String STREAM = "STREAM";
    
    protected String mType;
    
    /**
     * A Playlist when mType is PLAYLIST, a Photostream when STREAM; stays null for any other type
     * string or a failed lookup.
     */
    protected Object mValue;

    public Slideshow(Playlist playlist) {
        mType = PLAYLIST;
        mValue = playlist;
    }

    public Slideshow(Photostream stream) {
        mType = STREAM;
        mValue = stream;
    }
    
    /**
     * The "value" string is a playlist or stream key, resolved against the manager's current lists
     * at construction time.
     */
    public Slideshow(PhotoApp context, JSONObject json) {
        mType = json.optString("type");
        String value = json.optString("value");

        // check which type of slideshow this is
        if (PLAYLIST.equals(mType)) {
            mValue = PlaylistManager.getInstance(context).getPlaylist(value);
        } else if (STREAM.equals(mType)) {
            mValue = PlaylistManager.getInstance(context).getStream(value);
        }
    }

    /**
     * This overloads rather than overrides Object.equals, so callers holding an Object-typed
     * reference, and collections, still get identity equality.
     */
    public boolean equals(Slideshow slideshow) {
        return slideshow != null && getType().equals(slideshow.getType()) && getValue().equals(slideshow.getValue());
    }
    
    public int getImageResourceID(Context context) {
        if (mValue instanceof Playlist) {
            return R.drawable.ic_menu_light_slideshow;
        } else if (mValue instanceof Photostream) {
            return ((Photostream) mValue).getIconResource(context);
        }
        
        // fallback when there is no playlist or stream
        return R.drawable.app_icon;
    }
    
    public String getName(Context context) {
        if (mValue instanceof Playlist) {
            return ((Playlist) mValue).getName();
        } else if (mValue instanceof Photostream) {
            return ((Photostream) mValue).getNameResource(context);
        }
        
        return "";
    }
    
    public String getType() {
        return mType;
    }
    
    public Object getValue() {
        return mValue;
    }
    
    /**
     * Each setValue overload updates the tag together with the value so they never disagree.
     */
    public void setValue(Playlist playlist) {
        mType = PLAYLIST;
        mValue = playlist;
    }
    
    public void setValue(Photostream stream) {
        mType = STREAM;
        mValue = stream;
    }
    
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getType());
        
        // A null value writes only "type", so reading it back yields a Slideshow with a null
        // value.
        if (getType().equals(PLAYLIST) && getValue() != null) {
            json.put("value", ((Playlist) getValue()).getKey());
        } else if (getType().equals(STREAM) && getValue() != null) {
            json.put("value", ((Photostream) getValue()).getKey());
        }

        return json;
    }
    
    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
	    ExceptionLogger.log(e);
            e.printStackTrace();
        }        
        
        return "ERROR IN JSON";
    }
}
