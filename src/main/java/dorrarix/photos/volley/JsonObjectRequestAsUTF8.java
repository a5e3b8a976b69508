package dorrarix.photos.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JsonObjectRequest whose response body is always decoded as UTF-8, whatever charset the
 * response headers name (the stock request falls back to ISO-8859-1 when none is given).
 */
public class JsonObjectRequestAsUTF8 extends JsonObjectRequest {

    public JsonObjectRequestAsUTF8(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Bytes that are not valid UTF-8 are replaced rather than rejected, so only malformed
            // JSON yields a ParseError.
            String jsonString = new String(response.data, "UTF-8");
            // Cache headers are still parsed from the response, so caching follows them as with
            // the stock request.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform; this catch only satisfies the checked
            // exception.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
