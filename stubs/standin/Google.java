package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): Picasa Web Albums and the Google+ and OAuth2 APIs. */
class Google implements ServicesServer.Service {
	private final PhotoLibrary library;

	Google(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
