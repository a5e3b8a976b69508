/*
 * Serves files from local storage over the app's HTTP server, but only under the folders given to
 * setValidPaths. handleRequest accepts URLs of the form /file/<absolute path> and checks the path
 * with getLocalFolderPath. It then picks a MIME type from the extension: images go through
 * handleImageRequest, while video and audio are served directly. Any other type, and any path
 * outside the allowed folders, gets 403, and an I/O failure while resolving gets 404. Until
 * setValidPaths has been called, mValidPaths is null and every file request is refused.
 */
package dorrarix.dayframe.services.server;

import dorrarix.CastApp;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.thumbnails.ThumbnailManager;
import dorrarix.photos.thumbnails.ThumbnailType;
import dorrarix.photos.thumbnails.exceptions.ImageTooSmallException;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class FileServerRouter {

    protected PhotoApp mApp;
    /**
     * Allowed root folders, kept as the list passed in; null until setValidPaths runs.
     */
    protected List<String> mValidPaths;

    public FileServerRouter(PhotoApp app) {
        mApp = app;
    }

    /**
     * Returns the first allowed folder that contains filePath, or null. The path is made canonical
     * first, so segments such as .. are resolved before the containment test; if that resolution
     * throws, the file counts as not allowed.
     */
    protected String getLocalFolderPath(String filePath) {
        L.d("filePath: %s", filePath);
        if (mValidPaths != null) {
            String canonicalFilePath;
            try {
                canonicalFilePath = new File(filePath).getCanonicalPath();
            } catch (IOException e) {
                L.w("Could not resolve path: %s", filePath);
                return null;
            }
            for (String folderPath : mValidPaths) {
                if (isInsideFolder(canonicalFilePath, folderPath)) {
                    return folderPath;
                } else {
                    L.d("filePath does not contain: %s", folderPath);
                }
            }
        } else {
            L.w("No valid paths");
        }

        return null;
    }

    /**
     * The folder gets a trailing separator before the prefix check, so with folder /sdcard/DCIM
     * the file /sdcard/DCIM/a.jpg matches but /sdcard/DCIM2/a.jpg does not. A file equal to the
     * folder itself also matches, and null or unresolvable folders never do.
     */
    private static boolean isInsideFolder(String canonicalFilePath, String folderPath) {
        if (folderPath == null) {
            return false;
        }
        try {
            String canonicalFolder = new File(folderPath).getCanonicalPath();
            if (canonicalFilePath.equals(canonicalFolder)) {
                return true;
            }
            String prefix = canonicalFolder.endsWith(File.separator) ? canonicalFolder : canonicalFolder + File.separator;
            return canonicalFilePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks up the lowercased text after the last dot of the canonical path in
     * FileServer.theMimeTypes, e.g. /x/IMG.JPG gives jpg. No dot or an unknown extension yields
     * application/octet-stream, which handleRequest then refuses as a bad file type.
     */
    protected String getMimeType(File file) throws IOException {
        String encoding = null;
        int dot = file.getCanonicalPath().lastIndexOf('.');
        if (dot >= 0) {
            encoding = FileServer.theMimeTypes.get(file.getCanonicalPath().substring(dot + 1).toLowerCase());
        }
        if (encoding == null) {
            encoding = "application/octet-stream";
        }
        return encoding;
    }

    protected ServerResponse handleImageRequest(String filePath, Properties parms) {
        FileServerResponse response = new FileServerResponse();

        // Whether a cast session is connected is passed to getThumbnailFile together with the
        // Slideshow thumbnail type.
        CastApp app = (CastApp)mApp;
        boolean castingPhoto = false;
        if (app != null) {
            castingPhoto = app.getCastManager().isConnected();
        }

        ThumbnailManager thumbnailManager = new ThumbnailManager(mApp.getApplicationContext());
        String mimeType = null;
        File returnFile = null;

        // A generated thumbnail is served as image/jpeg, while the fallback original keeps
        // mimeType null; any other failure returns 500 without serving anything.
        try {
            returnFile = thumbnailManager.getThumbnailFile(filePath, ThumbnailType.Slideshow, castingPhoto);
            mimeType = "image/jpeg";
        } catch (ImageTooSmallException e) {
            // Image is too small, just return the original image
            returnFile = new File(filePath);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            return new ServerResponse("500 Internal Server Error", "text/html", "Internal error: could not create thumbnail for image");
        }
        return response.serveFile(returnFile.getName(), parms, returnFile.getParentFile(), false, mimeType);
    }


    /**
     * 'File' routes can only retrieve files on the local file system!  If the file is an image, a possibly-resized
     * version of the image is returned.  If the file is audio or video, the file is returned untouched.
     */
    public ServerResponse handleRequest(String url, String method, Properties parms, Properties headers) {
        ServerResponse response = null;
        String endpoint = "";
        // Example: /file/sdcard/DCIM/a.jpg splits into "", "file", "sdcard", "DCIM", "a.jpg", so
        // bits[1] is the endpoint. A bare /file has only two parts, leaves the endpoint empty and
        // ends in the route-not-found 404.
        String[] bits = url.split("/");

        if (bits != null && bits.length > 2) {
            endpoint = bits[1];
        }

        if (endpoint.equalsIgnoreCase("file")) {
            // Everything after the first /file is the absolute local path, e.g.
            // /sdcard/DCIM/a.jpg.
            String filePath = url.split("/file", 2)[1];
            L.d("Attempting to - method: %s, filePath: %s", method, filePath);

            // Check path
            String controlledPath = getLocalFolderPath(filePath);
            if (controlledPath == null) {
                L.e("File path is not allowed: %s", filePath);
                // A refused path is logged to Crashlytics together with each allowed folder, or a
                // note that none are set.
                Crashlytics.log("path: " + filePath);
                Crashlytics.logException(new Exception("File path forbidden"));

                if (mValidPaths == null) {
                    Crashlytics.log("mValidPaths == null");
                } else {
                    for (String path : mValidPaths) {
                        Crashlytics.log("valid path: " + path);
                    }
                }
                response = new ServerResponse("403 Forbidden", "text/plain", "Forbidden");
            } else {
                L.d("File valid, localFolderPath: %s", controlledPath);

                FileServerResponse fileResponse = new FileServerResponse();

                try {
                    File returnFile = new File(filePath);

                    String mimeType = getMimeType(returnFile);

                    if (mimeType != null && mimeType.startsWith("image")) {
                        response = handleImageRequest(filePath, headers);
                    } else if (mimeType != null && mimeType.startsWith("video")) {
                        // Video
                        response = fileResponse.serveFile(returnFile.getName(), headers, returnFile.getParentFile(), false, mimeType);
                    } else if (mimeType != null && mimeType.startsWith("audio")) {
                        // Audio
                        response = fileResponse.serveFile(returnFile.getName(), headers, returnFile.getParentFile(), false, mimeType);
                    } else {
                        response = new ServerResponse("403 Forbidden", "text/plain", "Forbidden: bad file type");
                    }
                } catch (IOException ioe) {
                    // Get a 404!
                    ExceptionLogger.log(ioe);
                    ioe.printStackTrace();
                    response = new ServerResponse("404 Not Found", "text/plain", "Not Found");
                }
            }

        } else {
            L.w("Route not found: %s", endpoint);
            response = new ServerResponse("404 Not Found", "text/html", "Not found");
        }
        return response;
    }

    /**
     * The list is stored as given, not copied, and must not be null because it is iterated here.
     */
    public void setValidPaths(List<String> validPaths) {
        mValidPaths = validPaths;
        for (String s : mValidPaths) {
            L.d("Set path: %s", s);
        }
    }
}
