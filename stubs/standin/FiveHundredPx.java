package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): 500px. */
class FiveHundredPx implements ServicesServer.Service {
	private final PhotoLibrary library;

	FiveHundredPx(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
