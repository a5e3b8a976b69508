/*
 * Signals a non-200 HTTP response, keeping the status code and reason phrase and putting both into
 * the message, e.g. "HTTP exception: 404 Not Found".
 */
package dorrarix.http;

public class HttpClientException extends Exception
{

    private static final long serialVersionUID = 1L;
    private final int statusCode;
    private final String reasonPhrase;

    public HttpClientException(int statusCode, String reasonPhrase)
    {
        super("HTTP exception: " + statusCode + " " + reasonPhrase);
	this.statusCode = statusCode;
	this.reasonPhrase = reasonPhrase;
    }
}
