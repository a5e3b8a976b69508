/*
 * Serves one file below a home folder as a ServerResponse, honouring a single byte range so the
 * client can fetch part of a file. serveFile runs its checks in order: home folder, path,
 * existence, then folders. It then picks a mime type, computes an ETag from the file's path,
 * modification time and length, and chooses among 416, 206, 304 and 200. Read errors in that last
 * stage become a 403 text response.
 */
package dorrarix.dayframe.services.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Serves one file from a folder, with support for byte ranges ("Range: bytes=a-b"), so a cast
 * receiver can seek in a video.
 */
public class FileServerResponse {

    public FileServerResponse() {
    }

    /**
     * @param uri the file's path below homeDir
     * @param headers the request headers, with lowercased names
     * @param allowDirectoryListing false refuses folders
     * @param mimeType the type to send; null looks it up by extension in FileServer.theMimeTypes
     */
    public ServerResponse serveFile(String uri, Properties headers, File homeDir, boolean allowDirectoryListing, String mimeType) {
        // A missing or non-folder home gives a 500 before the uri is looked at.
        if (homeDir == null || !homeDir.isDirectory()) {
            return new ServerResponse(ServerResponse.HTTP_INTERNALERROR, "text/plain", "Internal error: serveFile(): given homeDir is not a directory.");
        }

        // Paths that leave the folder are refused.
        uri = uri.trim().replace(File.separatorChar, '/');
        // After trimming and turning separators into '/', any '..' at either end or any '../'
        // inside is refused. For example "..", "a/.." and "x/../y" are all refused.
        if (uri.startsWith("..") || uri.endsWith("..") || uri.contains("../")) {
            return new ServerResponse(ServerResponse.HTTP_FORBIDDEN, "text/plain", "Forbidden: Won't serve ../ for security reasons.");
        }

        // The uri is resolved relative to homeDir, so a leading '/' still lands inside it.
        File f = new File(homeDir, uri);
        if (!f.exists()) {
            return new ServerResponse(ServerResponse.HTTP_NOTFOUND, "text/plain", "Error 404, file not found.");
        }
        // When listing is allowed, a folder passes this check and goes on to the reading stage
        // below.
        if (f.isDirectory() && !allowDirectoryListing) {
            return new ServerResponse(ServerResponse.HTTP_FORBIDDEN, "text/plain", "FORBIDDEN: No directory listing.");
        }

        try {
            if (mimeType == null) {
                // The extension is the text after the last dot of the canonical path, lowercased.
                // For example "/pics/Clip.MP4" is looked up as "mp4", and a miss falls back to
                // application/octet-stream.
                int dot = f.getCanonicalPath().lastIndexOf('.');
                if (dot >= 0) {
                    mimeType = FileServer.theMimeTypes.get(f.getCanonicalPath().substring(dot + 1).toLowerCase());
                }
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
            }

            // The ETag changes when the file does.
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + f.length()).hashCode());

            // An endAt of -1 means the range has no end yet and runs to the file's last byte.
            long startFrom = 0;
            long endAt = -1;
            String range = headers != null ? headers.getProperty("range") : null;
            if (range != null && range.startsWith("bytes=")) {
                range = range.substring("bytes=".length());
                int minus = range.indexOf('-');
                try {
                    // With minus at 0 (a "-500" suffix form), nothing is parsed, so startFrom
                    // stays 0 and endAt stays -1. For "200-", startFrom is set before the empty
                    // end makes parseLong throw, so the end stays open.
                    if (minus > 0) {
                        startFrom = Long.parseLong(range.substring(0, minus));
                        endAt = Long.parseLong(range.substring(minus + 1));
                    }
                } catch (NumberFormatException nfe) {
                    // "a-" leaves the end open
                }
            }

            long fileLen = f.length();
            ServerResponse response;
            // Any Range header takes this branch, even one without "bytes=" or one whose numbers
            // failed to parse; those serve from byte 0.
            if (range != null && startFrom >= 0) {
                // For a 1000-byte file, a start of 1000 or more gives 416 with "bytes 0-0/1000".
                if (startFrom >= fileLen) {
                    response = new ServerResponse(ServerResponse.HTTP_RANGE_NOT_SATISFIABLE, "text/plain", "");
                    response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                } else {
                    // An open or too-large end is clamped to the last byte. For example
                    // "bytes=200-5000" on 1000 bytes becomes 200-999.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    // Both ends are inclusive, so 200-499 gives 300 bytes and "Content-Range:
                    // bytes 200-499/1000".
                    long newLen = endAt - startFrom + 1;
                    FileInputStream fis = new FileInputStream(f);
                    long skipped = 0;
                    // skip may move fewer bytes than asked, so it is repeated. A result of 0 or
                    // less stops the loop so it cannot spin.
                    while (skipped < startFrom) {
                        long n = fis.skip(startFrom - skipped);
                        if (n <= 0) {
                            break;
                        }
                        skipped += n;
                    }
                    response = new ServerResponse(ServerResponse.HTTP_PARTIALCONTENT, mimeType, fis);
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                }
            } else if (etag.equals(headers != null ? headers.getProperty("if-none-match") : null)) {
                response = new ServerResponse(ServerResponse.HTTP_NOTMODIFIED, mimeType, "");
            } else {
                response = new ServerResponse(ServerResponse.HTTP_OK, mimeType, new FileInputStream(f));
                response.addHeader("Content-Length", "" + fileLen);
            }
            // Every response built in the try, including 416 and 304, gets the ETag and
            // Accept-Ranges headers.
            response.addHeader("ETag", etag);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        } catch (IOException ioe) {
            // IOException from getCanonicalPath or opening the stream lands here.
            return new ServerResponse(ServerResponse.HTTP_FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
        }
    }
}
