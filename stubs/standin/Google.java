/*
 * Answers Picasa feeds, Google+ people and activities, and the OAuth2 token endpoints from the
 * shared PhotoLibrary. The handler is chosen from the host and the path segments. A comment posted
 * to a Picasa photo is added to the library, so later feeds include it.
 */
package standin;

import static standin.ServicesServer.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the online services stand-in (ServicesServer): Google's Picasa Web Albums feeds in
 * alt=json (picasaweb.google.com, plain http) and Google+ people and activities with the OAuth2
 * token and user info (www.googleapis.com). Every token stands for the library's first user; a
 * user's Picasa albums are its library albums, its Google+ activities its photos, one a post;
 * featured is the whole library. accounts.google.com (web sign-in, never loaded here) answers a
 * blank page.
 */
class Google implements ServicesServer.Service {
	private final PhotoLibrary library;

	Google(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		String[] s = call.segments("/data/feed/api/");
		String[] plus = call.segments("/plus/v1/people");
		if (call.host.equals("accounts.google.com")) {
			// Google serves its sign-in pages here; this stub answers every request with an empty
			// HTML page.
			call.text("text/html", "<html></html>");
		} else if (call.host.equals("picasaweb.google.com") && s != null) {
			picasa(call, s);
		} else if (plus != null && plus.length == 0) {
			List<Object> items = new ArrayList<Object>();
			for (PhotoLibrary.User u : library.findUsers(call.param("query") == null ? "" : call.param("query"))) {
				items.add(map("kind", "plus#person", "id", u.id, "displayName", u.name, "url", "https://plus.google.com/" + u.id,
						"image", map("url", avatar(call, u))));
			}
			call.json(tokenPage(call, items));
		} else if (plus != null && plus.length == 1 && library.user(plus[0]) != null) {
			PhotoLibrary.User u = library.user(plus[0]);
			call.json(map("kind", "plus#person", "id", u.id, "displayName", u.name, "name", map("familyName", "", "givenName", u.name),
					"image", map("url", avatar(call, u)), "url", "https://plus.google.com/" + u.id));
		} else if (plus != null && plus.length == 3 && plus[1].equals("activities") && library.user(plus[0]) != null) {
			List<Object> items = new ArrayList<Object>();
			for (PhotoLibrary.Photo p : library.user(plus[0]).photos) {
				items.add(activity(call, p));
			}
			call.json(tokenPage(call, items));
		} else if (call.path.equals("/oauth2/v1/tokeninfo")) {
			// expires_in in seconds: the app multiplies it by 1000 as an int, so under 2^31 / 1000
			call.json(map("issued_to", "YOUR_GOOGLE_CLIENT_ID", "user_id", library.localUser().id, "expires_in", 2000000,
					"access_type", "online"));
		} else if (call.path.equals("/oauth2/v1/userinfo")) {
			// No token is read, so every caller gets the local user's info, whereas Google rejects
			// an invalid or expired token.
			PhotoLibrary.User u = library.localUser();
			call.json(map("id", u.id, "name", u.name, "given_name", u.name, "family_name", "", "link",
					"https://plus.google.com/" + u.id, "picture", avatar(call, u), "gender", "", "locale", "en"));
		} else {
			call.status(404, "text/plain", "not served");
		}
	}

	// ---- Picasa Web Albums ----

	private void picasa(ServicesServer.Call call, String[] s) throws IOException {
		List<Object> entries = new ArrayList<Object>();
		// Any name containing @ is taken as the local user, whatever account that address belongs
		// to on Google.
		PhotoLibrary.User user = s.length > 1 && s[0].equals("user")
				? s[1].equals("default") || s[1].contains("@") ? library.localUser() : library.userFor(s[1]) : null;
		PhotoLibrary.Album album = s.length > 3 && s[2].equals("albumid") ? library.album(s[3]) : null;
		PhotoLibrary.Photo photo = s.length > 5 && s[4].equals("photoid") ? library.photo(s[5]) : null;
		if (s.length == 1 && s[0].equals("featured")) {
			for (PhotoLibrary.Photo p : library.photos()) {
				entries.add(photo(call, p));
			}
		} else if (s.length == 1 && s[0].equals("all")) {
			for (PhotoLibrary.Photo p : library.search(call.param("q") == null ? "" : call.param("q"), false)) {
				entries.add(photo(call, p));
			}
		} else if (s.length == 2 && user != null) {
			for (PhotoLibrary.Album a : user.albums) {
				entries.add(album(call, a));
			}
		} else if (s.length == 4 && album != null) {
			for (PhotoLibrary.Photo p : album.photos) {
				entries.add(photo(call, p));
			}
		} else if (s.length == 6 && photo != null && call.method.equals("POST")) {
			Matcher m = Pattern.compile("<content[^>]*>(.*?)</content>", Pattern.DOTALL).matcher(call.body);
			String text = m.find() ? unescape(m.group(1)) : "";
			PhotoLibrary.Comment c = library.comment(photo.id, library.localUser(), text);
			call.json(map("entry", comment(call, photo, c)));
			return;
		} else if (s.length == 6 && photo != null) {
			for (PhotoLibrary.Comment c : new ArrayList<PhotoLibrary.Comment>(library.comments(photo.id))) {
				entries.add(comment(call, photo, c));
			}
		} else {
			call.status(404, "text/plain", "not served");
			return;
		}
		// start-index counts from 1; max-results defaults to every entry
		int start = Math.max(1, call.intParam("start-index", 1));
		int max = call.intParam("max-results", entries.size());
		call.json(map("version", "1.0", "encoding", "UTF-8", "feed", map(
				"openSearch$totalResults", t(entries.size()), "openSearch$startIndex", t(start),
				"openSearch$itemsPerPage", t(max), "entry", PhotoLibrary.slice(entries, start - 1, max))));
	}

