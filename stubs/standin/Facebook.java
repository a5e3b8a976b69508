package standin;

import static standin.ServicesServer.map;
import static standin.ServicesServer.time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the online services stand-in (ServicesServer): Facebook's Graph API (graph.facebook.com,
 * the calls of the SDK 3.23.1 and the app's own) and FQL (api.facebook.com). The signed-in user
 * is the library's first; the other library users are that user's friends and its "close_friends"
 * friend list (no family, no pages); a user's albums are its library albums, its photos (also
 * "tagged" ones and the news feed's posts, one photo a post) its library photos. m.facebook.com
 * (the login dialog, never loaded here) answers a blank page.
 */
class Facebook implements ServicesServer.Service {
	private final PhotoLibrary library;

	Facebook(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		if (call.host.equals("m.facebook.com")) {
			call.text("text/html", "<html></html>");
		} else if (call.host.equals("api.facebook.com")) {
			if (call.path.equals("/method/fql.query") && call.param("query") != null) {
				call.json(fql(call.param("query")));
			} else {
				call.status(404, "text/plain", "not served");
			}
		} else {
			graph(call);
		}
	}

	// ---- Graph API ----

	private void graph(ServicesServer.Call call) throws IOException {
		List<String> s = new ArrayList<String>(Arrays.asList(call.segments("/")));
		s.removeIf(String::isEmpty); // the SDK's comment path comes with a doubled slash
		if (!s.isEmpty() && s.get(0).matches("v\\d+\\.\\d+")) {
			s.remove(0);
		}
		String what = s.size() > 1 ? s.get(1) : "";
		PhotoLibrary.User user = s.isEmpty() ? null : s.get(0).equals("me") ? library.localUser() : library.user(s.get(0));
		PhotoLibrary.Album album = s.isEmpty() ? null : library.album(s.get(0));
		PhotoLibrary.Photo photo = s.isEmpty() ? null : library.photo(s.get(0).replaceAll(".*_", ""));
		// An unknown id also gets an empty object here, where the Graph API answers an error.
		if (s.size() == 1) {
			// a user, else the SDK's app-settings call (the app id), which wants nothing
			call.json(user != null ? me(user) : map());
		} else if (s.size() != 2) {
			call.status(404, "text/plain", "not served");
		} else if (what.equals("picture") && user != null) {
			call.photo(user.photos.isEmpty() ? null : user.photos.get(0));
		} else if (what.equals("albums") && user != null) {
			List<Object> data = new ArrayList<Object>();
			for (PhotoLibrary.Album a : user.albums) {
				data.add(map("id", a.id, "name", a.name, "count", a.photos.size(), "from", who(a.user)));
			}
			call.json(paged(call, data));
		} else if (what.equals("friends") && user != null) {
			List<Object> data = new ArrayList<Object>();
			for (PhotoLibrary.User u : library.users()) {
				if (u != user) {
					data.add(map("id", u.id, "name", u.name, "first_name", u.name, "last_name", ""));
				}
			}
			call.json(paged(call, data));
		} else if (what.equals("photos") && (album != null || user != null)) {
			List<Object> data = new ArrayList<Object>();
			for (PhotoLibrary.Photo p : album != null ? album.photos : user.photos) {
				data.add(photo(call, p));
			}
			call.json(paged(call, data));
		} else if (what.equals("comments") && photo != null) {
			if (call.method.equals("POST")) {
				String message = call.param("message") != null ? call.param("message") : part(call.body, "message");
				call.json(map("id", library.comment(photo.id, library.localUser(), message).id));
			} else {
				call.json(map("data", comments(photo)));
			}
		} else if (what.equals("likes") && photo != null) {
			// Any call on likes but a DELETE or method=delete adds the signed-in user's like,
			// whereas the Graph API answers a GET with the list of likes.
			if (call.method.equals("DELETE") || "delete".equals(call.param("method"))) {
				library.likes(photo.id).remove(library.localUser().id);
			} else {
				library.likes(photo.id).add(library.localUser().id);
			}
			call.json(map("success", true));
		} else {
			call.status(404, "text/plain", "not served");
		}
	}

	private Map<String, Object> me(PhotoLibrary.User user) {
		return map("id", user.id, "name", user.name, "first_name", user.name, "last_name", "", "username", user.name,
				"link", "https://www.facebook.com/" + user.id, "locale", "en_US");
	}

	private static Map<String, Object> who(PhotoLibrary.User user) {
		return map("id", user.id, "name", user.name);
	}

