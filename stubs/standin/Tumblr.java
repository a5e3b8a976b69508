/*
 * Answers Tumblr API paths from PhotoLibrary's users, photos, follows and likes; handle picks a
 * branch by path, and posts, page, ok and status shape each JSON answer.
 */
package standin;

import static standin.ServicesServer.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Part of the online services stand-in (ServicesServer): Tumblr, its blogs' posts and avatars, and
 * its sign-in. A blog is a library user (a blog name the library lacks, as the Discover catalogue's,
 * stands for one of them) and each of its photos one photo post, newest first. The dashboard holds
 * the posts of the blogs the signed-in user follows, or every post while it follows none.
 */
class Tumblr implements ServicesServer.Service {
	private final PhotoLibrary library;

	Tumblr(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		PhotoLibrary.User me = library.localUser();
		String[] blog = call.segments("/v2/blog/");
		if (call.path.equals("/oauth/request_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=tumblr-request-" + me.id
					+ "&oauth_token_secret=tumblr-request-secret&oauth_callback_confirmed=true");
		} else if (call.path.equals("/oauth/access_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=tumblr-" + me.id + "&oauth_token_secret=tumblr-secret-" + me.id);
		} else if (blog != null && blog.length == 2 && blog[1].equals("posts")) {
			ok(call, map("posts", posts(call, page(call, library.userFor(name(blog[0])).photos))));
		} else if (blog != null && blog.length == 3 && blog[1].equals("avatar")) {
			List<PhotoLibrary.Photo> photos = library.userFor(name(blog[0])).photos;
			call.photo(photos.isEmpty() ? null : photos.get(0));
		} else if (blog != null && blog.length == 3 && blog[1].equals("post") && blog[2].equals("reblog")) {
			Map<?, ?> post = new ObjectMapper().readValue(call.body, Map.class);
			PhotoLibrary.Photo photo = library.photo(String.valueOf(post.get("id")));
			// A reblog here only checks the key and echoes the original post's id, creating
			// nothing, whereas Tumblr makes a new post on the reblogging blog.
			if (photo == null || !key(photo).equals(post.get("reblog_key"))) {
				status(call, 404, "Not Found");
			} else {
				call.status(201, "application/json", ServicesServer.toJson(map("meta", map("status", 201, "msg", "Created"),
						"response", map("id", Long.parseLong(photo.id)))));
			}
		} else if (call.path.equals("/v2/tagged")) {
			long before = call.param("before") == null ? Long.MAX_VALUE : Long.parseLong(call.param("before"));
			List<PhotoLibrary.Photo> found = new ArrayList<PhotoLibrary.Photo>();
			for (PhotoLibrary.Photo photo : library.search(call.param("tag"), true)) {
				if (photo.time / 1000 < before && found.size() < 20) {
					found.add(photo);
				}
			}
			ok(call, posts(call, found));
		} else if (call.path.equals("/v2/user/dashboard")) {
			List<PhotoLibrary.Photo> photos = new ArrayList<PhotoLibrary.Photo>();
			for (PhotoLibrary.Photo photo : library.photos()) {
				// With no blogs followed, this dashboard holds posts of blogs the user does not
				// follow, which Tumblr's dashboard does not.
				if (library.follows(me.id).isEmpty() || library.follows(me.id).contains(photo.user.id)) {
					photos.add(photo);
				}
			}
			ok(call, map("posts", posts(call, page(call, photos))));
		} else if (call.path.equals("/v2/user/likes")) {
			List<PhotoLibrary.Photo> liked = liked(me);
			ok(call, map("liked_posts", posts(call, page(call, liked))));
		} else if (call.path.equals("/v2/user/info")) {
			ok(call, map("user", map("name", me.name, "likes", liked(me).size(), "following", library.follows(me.id).size(),
					"default_post_format", "html")));
		} else if (call.path.equals("/v2/user/following")) {
			List<Object> blogs = new ArrayList<Object>();
			for (String id : library.follows(me.id).toArray(new String[0])) {
				PhotoLibrary.User user = library.user(id);
				blogs.add(map("name", user.name, "url", "http://" + user.name + ".tumblr.com/", "title", user.name,
						"updated", user.photos.isEmpty() ? 0L : user.photos.get(0).time / 1000, "posts", user.photos.size()));
			}
			ok(call, map("blogs", blogs));
		} else if (call.method.equals("POST") && (call.path.equals("/v2/user/follow") || call.path.equals("/v2/user/unfollow"))) {
			PhotoLibrary.User user = library.userFor(name(call.param("url").replaceAll("^\\w+://|/+$", "")));
			if (call.path.endsWith("/follow")) {
				library.follows(me.id).add(user.id);
			} else {
				library.follows(me.id).remove(user.id);
			}
			ok(call, new ArrayList<Object>());
		} else if (call.method.equals("POST") && (call.path.equals("/v2/user/like") || call.path.equals("/v2/user/unlike"))) {
			PhotoLibrary.Photo photo = library.photo(call.param("id"));
			if (photo == null || !key(photo).equals(call.param("reblog_key"))) {
				status(call, 404, "Not Found");
			} else {
				if (call.path.endsWith("/like")) {
					library.likes(photo.id).add(me.id);
				} else {
					library.likes(photo.id).remove(me.id);
				}
				ok(call, new ArrayList<Object>());
			}
		} else {
			status(call, 404, "Not Found");
		}
	}

