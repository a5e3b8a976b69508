/*
 * Image request that adds two things to LocalEnabledImageRequest. The first is an optional expiry
 * that overrides the soft TTL of the cache entry parsed from the HTTP headers. The second is
 * Dropbox auth headers, added when both an API manager and the Dropbox source are supplied.
 * getEntry sends response caching through parseCacheHeaders, and getHeaders chooses the header
 * source for each request.
 */
package dorrarix.photos.volley;

import android.graphics.Bitmap;

import dorrarix.photos.IPhotoApiManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.LocalEnabledImageRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class DorrarixLocalEnabledImageRequest extends LocalEnabledImageRequest {
    protected long           mExpireTime;
    protected IPhotoApiManager mApiManager;
    protected PhotoSource mSource;
    protected PhotoApp       mApp;

    public DorrarixLocalEnabledImageRequest(PhotoApp app, String url, Response.Listener<Bitmap> listener,
           int maxWidth, int maxHeight, Bitmap.Config decodeConfig, long expireTime, IPhotoApiManager apiManager,
           PhotoSource source, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
        mApp        = app;
        mExpireTime = expireTime;
        mApiManager = apiManager;
        mSource     = source;
    }

    @Override
    protected Cache.Entry getEntry(NetworkResponse response) {
        Cache.Entry entry = parseCacheHeaders(response);
        return entry;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = null;
        // A null manager or source, or any other source, falls back to the superclass headers;
        // checking the manager first avoids calling getDropbox on null.
        if(mApiManager != null && mSource != null && PhotoSource.Dropbox.equals(mSource)) {
            headers = mApiManager.getDropbox().getAuthHeaders();
        } else {
            headers = super.getHeaders();
        }
        return headers;
    }

    /**
     * Writes each entry as key=value on its own line, in the map's iteration order.
     */
    public String getString(Map<String, String> map) {
        StringBuffer buf = new StringBuffer();
        for(String key : map.keySet()) {
            buf.append(key).append("=").append(map.get(key)).append("\n");
        }
        return buf.toString();
    }

    public Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        // With an expiry of 0 or less, the softTtl derived from the headers is kept. For example,
        // an expiry of 60000 ms marks the entry soft-expired one minute after parsing, whatever
        // the headers say, while the hard ttl is left as parsed.
        if(entry != null && mExpireTime > 0) {
            entry.softTtl = System.currentTimeMillis() + mExpireTime;
        }
        return entry;
    }
}