	/** A page of the list: "after" cursors (a count) or an offset, "limit" of 25; no paging on the last page. */
	private static Map<String, Object> paged(ServicesServer.Call call, List<Object> all) {
		// Cursors here are plain item indexes, so after=25 starts at the 26th item; the Graph
		// API's cursors are opaque strings.
		int from = Math.max(0, call.param("after") != null ? Integer.parseInt(call.param("after")) : call.intParam("offset", 0));
		List<Object> data = PhotoLibrary.slice(all, from, Math.max(1, call.intParam("limit", 25)));
		Map<String, Object> page = map("data", data);
		int to = from + data.size();
		// Only cursors are given, so these pages never have the next and previous URLs that Graph
		// API paging carries.
		if (to < all.size()) {
			page.put("paging", map("cursors", map("before", String.valueOf(from), "after", String.valueOf(to))));
		}
		return page;
	}

	private Map<String, Object> photo(ServicesServer.Call call, PhotoLibrary.Photo p) {
		String url = "https://graph.facebook.com/img/" + p.id + p.extension();
		List<Object> likes = new ArrayList<Object>();
		for (String id : new ArrayList<String>(library.likes(p.id))) {
			likes.add(who(library.user(id)));
		}
		List<Object> comments = comments(p);
		return map("id", p.id, "created_time", time(p.time, "yyyy-MM-dd'T'HH:mm:ssZ"), "name", p.title,
				"images", List.of(map("width", p.width, "height", p.height, "source", url)), "picture", url,
				"source", url, "width", p.width, "height", p.height, "link", "https://www.facebook.com/photo.php?fbid=" + p.id,
				"from", who(p.user), "likes", map("data", likes, "summary", map("total_count", likes.size())),
				"comments", map("data", comments, "summary", map("total_count", comments.size())));
	}

	private List<Object> comments(PhotoLibrary.Photo p) {
		List<Object> data = new ArrayList<Object>();
		for (PhotoLibrary.Comment c : new ArrayList<PhotoLibrary.Comment>(library.comments(p.id))) {
			data.add(map("id", c.id, "from", who(c.author), "message", c.text,
					"created_time", time(c.time, "yyyy-MM-dd'T'HH:mm:ssZ"), "can_remove", c.author == library.localUser(),
					"like_count", 0, "user_likes", false));
		}
		return data;
	}

	/** A field of a multipart/form-data body (the SDK posts its parameters so). */
	private static String part(String body, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\"\r?\n(?:[^\r\n]+\r?\n)*\r?\n(.*?)\r?\n--", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : "";
	}

	// ---- FQL: the query shapes the app sends ----

	private List<Object> fql(String query) {
		// Only the table name and a few patterns are read, so an unknown table gives an empty list
		// instead of an FQL error.
		String q = query.replaceAll("\\s+", " ");
		String table = find(q, "(?i)FROM (\\w+)");
		List<Object> rows = new ArrayList<Object>();
		if (table.equals("friendlist")) {
			// SELECT type, flid, name FROM friendlist WHERE owner = me()
			rows.add(map("type", "close_friends", "flid", CLOSE_FRIENDS, "name", "Close Friends"));
		} else if (table.equals("user") || table.equals("page")) {
			// users by uid='..' OR .., or who liked a post; pages: none (every actor is a user)
			List<PhotoLibrary.User> users = new ArrayList<PhotoLibrary.User>();
			if (table.equals("user") && q.toLowerCase(Locale.US).contains("from like")) {
				PhotoLibrary.Photo p = library.photo(find(q, "post_id='([^']*)'").replaceAll(".*_", ""));
				for (String id : p == null ? List.<String>of() : new ArrayList<String>(library.likes(p.id))) {
					users.add(library.user(id));
				}
			} else if (table.equals("user")) {
				users = users(q);
			}
			for (PhotoLibrary.User u : users) {
				rows.add(map("uid", Long.valueOf(u.id), "name", u.name, "first_name", u.name, "last_name", "", "username", u.name,
						"sex", "", "locale", "en_US", "profile_url", "https://www.facebook.com/" + u.id));
			}
		} else if (table.equals("photo") && !q.contains("photo_tag")) {
			// select object_id, pid, caption, images from photo where (pid='..' OR ..)
			Matcher m = Pattern.compile("pid='([^']*)'").matcher(q);
			while (m.find()) {
				PhotoLibrary.Photo p = library.photo(m.group(1));
				if (p != null) {
					String url = "https://graph.facebook.com/img/" + p.id + p.extension();
					rows.add(map("object_id", Long.valueOf(p.id), "pid", p.id, "caption", p.title,
							"images", List.of(map("source", url, "width", p.width, "height", p.height))));
				}
			}
		} else if (table.equals("photo") || table.equals("stream")) {
			// tagged photos of subjects, or the news feed's posts of actors (one photo a post),
			// newest first, older than the created(_time) bound, LIMIT rows
			boolean stream = table.equals("stream");
			String who = stream ? clause(q, "actor_id in (") : clause(q, "subject IN(");
			List<PhotoLibrary.User> users = who != null ? users(who)
					: q.contains("source_id =") ? users(find(q, "source_id = (\\d+)")) : library.users();
			String before = find(q, stream ? "created_time<(\\d+)" : "created<(\\d+)");
			String after = find(q, "created_time>(\\d+)");
			int limit = Integer.parseInt(find(q, "(?i)LIMIT (\\d+)").isEmpty() ? "50" : find(q, "(?i)LIMIT (\\d+)"));
			for (PhotoLibrary.Photo p : library.photos()) {
				long created = p.time / 1000;
				if (rows.size() < limit && users.contains(p.user) && (before.isEmpty() || created < Long.parseLong(before))
						&& (after.isEmpty() || created > Long.parseLong(after))) {
					rows.add(stream ? post(p) : tagged(p));
				}
			}
		}
		return rows;
	}

