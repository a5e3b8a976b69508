/*
 * Runs a minimal HTTP/1.0 server: the constructor binds the port and starts a daemon thread that
 * accepts connections, giving each one its own thread running a RequestHandler. The handler parses
 * the request line, query string and headers, asks the shared FileServerRouter for a
 * ServerResponse, and writes it back with a mime type, date and open cross-origin header before
 * closing the socket. getServerUrl builds the address a receiver connects to, setValidPaths passes
 * the allowed folders on to the router, and stop closes the server socket so the accept loop ends.
 */
package dorrarix.dayframe.services.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import dorrarix.photos.PhotoApp;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A small HTTP server on a plain ServerSocket that lets a cast receiver fetch the photos and
 * videos on this device. Every request goes to a FileServerRouter, which serves files only from
 * the folders given to setValidPaths.
 */
public class FileServer {

    /**
     * Mime types by lowercased file extension.
     */
    public static final Map<String, String> theMimeTypes = new HashMap<String, String>();

    static {
        // Laid out as extension, mime type pairs, so the array length must stay even for the loop
        // below, which reads two entries per step.
        String[] types = {
                "css", "text/css",
                "htm", "text/html",
                "html", "text/html",
                "xml", "text/xml",
                "txt", "text/plain",
                "js", "application/javascript",
                "gif", "image/gif",
                "jpg", "image/jpeg",
                "jpeg", "image/jpeg",
                "png", "image/png",
                "bmp", "image/bmp",
                "webp", "image/webp",
                "mp3", "audio/mpeg",
                "m4a", "audio/mp4",
                "aac", "audio/aac",
                "wav", "audio/wav",
                "ogg", "audio/ogg",
                "flac", "audio/flac",
                "m3u", "audio/mpeg-url",
                "mp4", "video/mp4",
                "m4v", "video/mp4",
                "3gp", "video/3gpp",
                "webm", "video/webm",
                "mkv", "video/x-matroska",
                "mov", "video/quicktime",
                "ts", "video/mp2t",
                "avi", "video/x-msvideo",
                "mpg", "video/mpeg",
                "mpeg", "video/mpeg",
                "flv", "video/x-flv"
        };
        // With i stepping by 2, entry 0 ("css") maps to entry 1 ("text/css"), entry 2 to entry 3,
        // and so on; a repeated extension would overwrite the earlier pair.
        for (int i = 0; i < types.length; i += 2) {
            theMimeTypes.put(types[i], types[i + 1]);
        }
    }

    protected PhotoApp mApp;
    protected int mPort;
    protected ServerSocket mServerSocket;
    protected Thread mThread;
    protected FileServerRouter mRouter;

