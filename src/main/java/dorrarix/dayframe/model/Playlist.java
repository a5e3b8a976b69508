package dorrarix.dayframe.model;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.facebook.FacebookTaggedPhotos;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single playlist within a DayFrame. Each playlist has a collection of Photostreams within it.
 */
public class Playlist implements Comparable<Playlist> {
    /**
     * Reserved keys for the special playlists; the permission checks compare them ignoring case.
     */
    public static final String PHOTOSTREAMS_PLAYLIST_KEY = "photostreams";
    public static final String INSTAGRAM_LIVE_EVENT_PLAYLIST_KEY = "instagramliveevent";
    public static final String ANIMATED_GIFS_PLAYLIST_KEY = "animatedgifs";
    public static final String FACEBOOK_FAMILY_PHOTOS_PLAYLIST_KEY = "facebookfamilyphotos";
    public static final boolean DEFAULT_ANIMIATE = true;
    public static final boolean DEFAULT_ZOOM_TO_FILL_SCREEN = true;

    /**
     * Stays null until initStaticPlaylist runs, and is replaced on every call to it.
     */
    protected static List<Playlist> mStaticPlaylists;

    protected String mKey;
    protected String mName;
    protected int mIndex;
    protected boolean mShuffle;
    protected boolean mPlaySingle;

    /**
     * The index of the selected stream
     */
    protected int mSelectedStreamIndex;

    protected List<Photostream> mStreams;
    /**
     * Set by init and initFromJson; the no-argument constructor leaves it null, so inactive-stream
     * methods need one of the other constructors.
     */
    protected List<Photostream> mInactiveStreams;

    protected boolean mZoomToFillScreen;

    public Playlist() {
        this.mStreams = new ArrayList<Photostream>();
    }

    /**
     * Reads only the scalar fields from the JSON; both stream lists start empty and must be filled
     * with addStream afterwards.
     */
    public Playlist(JSONObject playlistJson) {
        initFromJson(playlistJson);
    }

    public Playlist(String name) {
        init(createUniqueKey(), name);
    }

    public Playlist(String key, String name) {
        init(key, name);
    }

    /**
     * The index keeps its default of 0 until setIndex is called.
     */
    public Playlist(String name, boolean shuffle, boolean zoomToFillScreen) {
        init(createUniqueKey(), name, shuffle, zoomToFillScreen, new ArrayList<Photostream>(), new ArrayList<Photostream>());
    }

    public static Playlist createPhotostreamsPlaylist(Context c)
    {
        // A fixed key rather than a generated one, so the canDelete, canEdit and canSort checks
        // recognise this playlist.
        Playlist playlist = new Playlist(PHOTOSTREAMS_PLAYLIST_KEY, c.getString(R.string.my_favorites));
        // Index 0 makes compareTo order it before any playlist with a positive index.
        playlist.mIndex = 0;
        return playlist;
    }

    public static List<Playlist> getStaticPlaylists() {
        return mStaticPlaylists;
    }

    public static void initFacebookFamilyPhotos(PhotoApp app) {
    }

    public static void initStaticPlaylist(Context context, PhotoApp app) {
        // The Facebook family playlist gets exactly one stream, built by the factory from the
        // tagged-photos JSON.
        Playlist facebookFamilyPhotos = new Playlist(FACEBOOK_FAMILY_PHOTOS_PLAYLIST_KEY, context.getString(R.string.facebook_family_photos));
        facebookFamilyPhotos.addStream(PhotostreamFactory.createPhotostream(app, FacebookTaggedPhotos.getJson()));
        mStaticPlaylists = new ArrayList<Playlist>();
        mStaticPlaylists.add(facebookFamilyPhotos);
    }

    public void addInactiveStream(Photostream stream)
    {
        mInactiveStreams.add(stream);
    }

    public void addStream(Photostream stream) {
        mStreams.add(stream);
    }

    public void addStream(int index, Photostream stream)
    {
        mStreams.add(index, stream);
    }

    /**
     * Starts authorization for the first stream the user is not authenticated to.
     * @param context
     * @param listener
     */
    public void authorizeUser(final Context context,
                              final AuthorizeListener listener) {

        // Starts at most one authorization per call, for the earliest unauthenticated stream in
        // list order; with an empty list, or with every stream authenticated, nothing happens.
        List<Photostream> streams = getStreams();
        for (Photostream stream : streams) {
            if (!stream.isAuthenticated()) {
                stream.authorize(context, listener);
                break;
            }
        }
    }

