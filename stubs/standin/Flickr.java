package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): Flickr, with its buddy icons and sign-in. */
class Flickr implements ServicesServer.Service {
	private final PhotoLibrary library;

	Flickr(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