    /**
     * Binds the port and starts serving at once; a port that can't be bound throws.
     */
    public FileServer(PhotoApp app, int port) throws IOException {
        mApp = app;
        mPort = port;
        mRouter = new FileServerRouter(app);
        // Binding happens before the thread is created, so a busy port throws from the constructor
        // and no accept thread is left running.
        mServerSocket = new ServerSocket(mPort);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Each accepted connection is handled on a thread of its own, so one long
                        // download does not hold up the next request.
                        Socket socket = mServerSocket.accept();
                        new Thread(new RequestHandler(socket)).start();
                    }
                } catch (IOException e) {
                    // the socket was closed by stop()
                    L.d("server stopped: %s", e.getMessage());
                }
            }
        });
        // As a daemon the accept thread does not by itself keep the process alive.
        mThread.setDaemon(true);
        mThread.start();
        L.d("listening on port: %d", mPort);
    }

    /**
     * The address a receiver on the same network reaches this server at, e.g.
     * "http://<wifi address>:65432"; without a wifi address this machine's name is used.
     */
    public String getServerUrl() {
        String host = null;
        try {
            WifiManager wifi = (WifiManager) mApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            // A missing WifiManager, missing connection info or an address of 0 all leave host
            // null and fall through to the fallback below.
            int ip = info != null ? info.getIpAddress() : 0;
            if (ip != 0) {
                // The int holds the address with its first byte lowest, so 0x0101A8C0 prints as
                // 192.168.1.1.
                host = String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
        } catch (Exception e) {
            // A failed lookup is only logged; the method still returns a URL.
            ExceptionLogger.log(e);
        }
        if (host == null) {
            host = "localhost";
        }
        return "http://" + host + ":" + mPort;
    }

    public void setValidPaths(List<String> paths) {
        mRouter.setValidPaths(paths);
    }

    public void stop() {
        try {
            // Closing the socket makes the blocked accept throw, which ends the loop; join then
            // waits for the accept thread only, not for request threads already running.
            mServerSocket.close();
            mThread.join();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Reads one request, hands it to the router and writes the response.
     */
    protected class RequestHandler implements Runnable {
        protected Socket mSocket;

        public RequestHandler(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
                // A client that closes before sending a line gets no response at all.
                String requestLine = in.readLine();
                if (requestLine == null) {
                    return;
                }
                StringTokenizer st = new StringTokenizer(requestLine);
                if (!st.hasMoreTokens()) {
                    sendResponse(new ServerResponse("400 Bad Request", "text/plain", "BAD REQUEST: Syntax error."));
                    return;
                }
                String method = st.nextToken();
                if (!st.hasMoreTokens()) {
                    sendResponse(new ServerResponse("400 Bad Request", "text/plain", "BAD REQUEST: Missing URI."));
                    return;
                }
                String uri = st.nextToken();

                Properties parms = new Properties();
                // The query is split off on the raw text, so an encoded "%3F" in the path is
                // decoded into the path rather than starting a query.
                int qmi = uri.indexOf('?');
                if (qmi >= 0) {
                    decodeParms(uri.substring(qmi + 1), parms);
                    uri = uri.substring(0, qmi);
                }
                // URLDecoder turns '+' into a space, as form data does; escaping it first keeps a
                // literal plus in a file name, so "/a+b.jpg" stays "/a+b.jpg" instead of becoming
                // "/a b.jpg".
                uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");

                Properties headers = new Properties();
                String line = in.readLine();
                // Headers end at the first blank line or at end of stream; names are lowercased so
                // the router can match them regardless of case, a repeated name keeps its last
                // value, and any request body is never read.
                while (line != null && line.trim().length() > 0) {
                    int p = line.indexOf(':');
                    if (p >= 0) {
                        headers.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
                    }
                    line = in.readLine();
                }

                L.d("method: %s, uri: %s", method, uri);
                ServerResponse response = mRouter.handleRequest(uri, method, parms, headers);
                // A null from the router still gets a status line, as a 500, rather than a closed
                // connection with nothing sent.
                if (response == null) {
                    response = new ServerResponse("500 Internal Server Error", "text/plain", "SERVER INTERNAL ERROR: no response.");
                }
                // HEAD gets the same status and headers as the full response, but with the stream
                // dropped, sendResponse writes headers only.
                if ("HEAD".equalsIgnoreCase(method)) {
                    response.data = null;
                }
                sendResponse(response);
            } catch (Exception e) {
                // Any failure, including a Content-Length that Long.parseLong rejects in
                // sendResponse, is logged, and the client just sees the connection close.
                ExceptionLogger.log(e);
            } finally {
                try {
                    // Without keep-alive each connection serves one request, and closing it is
                    // what marks the end of the body for the client.
                    mSocket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }

        protected void decodeParms(String query, Properties parms) throws IOException {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String e = st.nextToken();
                // A pair without '=' is dropped and a repeated name keeps its last value; unlike
                // the path, a '+' in the query decodes to a space.
                int sep = e.indexOf('=');
                if (sep >= 0) {
                    parms.put(URLDecoder.decode(e.substring(0, sep), "UTF-8"), URLDecoder.decode(e.substring(sep + 1), "UTF-8"));
                }
            }
        }

        /**
         * Writes the status line, the headers and the body; with a Content-Length header only
         * that many bytes of the body are sent.
         */
        protected void sendResponse(ServerResponse response) throws IOException {
            OutputStream out = mSocket.getOutputStream();
            // Headers go through the PrintWriter and are flushed before the body is written
            // straight to the raw stream, so the two never interleave.
            PrintWriter pw = new PrintWriter(out);
            pw.print("HTTP/1.0 " + response.status + " \r\n");
            if (response.mimeType != null) {
                pw.print("Content-Type: " + response.mimeType + "\r\n");
            }
            // A Date header supplied by the router is written by the header loop below instead, so
            // the date appears only once.
            if (response.header.getProperty("Date") == null) {
                SimpleDateFormat gmtFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                pw.print("Date: " + gmtFormat.format(new Date()) + "\r\n");
            }
            // Lets a receiver page on another origin load the files.
            pw.print("Access-Control-Allow-Origin: *\r\n");
            for (String name : response.header.stringPropertyNames()) {
                pw.print(name + ": " + response.header.getProperty(name) + "\r\n");
            }
            pw.print("\r\n");
            pw.flush();

            InputStream data = response.data;
            if (data != null) {
                try {
                    String length = response.header.getProperty("Content-Length");
                    // Without a Content-Length the body is copied until the stream ends; with
                    // "Content-Length: 1000" at most 1000 bytes are sent even if the stream holds
                    // more.
                    long pending = length != null ? Long.parseLong(length) : Long.MAX_VALUE;
                    byte[] buff = new byte[16 * 1024];
                    while (pending > 0) {
                        // The cast cannot overflow because the minimum never exceeds the 16 KB
                        // buffer; a read of 0 or -1 ends the copy, leaving the body shorter than a
                        // stated length.
                        int read = data.read(buff, 0, (int) Math.min(pending, buff.length));
                        if (read <= 0) {
                            break;
                        }
                        out.write(buff, 0, read);
                        pending -= read;
                    }
                } finally {
                    // The response's stream is closed here whether the copy finishes or throws.
                    data.close();
                }
            }
            out.flush();
        }
    }
}
