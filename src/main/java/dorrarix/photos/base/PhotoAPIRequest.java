/*
 * Volley string request that borrows parts of an Apache HttpRequest built elsewhere. Only its
 * Authorization header is forwarded. The body comes from the HttpEntity when one is given,
 * otherwise from the form params. Every response is decoded as UTF-8.
 */
package dorrarix.photos.base;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

public class PhotoAPIRequest extends StringRequest {
    HttpRequest mHttpRequest;
    Map<String, String> mParams;
    HttpEntity mEntity;

    public PhotoAPIRequest(int httpMethod,
                           String url,
                           Response.Listener<String> listener,
                           Response.ErrorListener errorListener,
                           HttpRequest httpRequest,
                           Map<String, String> params,
                           HttpEntity entity) {
        super(httpMethod, url, listener, errorListener);

        mHttpRequest = httpRequest;
        mParams = params;
        mEntity = entity;

        L.d();
    }

    /**
     * The entity takes precedence, so params are ignored when both are given. If writeTo fails,
     * the bytes written before the failure are still sent.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
       byte[] retVal; 

       if (mEntity != null) {
           ByteArrayOutputStream out = new ByteArrayOutputStream();
           try {
               mEntity.writeTo(out);
           } catch (IOException ex) {
               ExceptionLogger.log(ex);
           }
           retVal = out.toByteArray();
       } else {
           retVal = super.getBody();
       }

       return retVal;
    }

    /**
     * Follows the same choice as getBody: the entity's declared content type when it has one,
     * otherwise Volley's form-encoded default.
     */
    @Override
    public String getBodyContentType() {
       String retVal;
       
       if (mEntity != null) {
           Header contentType = mEntity.getContentType();
           
           if (contentType != null) {
               retVal = contentType.getValue();
           } else {
               retVal = super.getBodyContentType();
           }
       } else {
           retVal = super.getBodyContentType();
       }
       
       return retVal;
    }
        
    /**
     * Headers other than Authorization on mHttpRequest are not forwarded; with no request or no
     * such header, the map is empty.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        L.d("mHttpRequest is null: %s",
                mHttpRequest == null);

        Map<String, String> headerMap = new HashMap<String, String>();

        if (mHttpRequest != null) {
            Header authHeader = mHttpRequest.getFirstHeader("Authorization");
            L.d("authHeader is null: %s", authHeader == null);

            if (authHeader != null) {
                headerMap.put(authHeader.getName(), authHeader.getValue());
            }
        }

        return headerMap;
    }

    /**
     * Volley's default getBody form-encodes this map, which is used only when no entity is set.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        L.d();
        Map<String, String> params = mParams != null ? mParams : super.getParams();

        return params;
    }

    /**
     * Decodes as UTF-8 whatever charset the server declares, and falls back to the platform
     * default only if UTF-8 is unsupported. Parsing the cache headers lets setShouldCache take
     * effect.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
            ExceptionLogger.log(e);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