	/** A blog's name without ".tumblr.com". */
	private static String name(String blog) {
		return blog.replaceAll("\\.tumblr\\.com$", "");
	}

	private List<PhotoLibrary.Photo> liked(PhotoLibrary.User user) {
		List<PhotoLibrary.Photo> liked = new ArrayList<PhotoLibrary.Photo>();
		for (PhotoLibrary.Photo photo : library.photos()) {
			if (library.likes(photo.id).contains(user.id)) {
				liked.add(photo);
			}
		}
		return liked;
	}

	/** The posts from offset (0 on) up to limit of them (20 unless asked). */
	private static List<PhotoLibrary.Photo> page(ServicesServer.Call call, List<PhotoLibrary.Photo> photos) {
		int offset = Math.max(0, call.intParam("offset", 0)), limit = Math.max(1, call.intParam("limit", 20));
		return PhotoLibrary.slice(photos, offset, limit);
	}

	private static String key(PhotoLibrary.Photo photo) {
		// Reblog keys follow from the post id here, while Tumblr's are opaque strings handed out
		// with each post.
		return "rk" + photo.id;
	}

	/** One photo post per photo. */
	private List<Object> posts(ServicesServer.Call call, List<PhotoLibrary.Photo> photos) {
		String me = library.localUser().id;
		List<Object> posts = new ArrayList<Object>();
		for (PhotoLibrary.Photo photo : photos) {
			Object size = map("url", call.base() + "/img/" + photo.id + photo.extension(), "width", photo.width, "height", photo.height);
			List<Object> sizes = new ArrayList<Object>();
			sizes.add(size);
			// note_count counts likes only; Tumblr's notes also count reblogs and replies.
			posts.add(map("blog_name", photo.user.name, "id", Long.parseLong(photo.id),
					"post_url", "http://" + photo.user.name + ".tumblr.com/post/" + photo.id, "type", "photo",
					"date", ServicesServer.time(photo.time, "yyyy-MM-dd HH:mm:ss 'GMT'"), "timestamp", photo.time / 1000, "format", "html",
					"reblog_key", key(photo), "liked", library.likes(photo.id).contains(me),
					"note_count", library.likes(photo.id).size(), "caption", photo.title,
					"photos", List.of(map("caption", "", "original_size", size, "alt_sizes", sizes))));
		}
		return posts;
	}

	private static void ok(ServicesServer.Call call, Object response) throws IOException {
		call.json(map("meta", map("status", 200, "msg", "OK"), "response", response));
	}

	private static void status(ServicesServer.Call call, int code, String message) throws IOException {
		call.status(code, "application/json", ServicesServer.toJson(map("meta", map("status", code, "msg", message), "response",
				new ArrayList<Object>())));
	}
}