    //This method determines whether the playlist can be deleted.
    //Photostreams playlist can never be deleted.
    //Facebook family photos and Instagram live event playlists can be deleted only if prime is enabled.
    //Any other playlist can be deleted.
    public boolean canDeletePlaylist(Context context) {
        // The reserved-key tests ignore case. The "photostreams" key gives false.
        // "facebookfamilyphotos" or "instagramliveevent" gives true only when prime is enabled.
        // Any other key gives true without checking prime.
        return !getKey().equalsIgnoreCase(PHOTOSTREAMS_PLAYLIST_KEY)
                && ((!getKey().equalsIgnoreCase(FACEBOOK_FAMILY_PHOTOS_PLAYLIST_KEY)
                && !getKey().equalsIgnoreCase(INSTAGRAM_LIVE_EVENT_PLAYLIST_KEY))
                || DayFrameUtil.isPrimeEnabled(context));
    }

    /* Determine if the playlist title can be edited */
    public boolean canEditPlaylistName() {
        return !getKey().equalsIgnoreCase(PHOTOSTREAMS_PLAYLIST_KEY)
                && !getKey().equalsIgnoreCase(FACEBOOK_FAMILY_PHOTOS_PLAYLIST_KEY)
                && !getKey().equalsIgnoreCase(INSTAGRAM_LIVE_EVENT_PLAYLIST_KEY);
    }

    /* Determine if streams can be edited (not for Facebook family photos or Instagram live event playlists) */
    public boolean canEditStreamlist() {
        // The photostreams playlist is not excluded here, so its streams stay editable even though
        // its name does not.
        return !getKey().equalsIgnoreCase(FACEBOOK_FAMILY_PHOTOS_PLAYLIST_KEY)
                && !getKey().equalsIgnoreCase(INSTAGRAM_LIVE_EVENT_PLAYLIST_KEY);
    }

    /* Determine if streams can be sorted */
    public boolean canSort() {
        return !getKey().equalsIgnoreCase(PHOTOSTREAMS_PLAYLIST_KEY);
    }

    @Override
    public int compareTo(Playlist another) {
        // Sorts ascending by index, e.g. indexes 2 and 5 give a negative result; equal indexes
        // compare as 0.
        Integer iThis = this.getIndex();
        Integer iAnother = another.getIndex();
        return iThis.compareTo(iAnother);
    }

    public boolean containStream(Photostream stream)
    {
        boolean result = false;
        // A null argument or a null list gives false, and null entries are skipped during the
        // scan.
        if (stream == null || mStreams == null)
        {
            return result;
        }
        for (Photostream s : mStreams)
        {
            if (s!=null && s.equals(stream))
            {
                result = true;
                break;
            }
        }
        return result;


    }

    public void copy(Playlist playlist)
    {
        mName = playlist.getName();
        mIndex = playlist.getIndex();

        // Removing the list's own contents empties it in place, so anyone holding this list object
        // sees the new streams. The key, flags and selected index are not copied.
        mStreams.removeAll(mStreams);
        mStreams.addAll(playlist.getStreams());

        // Inactive streams are replaced in place, the same way as the active streams.
        mInactiveStreams.removeAll(mInactiveStreams);
        mInactiveStreams.addAll(playlist.getInactiveStreams());
    }

    protected String createUniqueKey() {
        // Joins the current time in milliseconds and a random number with a hyphen.
        return Long.toString(System.currentTimeMillis()) + "-" + Util.getRandom(1000);
    }

    /**
     * An overload, not an override of Object.equals, so collections that call equals(Object) still
     * compare by identity. A null key here throws NullPointerException.
     */
    public boolean equals(Playlist playlist) {
        return getKey().equals(playlist.getKey());
    }

    public String getCreatedTime()
    {
        // A fresh timestamp on every call; nothing is stored on the playlist.
        return String.valueOf(System.currentTimeMillis());
    }

