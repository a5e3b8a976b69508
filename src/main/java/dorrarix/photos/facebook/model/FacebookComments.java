/*
 * Wraps a comment count and a list of comments and converts both to and from JSON. The count is
 * stored as given and is not checked against the list size.
 */
package dorrarix.photos.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Comments
 */

public class FacebookComments{

    public int count;
    public List<FacebookComment> commentList;

    public FacebookComments(){
        count = 0;
        commentList = new ArrayList<FacebookComment>();
    }

    public FacebookComments(JSONObject data) throws JSONException{
        // The list must exist before fromJson, which only appends to it.
        commentList = new ArrayList<FacebookComment>();
        fromJson(data);
    }

    public void fromJson(JSONObject data) throws JSONException{
        // count is required, and getInt throws JSONException when it is missing. commentList may
        // be absent, which leaves the list empty.
        count = data.getInt("count");
        if(data.has("commentList")){
            JSONArray profs = data.getJSONArray("commentList");
            for(int i = 0; i < profs.length(); i++) {
                JSONObject pf = profs.getJSONObject(i);
                commentList.add(new FacebookComment(pf));
            }
        }
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("count", count);
        JSONArray commentArray = new JSONArray();
        for (FacebookComment comment : commentList) {
            commentArray.put(comment.toJson());
        }
        result.put("commentList", commentArray);
        return result;
    }
}
