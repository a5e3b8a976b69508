package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Part of the online services stand-in (ServicesServer): the Dropbox sign-in's token endpoints
 * (api.dropbox.com), which hand out tokens for the library's first user, and the Dropbox
 * thumbnails (api-content.dropbox.com), from the folder the Dropbox SDK stand-in uses: the system
 * property dropbox.root, else ~/Dropbox. /1/thumbnails/dropbox/PATH answers with the bytes of the
 * file at PATH there, whatever the size asked.
 */
class DropboxContent implements ServicesServer.Service {
	private final PhotoLibrary library;

	DropboxContent(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		PhotoLibrary.User me = library.localUser();
		String[] path = call.segments("/1/thumbnails/dropbox/");
		String root = System.getProperty("dropbox.root", new File(System.getProperty("user.home"), "Dropbox").getPath());
		File file = path == null || Arrays.asList(path).contains("..") ? null : new File(root, String.join("/", path));
		// Token calls check no consumer key or signature, which Dropbox's OAuth 1 endpoints
		// require.
		if (call.path.equals("/1/oauth/request_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=dropbox-request-" + me.id
					+ "&oauth_token_secret=dropbox-request-secret");
		} else if (call.path.equals("/1/oauth/access_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=dropbox-" + me.id + "&oauth_token_secret=dropbox-secret-" + me.id);
		} else if (file == null || !file.isFile()) {
			call.status(404, "application/json", "{\"error\": \"Path '/" + (path == null ? "" : String.join("/", path)) + "' not found\"}");
		} else {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			call.send(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}
}