    public List<Photostream> getInactiveStreams()
    {
        return mInactiveStreams;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    /**
     * Uses only the argument; the result holds just an "index" entry and no playlist state.
     */
    public JSONObject getPhotostreamJson(int index) {
        JSONObject json = new JSONObject();
        try {
            json.put("index", index);
        } catch (JSONException je) {
            ExceptionLogger.log(je);
            je.printStackTrace();
        }
        return json;
    }

    public Photostream getSelectedStream() {
        Photostream stream = null;
        // Clamps a stale index and saves it back, e.g. with 3 streams an index of 5 becomes 2 and
        // -1 becomes 0. An empty or null list returns null.
        if (mStreams != null && mStreams.size() != 0) {
            if (mSelectedStreamIndex < 0) {
                mSelectedStreamIndex = 0;
            } else if (mSelectedStreamIndex >= mStreams.size()) {
                mSelectedStreamIndex = mStreams.size() - 1;
            }
            stream = mStreams.get(mSelectedStreamIndex);
        }
        return stream;
    }

    public int getSelectedStreamIndex()
    {
        return mSelectedStreamIndex;
    }
    /** Returns the stream, null if not found **/
    public Photostream getStream(String key) {
        if (mStreams != null) {
            for (Photostream stream : mStreams) {
                // Matches by key and returns the first hit.
                if (stream.getKey().equals(key)) {
                    return stream;
                }
            }
        }
        return null;
    }

    /** Returns the index of the stream, 0 if not found **/
    public int getStreamIndex(Photostream photostream)
    {
        // Returns 0 both for the first stream and when no key matches, so callers cannot tell
        // these two cases apart.
        int index = 0;
        for(Photostream stream : mStreams)
        {
            if(stream.getKey().equals(photostream.getKey()))
            {
                return index;
            }
            index++;
        }

        return 0;
    }

    public List<Photostream> getStreams()
    {
        return mStreams;
    }


    /** Returns number of streams in playlist, 0 if none **/
    public int getStreamsCount() {
        if (mStreams != null) {
            return mStreams.size();
        }
        return 0;
    }

    public boolean hasPhotostream(Context context, Photostream stream) {
        for (Photostream s : mStreams) {
            // A match needs both the same key and the same name resource.
            if (s.getKey().equals(stream.getKey()) &&
                    s.getNameResource(context).equals(stream.getNameResource(context))) {
                return true;
            }
        }
        return false;
    }

    //checks to see if a stream is contained in a playlist
    public boolean hasStream(Photostream photostream)
    {
        for(Photostream stream: mStreams)
        {
            // Uses Photostream.equals, not key matching like getStream and setSelectedStream.
            if(stream.equals(photostream))
            {
                return true;
            }
        }

        return false;
    }

    /** Returns true if playlist has streams, otherwise false if no streams **/
    public boolean hasStreams() {
        if (mStreams != null && mStreams.size() > 0) {
            return true;
        }
        return false;
    }

    protected void init(String key, String name) {
        // Defaults: shuffle off, zoom from DEFAULT_ZOOM_TO_FILL_SCREEN, empty lists. The index and
        // playSingle keep their field defaults of 0 and false.
        init(key, name, false, DEFAULT_ZOOM_TO_FILL_SCREEN, new ArrayList<Photostream>(), new ArrayList<Photostream>());
    }

    protected void init(String key,
                        String name,
                        boolean shuffle,
                        boolean zoomToFillScreen,
                        List<Photostream> photostreams,
                        List<Photostream> inactiveStreams)
    {

        this.mKey = key;
        this.mName = name;
        // The given lists are stored as they are, so later changes through either reference affect
        // this playlist.
        this.mStreams = photostreams;
        this.mShuffle = shuffle;
        this.mZoomToFillScreen = zoomToFillScreen;
        this.mInactiveStreams = inactiveStreams;
    }

    public void initFromJson(JSONObject playlistJson) {
        // org.json opt* getters give "" , 0 or false for missing keys. A JSON without
        // zoomToFillScreen therefore sets zoom off, not DEFAULT_ZOOM_TO_FILL_SCREEN. The selected
        // stream index is not read.
        mKey = playlistJson.optString("key");
        mName = playlistJson.optString("name");
        mIndex = playlistJson.optInt("index");
        // Existing lists are kept, so calling this on a filled playlist updates fields without
        // dropping streams.
        if (mStreams == null) {
            mStreams = new ArrayList<Photostream>();
        }
        if(mInactiveStreams == null)
        {
            mInactiveStreams = new ArrayList<Photostream>();
        }


        mShuffle = playlistJson.optBoolean("shuffle");
        mPlaySingle = playlistJson.optBoolean("playSingle");
        mZoomToFillScreen = playlistJson.optBoolean("zoomToFillScreen");
    }

    public boolean isPhotostreamsPlaylist()
    {
       // An exact, case-sensitive match, unlike the equalsIgnoreCase checks above.
       return "photostreams".equals(mKey);
    }

    public boolean isPlaySingle() {
        return mPlaySingle;
    }

    public boolean isPrimeLocked() {
        if (!getKey().equalsIgnoreCase(PHOTOSTREAMS_PLAYLIST_KEY)) {
        }
        // Returns false for every key.
        return false;
    }

    public boolean isShuffled() {
        return mShuffle;
    }

    public boolean isUserAuthRequired()
    {
        List<Photostream> streams = getStreams();
        for(Photostream stream: streams)
        {
            // True as soon as one stream needs authentication and lacks it; an empty list gives
            // false.
            if(stream.isAuthenticationRequired() && !stream.isAuthenticated())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isZoomToFillScreen() {
        return mZoomToFillScreen;
    }

    public boolean removeInactiveStream(Photostream stream)
    {
        boolean removed = false;
        // List.remove takes out only the first element equal to the argument.
        if(mInactiveStreams.contains(stream))
        {
            removed = mInactiveStreams.remove(stream);
        }
        return removed;
    }

    public boolean removeStream(Photostream stream) {
        return mStreams.remove(stream);
    }

    public void replaceStreams(List<Photostream> streams) {
        // Swaps the list reference without copying it. The selected index is not adjusted;
        // getSelectedStream clamps it on the next read.
        mStreams = streams;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPlaySingle(boolean playSingle) {
        mPlaySingle = playSingle;
    }

    public void setSelectedPhotoIndex(int index) {
        // Requires at least one stream, since getSelectedStream returns null for an empty list.
        Photostream stream = getSelectedStream();
        stream.setSelectedPhotoIndex(index);
    }

    public void setSelectedPhotostream(String key) {

        // An unknown key leaves the current selection unchanged.
        for (int i = 0; i < mStreams.size(); i++) {
            Photostream stream = mStreams.get(i);
            if (stream.getKey().equals(key)) {
                mSelectedStreamIndex = i;
                return;
            }
        }
    }

    public void setSelectedPhotostreamIndex(int selectedStreamIndex)
    {
        mSelectedStreamIndex = selectedStreamIndex;
    }

    public void setSelectedStream(Photostream photostream)
    {
        boolean contained = false;
        // When no stream has the given key, the selection stays as it was; the default 0 is never
        // applied.
        int selectedStreaIndex = 0;
        for(int index = 0; index < getStreams().size(); index++)
        {
            Photostream stream = getStreams().get(index);
            if(stream.getKey().equals(photostream.getKey()))
            {
                contained = true;
                selectedStreaIndex = index;
                break;
            }
        }

        if(contained)
        {
            setSelectedPhotostreamIndex(selectedStreaIndex);
        }
    }

    public void setShuffle(boolean shuffle) {
        mShuffle = shuffle;
    }

    public void setZoomToFillScreen(boolean zoomToFillScreen) {
        mZoomToFillScreen = zoomToFillScreen;
    }

    public JSONObject toJson() {
        JSONObject playlistJson = new JSONObject();
        try {
            // The same six fields that initFromJson reads; streams and the selected index are not
            // written.
            playlistJson.put("index", mIndex);
            playlistJson.put("key", mKey);
            playlistJson.put("name", mName);
            playlistJson.put("shuffle", mShuffle);
            playlistJson.put("playSingle", mPlaySingle);
            playlistJson.put("zoomToFillScreen", mZoomToFillScreen);


        } catch (JSONException je) {
            ExceptionLogger.log(je);
            je.printStackTrace();
        }
        return playlistJson;
    }

    @Override
    public String toString() {
        // Gives the JSON text, so logs show the stored fields rather than an object reference.
        JSONObject json = toJson();
        return json.toString();
    }

}
