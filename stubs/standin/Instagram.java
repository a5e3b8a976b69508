package standin;

import static standin.ServicesServer.map;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the online services stand-in (ServicesServer): Instagram (api.instagram.com/v1), its
 * feeds, users, relationships, comments and likes. Sign-in is implicit (the token comes in the
 * sign-in page's redirect), so there is no token endpoint: any token is the local user's. The self
 * feed is the local user's photos; popular and the location search are the whole library, newest
 * first (the search taken before max_timestamp and after min_timestamp); a tag matches words of
 * titles. Lists are paged by count and max_id through pagination.next_url.
 */
class Instagram implements ServicesServer.Service {
	private final PhotoLibrary library;

	Instagram(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		PhotoLibrary.User me = library.localUser();
		String[] s = call.segments("/v1/");
		int n = s == null ? 0 : s.length;
		if (n == 2 && s[0].equals("media") && s[1].equals("popular")) {
			photos(call, library.photos(), false);
		} else if (n == 2 && s[0].equals("media") && s[1].equals("search")) {
			// Instagram's media search is by place, taking lat, lng and distance; this stub
			// ignores them and filters the whole library by the timestamps alone, both bounds
			// exclusive.
			long max = Long.parseLong(call.params.containsKey("max_timestamp") ? call.param("max_timestamp") : "" + Long.MAX_VALUE);
			long min = Long.parseLong(call.params.containsKey("min_timestamp") ? call.param("min_timestamp") : "0");
			List<PhotoLibrary.Photo> found = new ArrayList<PhotoLibrary.Photo>();
			for (PhotoLibrary.Photo p : library.photos()) {
				if (p.time / 1000 < max && p.time / 1000 > min) {
					found.add(p);
				}
			}
			photos(call, found, true);
		} else if (n == 4 && s[0].equals("tags") && s[2].equals("media")) {
			// Instagram pages a tag's media by max_tag_id, while this stub pages it by max_id, and
			// it never checks that the last segment is "recent".
			photos(call, library.search(s[1], true), true);
		} else if (n == 2 && s[0].equals("users") && s[1].equals("search")) {
			List<Object> users = new ArrayList<Object>();
			for (PhotoLibrary.User u : PhotoLibrary.page(library.findUsers(call.param("q")), 1, call.intParam("count", 20))) {
				users.add(user(call, u));
			}
			call.json(map("meta", map("code", 200), "data", users));
		} else if (n == 4 && s[0].equals("users") && s[1].equals("self") && s[3].equals("liked")) {
			List<PhotoLibrary.Photo> liked = new ArrayList<PhotoLibrary.Photo>();
			for (PhotoLibrary.Photo p : library.photos()) {
				if (library.likes(p.id).contains(me.id)) {
					liked.add(p);
				}
			}
			photos(call, liked, true);
		} else if (n >= 2 && s[0].equals("users")) {
			// An id or name not in the library still gives a library user through userFor, where
			// Instagram answers with an error.
			PhotoLibrary.User u = s[1].equals("self") ? me : library.userFor(s[1]);
			if (n == 2) {
				call.json(map("meta", map("code", 200), "data", user(call, u)));
			} else if (n == 4 && s[2].equals("media")) {
				// Only count and max_id apply here, while Instagram's recent media also filters by
				// min_id, min_timestamp and max_timestamp.
				photos(call, u.photos, true);
			} else if (s[2].equals("follows") || s[2].equals("followed-by")) {
				List<Object> users = new ArrayList<Object>();
				for (PhotoLibrary.User other : library.users()) {
					if (s[2].equals("follows") ? library.follows(u.id).contains(other.id) : library.follows(other.id).contains(u.id)) {
						users.add(user(call, other));
					}
				}
				call.json(map("meta", map("code", 200), "data", users));
			} else if (s[2].equals("relationship")) {
				// Actions other than follow and unfollow, such as Instagram's block, unblock,
				// approve and ignore, change nothing in this stub and just report the current
				// status.
				if (call.method.equals("POST") && "follow".equals(call.param("action"))) {
					library.follows(me.id).add(u.id);
				} else if (call.method.equals("POST") && "unfollow".equals(call.param("action"))) {
					library.follows(me.id).remove(u.id);
				}
				call.json(map("meta", map("code", 200), "data", map("outgoing_status",
						library.follows(me.id).contains(u.id) ? "follows" : "none", "incoming_status",
						library.follows(u.id).contains(me.id) ? "followed_by" : "none")));
			} else {
				call.status(404, "application/json", "{\"meta\":{\"code\":404}}");
			}
		} else if (n == 3 && s[0].equals("media") && library.photo(s[1]) != null) {
			PhotoLibrary.Photo p = library.photo(s[1]);
			if (s[2].equals("comments") && call.method.equals("POST")) {
				call.json(map("meta", map("code", 200), "data", comment(call, library.comment(p.id, me, call.param("text")))));
			} else if (s[2].equals("comments")) {
				call.json(map("meta", map("code", 200), "data", comments(call, p)));
			} else if (s[2].equals("likes")) {
				if (call.method.equals("POST")) {
					library.likes(p.id).add(me.id);
				} else if (call.method.equals("DELETE")) {
					library.likes(p.id).remove(me.id);
				}
				call.json(map("meta", map("code", 200), "data", call.method.equals("GET") ? likers(call, p) : null));
			} else {
				call.status(404, "application/json", "{\"meta\":{\"code\":404}}");
			}
		} else {
			call.status(400, "application/json", "{\"meta\":{\"error_type\":\"APINotFoundError\",\"code\":400}}");
		}
	}

	/** A page of the list: count photos after the one max_id names, and the next page's URL if any is left. */
	private void photos(ServicesServer.Call call, List<PhotoLibrary.Photo> list, boolean paged) throws IOException {
		int from = 0;
		String cursor = call.path.endsWith("/liked") ? "max_like_id" : "max_id", maxId = call.param(cursor);
		for (int i = 0; maxId != null && i < list.size(); i++) {
			if (list.get(i).id.equals(maxId)) {
				from = i + 1;
			}
		}
		int to = paged ? Math.min(list.size(), from + Math.max(1, call.intParam("count", 20))) : list.size();
		List<Object> data = new ArrayList<Object>();
		for (PhotoLibrary.Photo p : list.subList(from, to)) {
			data.add(photo(call, p));
		}
		Map<String, Object> pagination = map();
		if (to < list.size()) {
			StringBuilder next = new StringBuilder("https://api.instagram.com" + call.path + "?");
			for (Map.Entry<String, List<String>> param : call.params.entrySet()) {
				if (!param.getKey().equals(cursor)) {
					next.append(encode(param.getKey())).append('=').append(encode(param.getValue().get(0))).append('&');
				}
			}
			String last = list.get(to - 1).id;
			pagination = map("next_url", next.append(cursor).append('=').append(last).toString());
		}
		call.json(map("meta", map("code", 200), "pagination", pagination, "data", data));
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private Map<String, Object> photo(ServicesServer.Call call, PhotoLibrary.Photo p) {
		String url = call.base() + "/img/" + p.id + p.extension();
		// All three resolutions are the same file at the photo's own size, where Instagram serves
		// each one at its own smaller dimensions.
		Map<String, Object> image = map("url", url, "width", p.width, "height", p.height);
		String created = String.valueOf(p.time / 1000);
		return map("id", p.id, "type", "image", "created_time", created, "link", "https://instagram.com/p/" + p.id + "/",
				"user", user(call, p.user), "images", map("low_resolution", image, "thumbnail", image, "standard_resolution", image),
				"caption", p.title.isEmpty() ? null : map("id", p.id, "text", p.title, "created_time", created, "from", user(call, p.user)),
				"comments", map("count", library.comments(p.id).size(), "data", comments(call, p)),
				"likes", map("count", library.likes(p.id).size(), "data", likers(call, p)),
				"user_has_liked", library.likes(p.id).contains(library.localUser().id));
	}

	private List<Object> comments(ServicesServer.Call call, PhotoLibrary.Photo p) {
		List<Object> comments = new ArrayList<Object>();
		for (PhotoLibrary.Comment c : new ArrayList<PhotoLibrary.Comment>(library.comments(p.id))) {
			comments.add(comment(call, c));
		}
		return comments;
	}

	private Map<String, Object> comment(ServicesServer.Call call, PhotoLibrary.Comment c) {
		return map("id", c.id, "text", c.text, "created_time", String.valueOf(c.time / 1000), "from", user(call, c.author));
	}

	private List<Object> likers(ServicesServer.Call call, PhotoLibrary.Photo p) {
		List<Object> users = new ArrayList<Object>();
		for (String id : new ArrayList<String>(library.likes(p.id))) {
			users.add(user(call, library.user(id)));
		}
		return users;
	}

	/** A user, every field a string; the picture is the user's newest photo. */
	private Map<String, Object> user(ServicesServer.Call call, PhotoLibrary.User u) {
		String picture = u.photos.isEmpty() ? "" : call.base() + "/img/" + u.photos.get(0).id + u.photos.get(0).extension();
		return map("id", u.id, "username", u.name, "full_name", u.name, "profile_picture", picture, "bio", "", "website", "");
	}
}