	private Map<String, Object> album(ServicesServer.Call call, PhotoLibrary.Album a) {
		Map<String, Object> entry = map("gphoto$id", t(a.id), "title", t(a.name), "summary", t(""),
				"published", t(time(a.photos.isEmpty() ? 0 : a.photos.get(0).time)),
				"updated", t(time(a.photos.isEmpty() ? 0 : a.photos.get(0).time)),
				"gphoto$numphotos", t(a.photos.size()), "author", List.of(author(call, a.user)));
		entry.put("media$group", a.photos.isEmpty() ? map() : media(call, a.photos.get(0)));
		return entry;
	}

	private Map<String, Object> photo(ServicesServer.Call call, PhotoLibrary.Photo p) {
		return map("gphoto$id", t(p.id), "gphoto$albumid", t(p.album != null ? p.album.id : ""), "title", t(p.title),
				"summary", t(""), "published", t(time(p.time)), "updated", t(time(p.time)),
				"content", map("type", p.type(), "src", url(call, p)), "gphoto$width", t(p.width), "gphoto$height", t(p.height),
				"gphoto$commentCount", t(library.comments(p.id).size()), "author", List.of(author(call, p.user)),
				"media$group", media(call, p));
	}

	private Map<String, Object> comment(ServicesServer.Call call, PhotoLibrary.Photo p, PhotoLibrary.Comment c) {
		return map("id", t("http://picasaweb.google.com/data/entry/api/user/" + p.user.id + "/albumid/"
				+ (p.album != null ? p.album.id : "") + "/photoid/" + p.id + "/commentid/" + c.id), "gphoto$id", t(c.id),
				"published", t(time(c.time)), "updated", t(time(c.time)), "title", t(c.author.name), "content", t(c.text),
				"author", List.of(author(call, c.author)));
	}

	private Map<String, Object> author(ServicesServer.Call call, PhotoLibrary.User u) {
		return map("name", t(u.name), "uri", t("https://picasaweb.google.com/" + u.id), "gphoto$user", t(u.id),
				"gphoto$nickname", t(u.name), "gphoto$thumbnail", t(avatar(call, u)));
	}

	private static Map<String, Object> media(ServicesServer.Call call, PhotoLibrary.Photo p) {
		Map<String, Object> image = map("url", url(call, p), "width", p.width, "height", p.height);
		Map<String, Object> content = new java.util.LinkedHashMap<String, Object>(image);
		content.put("type", p.type());
		content.put("medium", "image");
		return map("media$content", List.of(content), "media$thumbnail", List.of(image), "media$title", t(p.title),
				"media$description", t(""));
	}

	private static Map<String, Object> t(Object value) {
		return map("$t", value);
	}

	// ---- Google+ ----

	private Map<String, Object> activity(ServicesServer.Call call, PhotoLibrary.Photo p) {
		Map<String, Object> image = map("url", url(call, p), "type", p.type(), "width", p.width, "height", p.height);
		String albumId = p.album != null ? p.album.id : "0";
		return map("kind", "plus#activity", "id", "z" + p.id, "title", p.title, "published", time(p.time), "updated", time(p.time),
				"url", "https://plus.google.com/" + p.user.id + "/posts/" + p.id, "verb", "post",
				"actor", map("id", p.user.id, "displayName", p.user.name, "url", "https://plus.google.com/" + p.user.id,
						"image", map("url", avatar(call, p.user))),
				"object", map("objectType", "note", "content", p.title, "attachments", List.of(map("objectType", "photo",
						"id", p.user.id + "." + p.id, "displayName", p.title,
						"url", "https://plus.google.com/photos/" + p.user.id + "/albums/" + albumId + "/" + p.id,
						"image", image, "fullImage", image))));
	}

	/** A page of items by maxResults (default 20) and pageToken (the next item's index); no token on the last page. */
	private static Map<String, Object> tokenPage(ServicesServer.Call call, List<Object> items) {
		int from = Math.max(0, call.intParam("pageToken", 0));
		// Page tokens here are plain item indexes, whereas Google's are opaque strings.
		List<Object> shown = PhotoLibrary.slice(items, from, Math.max(1, call.intParam("maxResults", 20)));
		Map<String, Object> page = map("kind", "plus#list", "items", shown);
		int to = from + shown.size();
		if (to < items.size()) {
			page.put("nextPageToken", String.valueOf(to));
		}
		return page;
	}

	private static String url(ServicesServer.Call call, PhotoLibrary.Photo p) {
		return call.base() + "/img/" + p.id + p.extension();
	}

	private static String avatar(ServicesServer.Call call, PhotoLibrary.User u) {
		return u.photos.isEmpty() ? "" : url(call, u.photos.get(0));
	}

	private static String time(long ms) {
		return ServicesServer.time(ms, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
