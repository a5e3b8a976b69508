/*
 * Answers Flickr's sign-in, REST and buddy-icon hosts from the shared PhotoLibrary. handle picks
 * the host and path, and rest maps the method name, without its flickr. prefix, to a response map.
 * handle then writes that map as plain JSON or JSONP. Favorites and comments added through rest
 * change the library for later calls.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.PhotoLibrary.Album;
import standin.PhotoLibrary.Comment;
import standin.PhotoLibrary.Photo;
import standin.PhotoLibrary.User;

import static standin.ServicesServer.map;

/**
 * Part of the online services stand-in (ServicesServer): Flickr, with its buddy icons and sign-in.
 * The REST methods answer as JSONP (jsonFlickrApi(...), no newline) unless nojsoncallback=1; a
 * call signed with an access token is the library's local user's, whose likes are the favorites.
 * A user's buddy icon is their newest photo (icon server = that photo's id).
 */
class Flickr implements ServicesServer.Service {
	private static final String[] SIZES = { "o", "l", "c", "z", "n", "m", "q", "s", "t" };
	private final PhotoLibrary library;
	private byte[] defaultIcon;

	Flickr(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		String[] icon = call.segments("/");
		if (call.host.equals("www.flickr.com") && call.path.equals("/images/buddyicon.gif")) {
			icon(call, null);
		} else if (call.host.endsWith(".staticflickr.com") && icon.length == 3 && icon[1].equals("buddyicons")) {
			Photo photo = library.photo(icon[0]);
			icon(call, photo != null ? photo : first(library.userFor(icon[2].replaceAll("\\.jpg$", ""))));
		} else if (!call.host.equals("api.flickr.com")) {
			call.status(404, "text/plain", "not served");
		} else if (call.path.equals("/services/oauth/request_token")) {
			// Tokens are random and never stored, so the access token has no link to the request
			// token. Real Flickr exchanges a verified request token for the access token and
			// checks each request's OAuth signature.
			call.text("text/plain;charset=UTF-8", "oauth_callback_confirmed=true&oauth_token=" + token() + "&oauth_token_secret=" + token());
		} else if (call.path.equals("/services/oauth/access_token")) {
			User user = library.localUser();
			call.text("text/plain;charset=UTF-8", "fullname=" + enc(user.name) + "&oauth_token=" + token() + "&oauth_token_secret="
					+ token() + "&user_nsid=" + enc(user.id) + "&username=" + enc(user.name));
		} else if (call.path.startsWith("/services/rest")) {
			Object answer = rest(call, String.valueOf(call.param("method")).replaceFirst("^flickr\\.", ""));
			String json = ServicesServer.toJson(answer);
			if ("1".equals(call.param("nojsoncallback"))) {
				call.text("application/json; charset=utf-8", json);
			} else {
				call.text("text/javascript; charset=utf-8", "jsonFlickrApi(" + json + ")");
			}
		} else {
			call.status(404, "text/plain", "not served");
		}
	}

