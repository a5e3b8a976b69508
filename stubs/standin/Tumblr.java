package standin;

import java.io.IOException;

/** Part of the online services stand-in (ServicesServer): Tumblr, its blogs' posts and avatars, and its sign-in. */
class Tumblr implements ServicesServer.Service {
	private final PhotoLibrary library;

	Tumblr(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
