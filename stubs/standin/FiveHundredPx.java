/*
 * Routes each request by its exact path, or else by /v1/users/{id}/friends and
 * /v1/photos/{id}/{action} segments, and answers from the shared PhotoLibrary. Favorites, follows
 * and comments written here change that library, so later calls see them.
 */
package standin;

import static standin.ServicesServer.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Part of the online services stand-in (ServicesServer): 500px (api.500px.com/v1), its photo
 * features, search, users, friends, comments and favorites, and its sign-in. Popular is the
 * library's most liked photos first, then the newest; upcoming and editors are the newest first. A
 * category other than "All" (the app's Discover entries) stands for one of the library's users.
 */
class FiveHundredPx implements ServicesServer.Service {
	private final PhotoLibrary library;

	FiveHundredPx(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		PhotoLibrary.User me = library.localUser();
		String[] photo = call.segments("/v1/photos/");
		String[] user = call.segments("/v1/users/");
		if (call.path.equals("/v1/oauth/request_token")) {
			// The real 500px checks each request's OAuth signature and issues random tokens. Here
			// both tokens are fixed strings built from the local user's id, and no signature is
			// checked.
			call.text("application/x-www-form-urlencoded", "oauth_token=px-request-" + me.id
					+ "&oauth_token_secret=px-request-secret&oauth_callback_confirmed=true");
		} else if (call.path.equals("/v1/oauth/access_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=px-" + me.id + "&oauth_token_secret=px-secret-" + me.id);
		} else if (call.path.equals("/v1/photos")) {
			String feature = call.param("feature"), only = call.param("only");
			List<PhotoLibrary.Photo> photos = new ArrayList<PhotoLibrary.Photo>("user".equals(feature)
					? library.userFor(call.param("username")).photos
					: only == null || only.equals("All") ? library.photos() : library.userFor(only).photos);
			if ("popular".equals(feature)) {
				photos.sort((a, b) -> library.likes(b.id).size() - library.likes(a.id).size());
			}
			photos(call, photos);
		} else if (call.path.equals("/v1/photos/search")) {
			photos(call, library.search(call.param("term"), false));
		} else if (call.path.equals("/v1/users")) {
			call.json(map("user", user(call, me)));
		} else if (call.path.equals("/v1/users/show")) {
			PhotoLibrary.User shown = library.user(call.param("id"));
			if (shown == null) {
				call.status(404, "application/json", "{\"status\":404,\"error\":\"Not Found\"}");
			} else {
				call.json(map("user", user(call, shown)));
			}
		} else if (call.path.equals("/v1/users/search")) {
			List<PhotoLibrary.User> found = library.findUsers(call.param("term"));
			int page = call.intParam("page", 1), rpp = call.intParam("rpp", 20);
			List<Object> users = new ArrayList<Object>();
			for (PhotoLibrary.User u : PhotoLibrary.page(found, page, rpp)) {
				users.add(user(call, u));
			}
			call.json(map("users", users));
		} else if (user != null && user.length == 2 && user[1].equals("friends") && library.user(user[0]) != null) {
			friends(call, library.user(user[0]), me);
		} else if (photo != null && photo.length == 2 && library.photo(photo[0]) != null) {
			PhotoLibrary.Photo p = library.photo(photo[0]);
			if (photo[1].equals("comments") && call.method.equals("GET")) {
				List<Object> comments = new ArrayList<Object>();
				for (PhotoLibrary.Comment c : library.comments(p.id)) {
					comments.add(map("id", Long.parseLong(c.id), "user_id", Long.parseLong(c.author.id), "to_whom_user_id",
							Long.parseLong(p.user.id), "body", c.text, "created_at", date(c.time), "parent_id", "", "user",
							user(call, c.author)));
				}
				call.json(map("comments", comments));
			} else if (photo[1].equals("comments") && call.method.equals("POST")) {
				library.comment(p.id, me, call.param("body"));
				call.json(map("status", 200, "message", "Successfully posted"));
			} else if (photo[1].equals("favorites")) {
				List<Object> users = new ArrayList<Object>();
				for (String id : library.likes(p.id).toArray(new String[0])) {
					users.add(user(call, library.user(id)));
				}
				call.json(map("users", users));
			} else if (photo[1].equals("favorite") && !call.method.equals("GET")) {
				if (call.method.equals("POST")) {
					library.likes(p.id).add(me.id);
				} else {
					library.likes(p.id).remove(me.id);
				}
				call.json(map("status", 200, "message", "Success"));
			} else {
				call.status(404, "application/json", "{\"status\":404,\"error\":\"Not Found\"}");
			}
		} else {
			call.status(404, "application/json", "{\"status\":404,\"error\":\"Not Found\"}");
		}
	}

	/** The friends of a user (GET), or the signed-in user follows (POST) or leaves (DELETE) that user. */
	private void friends(ServicesServer.Call call, PhotoLibrary.User user, PhotoLibrary.User me) throws IOException {
		if (call.method.equals("GET")) {
			List<Object> friends = new ArrayList<Object>();
			for (String id : library.follows(user.id).toArray(new String[0])) {
				friends.add(user(call, library.user(id)));
			}
			call.json(map("friends", friends));
		} else {
			if (call.method.equals("POST")) {
				library.follows(me.id).add(user.id);
			} else {
				library.follows(me.id).remove(user.id);
			}
			call.json(map("status", 200, "message", "Success"));
		}
	}

	/** One page of photos: page from 1, rpp of them (20 unless asked); past the end, no photos. */
	private void photos(ServicesServer.Call call, List<PhotoLibrary.Photo> photos) throws IOException {
		int page = call.intParam("page", 1), rpp = Math.min(100, call.intParam("rpp", 20));
		String me = library.localUser().id;
		List<Object> list = new ArrayList<Object>();
		for (PhotoLibrary.Photo p : PhotoLibrary.page(photos, page, rpp)) {
			Set<String> likes = library.likes(p.id);
			String url = call.base() + "/img/" + p.id + p.extension();
			List<Object> images = new ArrayList<Object>();
			// Every size gets the same full image URL, whereas 500px serves a separately resized
			// image for each size.
			for (int size = 1; size <= 4; size++) {
				images.add(map("size", size, "url", url));
			}
			list.add(map("id", Long.parseLong(p.id), "name", p.title, "description", p.title, "times_viewed", 0,
					"rating", (double) likes.size(), "created_at", date(p.time), "category", 0, "privacy", false,
					"width", p.width, "height", p.height, "votes_count", likes.size(), "favorites_count", likes.size(),
					"comments_count", library.comments(p.id).size(), "nsfw", false, "favorited", likes.contains(me),
					"images", images, "user", user(call, p.user)));
		}
		call.json(map("current_page", page, "total_pages", (photos.size() + rpp - 1) / rpp,
				"total_items", photos.size(), "photos", list));
	}

	private Object user(ServicesServer.Call call, PhotoLibrary.User user) {
		String pic = user.photos.isEmpty() ? "" : call.base() + "/img/" + user.photos.get(0).id + user.photos.get(0).extension();
		return map("id", Long.parseLong(user.id), "username", user.name, "firstname", user.name, "lastname", "",
				"fullname", user.name, "userpic_url", pic, "photos_count", user.photos.size(),
				"friends_count", library.follows(user.id).size());
	}

	/** 500px's time form, e.g. 2014-05-13T10:00:00-00:00 (in UTC). */
	private static String date(long time) {
		return ServicesServer.time(time, "yyyy-MM-dd'T'HH:mm:ss'-00:00'");
	}
}
