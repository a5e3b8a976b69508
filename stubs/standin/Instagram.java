package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): Instagram. */
class Instagram implements ServicesServer.Service {
	private final PhotoLibrary library;

	Instagram(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
