package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): Facebook's Graph API and FQL. */
class Facebook implements ServicesServer.Service {
	private final PhotoLibrary library;

	Facebook(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
