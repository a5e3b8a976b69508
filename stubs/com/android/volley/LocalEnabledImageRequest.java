/*
 * Stand-in for LocalEnabledImageRequest of the app's Volley fork (not served by any registry),
 * written from its callers (dorrarix.photos.volley.DorrarixLocalEnabledImageRequest and
 * DorrarixLocalEnabledImageLoader): an ImageRequest whose url may also name a local file (a path
 * or a file: uri). Network responses are decoded as by the stock ImageRequest, with the cache
 * entry made by the overridable getEntry(...); a local file is read and decoded, scaled to the max
 * size, by LocalEnabledImageLoader off the main thread, without the network.
 */
package com.android.volley;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalEnabledImageRequest extends ImageRequest {

    /**
     * Creates a new image request, decoding to a maximum specified width and height. If both
     * width and height are zero, the image will be decoded to its natural size.
     *
     * @param url URL of the image, or the path or file: uri of a local image
     * @param listener Listener to receive the decoded bitmap
     * @param maxWidth Maximum width to decode this bitmap to, or zero for none
     * @param maxHeight Maximum height to decode this bitmap to, or zero for none
     * @param decodeConfig Format to decode the bitmap to
     * @param errorListener Error listener, or null to ignore errors
     */
    public LocalEnabledImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth,
            int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    /**
     * Makes the cache entry stored with a network response.
     */
    protected Cache.Entry getEntry(NetworkResponse response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        Response<Bitmap> parsed = super.parseNetworkResponse(response);
        if (!parsed.isSuccess()) {
            return parsed;
        }
        return Response.success(parsed.result, getEntry(response));
    }

    /**
     * True when the url names a local file rather than a network resource.
     */
    public boolean isLocal() {
        String url = getUrl();
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    /**
     * Reads the local file and decodes it, scaled to the max size. Called off the main thread.
     */
    Response<Bitmap> parseLocalFile() {
        String path = getUrl();
        if (path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }

        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The stock decoding (scaling, sample size, decode lock) is applied to the file's bytes.
            return super.parseNetworkResponse(new NetworkResponse(bytes.toByteArray()));
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    VolleyLog.e(e, "Error closing %s", path);
                }
            }
        }
    }

    /**
     * Hands the result of parseLocalFile() to the listeners, unless the request was cancelled.
     * Called on the main thread.
     */
    void deliverLocal(Response<Bitmap> response) {
        if (isCanceled()) {
            return;
        }
        if (response.isSuccess()) {
            deliverResponse(response.result);
        } else {
            deliverError(response.error);
        }
    }
}
