/*
 * Holds what one HTTP reply consists of: the full status line, the content type, extra headers and
 * a body stream. The body is either given as a stream or built from text.
 */
package dorrarix.dayframe.services.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * One HTTP response of the FileServer: a status line such as "200 OK", a mime type, extra
 * headers and the body.
 */
public class ServerResponse {
    /**
     * Each constant is the whole status text, code and reason together, not just the number.
     */
    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_PARTIALCONTENT = "206 Partial Content";
    public static final String HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";
    public static final String HTTP_NOTMODIFIED = "304 Not Modified";
    public static final String HTTP_FORBIDDEN = "403 Forbidden";
    public static final String HTTP_NOTFOUND = "404 Not Found";
    public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

    public String status;
    public String mimeType;
    public InputStream data;
    /**
     * Each response has its own header table; addHeader replaces an earlier value under the same
     * name.
     */
    public Properties header = new Properties();

    public ServerResponse(String status, String mimeType, InputStream data) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
    }

    /**
     * A text body, sent as UTF-8.
     */
    public ServerResponse(String status, String mimeType, String text) {
        this.status = status;
        this.mimeType = mimeType;
        try {
            // The text's UTF-8 bytes are wrapped in an in-memory stream, so text and file bodies
            // are read the same way.
            this.data = new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            this.data = new ByteArrayInputStream(text.getBytes());
        }
    }

    public void addHeader(String name, String value) {
        header.put(name, value);
    }
}