	private static final String CLOSE_FRIENDS = PhotoLibrary.id("friendlist:close_friends");

	/** The users a WHERE part names: uids, me(), or a friend list's members (the close friends). */
	private List<PhotoLibrary.User> users(String where) {
		List<PhotoLibrary.User> users = new ArrayList<PhotoLibrary.User>();
		if (where.contains("friendlist_member")) {
			if (where.contains(CLOSE_FRIENDS) || where.contains("type='close_friends'")) {
				users.addAll(library.users());
				users.remove(library.localUser());
			}
		} else if (!where.toLowerCase(Locale.US).contains("from family")) {
			if (where.contains("me()")) {
				users.add(library.localUser());
			}
			Matcher m = Pattern.compile("\\d+").matcher(where);
			while (m.find()) {
				if (library.user(m.group()) != null) {
					users.add(library.user(m.group()));
				}
			}
		}
		return users;
	}

	private Map<String, Object> post(PhotoLibrary.Photo p) {
		List<Object> sample = new ArrayList<Object>();
		for (String id : new ArrayList<String>(library.likes(p.id))) {
			sample.add(Long.valueOf(id));
		}
		List<Object> comments = new ArrayList<Object>();
		for (PhotoLibrary.Comment c : new ArrayList<PhotoLibrary.Comment>(library.comments(p.id))) {
			comments.add(map("id", c.id, "fromid", Long.valueOf(c.author.id), "text", c.text, "time", c.time / 1000,
					"likes", 0, "user_likes", false));
		}
		String url = "https://graph.facebook.com/img/" + p.id + p.extension();
		return map("post_id", p.user.id + "_" + p.id, "actor_id", Long.valueOf(p.user.id), "message", "", "type", 247,
				"created_time", p.time / 1000, "updated_time", p.time / 1000,
				"likes", map("count", sample.size(), "sample", sample, "user_likes", library.likes(p.id).contains(library.localUser().id)),
				"comments", map("count", comments.size(), "comment_list", comments),
				"attachment", map("name", p.album != null ? p.album.name : p.user.name, "media", List.of(map("src", url,
						"href", "https://www.facebook.com/photo.php?fbid=" + p.id, "caption", p.title,
						"photo", map("pid", p.id, "fbid", Long.valueOf(p.id), "width", p.width, "height", p.height)))));
	}

	private Map<String, Object> tagged(PhotoLibrary.Photo p) {
		return map("object_id", Long.valueOf(p.id), "pid", p.id, "aid", p.album != null ? p.album.id : "",
				"owner", Long.valueOf(p.user.id), "src", "https://graph.facebook.com/img/" + p.id + p.extension(),
				"created", p.time / 1000, "modified", p.time / 1000, "caption", p.title,
				"like_info", map("like_count", library.likes(p.id).size()),
				"comment_info", map("comment_count", library.comments(p.id).size()), "place_id", null);
	}

	/** The bracketed text after the opening, brackets balanced; null if the query lacks it. */
	private static String clause(String q, String opening) {
		int start = q.indexOf(opening);
		if (start < 0) {
			return null;
		}
		int depth = 1;
		int i = start + opening.length();
		for (; i < q.length() && depth > 0; i++) {
			depth += q.charAt(i) == '(' ? 1 : q.charAt(i) == ')' ? -1 : 0;
		}
		return q.substring(start + opening.length(), i - 1);
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : "";
	}
}