	private Object rest(ServicesServer.Call call, String method) {
		User me = caller(call);
		Photo photo = library.photo(call.param("photo_id"));
		User user = call.param("user_id") == null ? me : library.userFor(call.param("user_id"));
		if (photo == null && method.matches("photos\\.comments\\..*|favorites\\.(add|remove)|photos\\.getFavorites")) {
			return fail(1, "Photo not found");
		}
		if (me == null && method.matches("favorites\\..*|photos\\.comments\\.addComment|photos\\.getContactsPhotos")
				|| user == null && method.matches("people\\.get.*|contacts\\..*|(galleries|photosets)\\.getList")) {
			return fail(99, "Insufficient permissions. Method requires read privileges; none granted.");
		}
		switch (method) {
		case "photos.search":
			List<Photo> found = new ArrayList<Photo>(library.photos());
			if (call.param("text") != null) {
				found.retainAll(library.search(call.param("text"), false));
			}
			if (call.param("tags") != null) {
				found.retainAll(library.search(call.param("tags").replace(',', ' '), !"all".equals(call.param("tag_mode"))));
			}
			return ok("photos", photos(call, found, 100, me));
		case "interestingness.getList":
			return ok("photos", photos(call, library.photos(), 100, me));
		case "people.getPhotos":
			return ok("photos", photos(call, user.photos, 100, me));
		case "photos.getContactsPhotos":
			List<Photo> recent = new ArrayList<Photo>();
			List<User> followed = contacts(me);
			for (Photo p : library.photos()) {
				if (followed.contains(p.user)) {
					recent.add(p);
				}
			}
			return ok("photos", photos(call, PhotoLibrary.page(recent, 1, Math.min(50, call.intParam("count", 10))), 50, me));
		case "favorites.getList":
			List<Photo> liked = new ArrayList<Photo>();
			for (Photo p : library.photos()) {
				if (library.likes(p.id).contains(user.id)) {
					liked.add(p);
				}
			}
			return ok("photos", photos(call, liked, 100, me));
		case "galleries.getPhotos":
			// Galleries always come back empty here, whatever the user holds on Flickr.
			return ok("photos", photos(call, new ArrayList<Photo>(), 100, me));
		case "galleries.getList":
			return ok("galleries", map("page", 1, "pages", 0, "per_page", call.intParam("per_page", 100), "total", 0, "user_id", user.id,
					"gallery", new ArrayList<Object>()));
		case "photosets.getList":
			List<Object> sets = new ArrayList<Object>();
			for (Album album : user.albums) {
				sets.add(map("id", album.id, "owner", user.id, "photos", album.photos.size(), "videos", 0, "title",
						content(album.name), "description", content("")));
			}
			return ok("photosets", map("page", 1, "pages", 1, "perpage", sets.size(), "total", sets.size(), "photoset", sets));
		case "photosets.getPhotos":
			Album album = library.album(call.param("photoset_id"));
			if (album == null) {
				return fail(1, "Photoset not found");
			}
			Map<String, Object> set = map("id", album.id, "owner", album.user.id, "ownername", album.user.name, "title", album.name);
			set.putAll(photos(call, album.photos, 500, me));
			return ok("photoset", set);
		case "contacts.getPublicList":
			List<Object> contacts = new ArrayList<Object>();
			for (User contact : contacts(user)) {
				contacts.add(map("nsid", contact.id, "username", contact.name, "iconserver", iconServer(contact), "iconfarm",
						iconFarm(contact), "ignored", 0));
			}
			return ok("contacts", map("page", 1, "pages", 1, "perpage", 1000, "total", contacts.size(), "contact", contacts));
		case "people.findByUsername":
			User named = library.user(String.valueOf(call.param("username")));
			return named == null ? fail(1, "User not found")
					: ok("user", map("id", named.id, "nsid", named.id, "username", content(named.name)));
		case "urls.lookupUser":
			User owner = library.user(String.valueOf(call.param("url")).replaceAll("^.*/people/|/.*$", ""));
			return owner == null ? fail(1, "User not found") : ok("user", map("id", owner.id, "username", content(owner.name)));
		case "people.getInfo":
			return ok("person", map("id", user.id, "nsid", user.id, "iconserver", iconServer(user), "iconfarm", iconFarm(user),
					"username", content(user.name), "realname", content(user.name), "photos", map("count", content(user.photos.size()))));
		case "photos.comments.getList":
			Map<String, Object> comments = map("photo_id", photo.id);
			List<Object> list = new ArrayList<Object>();
			for (Comment comment : library.comments(photo.id)) {
				list.add(map("id", comment.id, "author", comment.author.id, "authorname", comment.author.name, "iconserver",
						iconServer(comment.author), "iconfarm", iconFarm(comment.author), "datecreate", seconds(comment.time),
						"_content", comment.text));
			}
			if (!list.isEmpty()) {
				comments.put("comment", list);
			}
			return ok("comments", comments);
		case "photos.comments.addComment":
			return ok("comment", map("id", library.comment(photo.id, me, String.valueOf(call.param("comment_text"))).id));
		case "photos.getFavorites":
			List<Object> people = new ArrayList<Object>();
			for (String id : library.likes(photo.id).toArray(new String[0])) {
				User fan = library.user(id);
				if (fan != null) {
					people.add(map("nsid", fan.id, "username", fan.name, "iconserver", iconServer(fan), "iconfarm", iconFarm(fan)));
				}
			}
			int perPage = Math.max(1, Math.min(50, call.intParam("per_page", 10)));
			return ok("photo", map("person", PhotoLibrary.page(people, call.intParam("page", 1), perPage), "id", photo.id, "page",
					call.intParam("page", 1), "pages", (people.size() + perPage - 1) / perPage, "perpage", perPage, "total", people.size()));
		case "favorites.add":
			library.likes(photo.id).add(me.id);
			return map("stat", "ok");
		case "favorites.remove":
			library.likes(photo.id).remove(me.id);
			return map("stat", "ok");
		default:
			return fail(112, "Method \"" + call.param("method") + "\" not found");
		}
	}

