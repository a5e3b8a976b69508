package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): the Dropbox thumbnails (api-content.dropbox.com), from the folder the Dropbox SDK stand-in uses. */
class DropboxContent implements ServicesServer.Service {
	private final PhotoLibrary library;

	DropboxContent(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
