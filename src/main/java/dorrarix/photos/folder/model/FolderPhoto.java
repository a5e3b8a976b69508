/*
 * Holds one local photo's id, path, name, modification time as text, and pixel size, and converts
 * the four text fields to and from JSON. The path-based constructor uses the path as the id and
 * reads the image's dimensions through Util.getImageDimensions. If that call throws, width and
 * height stay at zero.
 */
package dorrarix.photos.folder.model;

import android.graphics.BitmapFactory;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderPhoto {

    public String id;
    public String path;
    public String name;
    public String dateModify;
    
    public int width;
    public int height;
    
    public FolderPhoto(){
    	this.id = "";
    	this.path = "";
    	this.name = "";
    	this.dateModify = "0";
    }
    
    public FolderPhoto(JSONObject iObj) throws JSONException{
        fromJson(iObj);
    }
    
    public FolderPhoto(String name, String path, String dateModify){
    	this.id = path;
    	this.name = name;
    	this.path = path;
    	this.dateModify = dateModify;

        BitmapFactory.Options options = null;
        try {
			options = Util.getImageDimensions(path);
		} catch (IOException e) {
			ExceptionLogger.log("path: ", path);
			ExceptionLogger.log(e);
		}
        if (options != null){
        	this.width = options.outWidth;
        	this.height = options.outHeight;
        }
    }
    
    public void fromJson(JSONObject iObj) throws JSONException{
        // optString gives an empty string for a missing key. Width and height are not in the JSON,
        // so here they stay at zero.
        this.id = iObj.optString("id");
        this.path = iObj.optString("path");
        this.name = iObj.optString("name");
        this.dateModify = iObj.optString("dateModify");
    }
    
    public JSONObject toJson() throws JSONException{
        JSONObject obj = new JSONObject();
        
        obj.put("id", this.id);
        obj.put("path", this.path);
        obj.put("name", this.name);
        obj.put("dateModify", this.dateModify);
        
        return obj;
    }
    
    
}