	/** One page of the photos (page and per_page as asked), with the fields the extras ask for. */
	private Map<String, Object> photos(ServicesServer.Call call, List<Photo> all, int perPageOtherwise, User me) {
		int perPage = Math.max(1, Math.min(500, call.intParam("per_page", perPageOtherwise)));
		int page = Math.max(1, call.intParam("page", 1));
		List<Object> list = new ArrayList<Object>();
		SimpleDateFormat taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (Photo p : PhotoLibrary.page(all, page, perPage)) {
			// Tags are the lowercased words of the title, not tags that a user set as on Flickr.
			Map<String, Object> photo = map("id", p.id, "owner", p.user.id, "title", p.title, "description", content(""),
					"dateupload", seconds(p.time), "lastupdate", seconds(p.time), "datetaken", taken.format(new Date(p.time)),
					"ownername", p.user.name, "iconserver", iconServer(p.user), "iconfarm", iconFarm(p.user), "tags",
					String.join(" ", p.title.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")).trim(), "isfavorite",
					me != null && library.likes(p.id).contains(me.id) ? 1 : 0, "media", "photo", "media_status", "ready");
			for (String size : SIZES) {
				// Every size suffix gets the same full image and its full width and height,
				// whereas Flickr gives each size its own smaller image.
				photo.putAll(map("url_" + size, call.base() + "/img/" + p.id + p.extension(), "height_" + size, p.height, "width_" + size, p.width));
			}
			list.add(photo);
		}
		return map("page", page, "pages", (all.size() + perPage - 1) / perPage, "perpage", perPage, "total", all.size(), "photo", list);
	}

	/** The user of a call signed with an access token: the local user; null for an unsigned call. */
	private User caller(ServicesServer.Call call) {
		String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
		// Any Authorization header carrying an oauth_token makes the caller the local user, with
		// no signature or token check, unlike Flickr.
		return auth != null && auth.contains("oauth_token=") ? library.localUser() : null;
	}

	/** The users this user follows, or when they follow none, every other user of the library. */
	private List<User> contacts(User user) {
		List<User> contacts = new ArrayList<User>();
		for (User other : library.users()) {
			// A user who follows nobody gets every other user as contacts, where Flickr would list
			// none.
			if (other != user && (library.follows(user.id).isEmpty() || library.follows(user.id).contains(other.id))) {
				contacts.add(other);
			}
		}
		return contacts;
	}

	private static Photo first(User user) {
		return user.photos.isEmpty() ? null : user.photos.get(0);
	}

	/** The icon server: the id of the user's newest photo, "0" (Flickr's default icon) without photos. */
	private static String iconServer(User user) {
		return user.photos.isEmpty() ? "0" : user.photos.get(0).id;
	}

	private static int iconFarm(User user) {
		return user.photos.isEmpty() ? 0 : (int) (Long.parseLong(user.id) % 9) + 1;
	}

	private void icon(ServicesServer.Call call, Photo photo) throws IOException {
		if (photo != null) {
			call.photo(photo);
			return;
		}
		synchronized (this) {
			if (defaultIcon == null) {
				BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
				int[] grey = new int[48 * 48];
				Arrays.fill(grey, 0xb0b0b0);
				image.setRGB(0, 0, 48, 48, grey, 0, 48);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(image, "gif", bytes);
				defaultIcon = bytes.toByteArray();
			}
		}
		call.send(200, "image/gif", defaultIcon);
	}

	private static Map<String, Object> ok(String key, Object value) {
		return map(key, value, "stat", "ok");
	}

	private static Map<String, Object> fail(int code, String message) {
		return map("stat", "fail", "code", code, "message", message);
	}

	private static Map<String, Object> content(Object text) {
		return map("_content", text);
	}

	private static String seconds(long millis) {
		return String.valueOf(millis / 1000);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
