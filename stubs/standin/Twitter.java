/*
 * Answers Twitter API 1.1 paths from PhotoLibrary, each photo standing as one tweet keyed by id;
 * tweets filters and pages by since_id, max_id and count, while tweet and user build the JSON.
 */
package standin;

import static standin.ServicesServer.map;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the online services stand-in (ServicesServer): Twitter (api.twitter.com/1.1), its
 * timelines, hashtag search, users, friendships and favorites, and its OAuth sign-in. Every photo
 * is a tweet of its title with the photo as its one media entity; a tweet's id grows with the
 * photo's time, as Twitter's do, so timelines run newest first and page by since_id and max_id.
 * The home timeline is the local user's tweets and those of the users it follows.
 */
class Twitter implements ServicesServer.Service {
	private final PhotoLibrary library;

	Twitter(PhotoLibrary library) {
		this.library = library;
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		PhotoLibrary.User me = library.localUser();
		String path = call.path.replaceAll("^/1\\.1/|\\.json$", "");
		if (path.equals("/oauth/request_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=tw-request-" + me.id
					+ "&oauth_token_secret=tw-request-secret&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token")) {
			call.text("application/x-www-form-urlencoded", "oauth_token=" + me.id + "-tw&oauth_token_secret=tw-secret-" + me.id
					+ "&user_id=" + me.id + "&screen_name=" + me.name);
		} else if (path.equals("statuses/home_timeline")) {
			List<PhotoLibrary.Photo> photos = new ArrayList<PhotoLibrary.Photo>();
			for (PhotoLibrary.Photo p : library.photos()) {
				if (p.user == me || library.follows(me.id).contains(p.user.id)) {
					photos.add(p);
				}
			}
			call.json(tweets(call, photos));
		} else if (path.equals("statuses/user_timeline")) {
			call.json(tweets(call, named(call).photos));
		} else if (path.equals("search/tweets")) {
			String q = call.param("q");
			String term = URLDecoder.decode(q.startsWith("#") ? q.substring(1) : q, StandardCharsets.UTF_8);
			call.json(map("statuses", tweets(call, library.search(term, true))));
		} else if (path.equals("users/show")) {
			call.json(user(call, named(call)));
		} else if (path.equals("users/lookup")) {
			// Only the one user named by user_id or screen_name comes back, though Twitter's
			// users/lookup takes a comma-separated list of many.
			call.json(List.of(user(call, named(call))));
		} else if (path.equals("users/search")) {
			List<Object> users = new ArrayList<Object>();
			for (PhotoLibrary.User u : PhotoLibrary.page(library.findUsers(call.param("q")), call.intParam("page", 1), 20)) {
				users.add(user(call, u));
			}
			call.json(users);
		} else if (path.equals("friends/list")) {
			List<Object> users = new ArrayList<Object>();
			for (String id : new ArrayList<String>(library.follows(named(call).id))) {
				users.add(user(call, library.user(id)));
			}
			// Every followed user comes in one answer with next_cursor 0, where Twitter pages them
			// by cursor.
			call.json(map("users", users, "next_cursor", 0));
		} else if (path.equals("friendships/lookup")) {
			PhotoLibrary.User u = named(call);
			List<String> connections = new ArrayList<String>();
			if (library.follows(me.id).contains(u.id)) {
				connections.add("following");
			}
			if (library.follows(u.id).contains(me.id)) {
				connections.add("followed_by");
			}
			if (connections.isEmpty()) {
				connections.add("none");
			}
			call.json(List.of(map("id", Long.parseLong(u.id), "id_str", u.id, "name", u.name, "screen_name", u.name,
					"connections", connections)));
		} else if (path.equals("friendships/create") || path.equals("friendships/destroy")) {
			PhotoLibrary.User u = named(call);
			if (path.endsWith("create")) {
				library.follows(me.id).add(u.id);
			} else {
				library.follows(me.id).remove(u.id);
			}
			call.json(user(call, u));
		} else if ((path.equals("favorites/create") || path.equals("favorites/destroy")) && tweet(call.param("id")) != null) {
			PhotoLibrary.Photo p = tweet(call.param("id"));
			if (path.endsWith("create")) {
				library.likes(p.id).add(me.id);
			} else {
				library.likes(p.id).remove(me.id);
			}
			call.json(tweet(call, p));
		} else {
			call.status(404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/** The user the call names by user_id or screen_name. */
	private PhotoLibrary.User named(ServicesServer.Call call) {
		String id = call.param("user_id");
		return library.userFor(id != null && !id.isEmpty() ? id : call.param("screen_name"));
	}

	/** A tweet's id: the photo's time in Twitter's id form, with bits of the photo's id below it. */
	static long id(PhotoLibrary.Photo p) {
		// The photo's millisecond time is shifted whole, with no epoch subtracted first as
		// Twitter's own ids do.
		return p.time << 22 | Long.parseLong(p.id) & 0x3FFFFF;
	}

	private PhotoLibrary.Photo tweet(String id) {
		for (PhotoLibrary.Photo p : library.photos()) {
			if (String.valueOf(id(p)).equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The tweets of the photos after since_id and up to max_id, newest first, count of them. */
	private List<Object> tweets(ServicesServer.Call call, List<PhotoLibrary.Photo> photos) {
		List<PhotoLibrary.Photo> sorted = new ArrayList<PhotoLibrary.Photo>(photos);
		sorted.sort((a, b) -> Long.compare(id(b), id(a)));
		long since = Long.parseLong(call.params.containsKey("since_id") ? call.param("since_id") : "0");
		long max = Long.parseLong(call.params.containsKey("max_id") ? call.param("max_id") : String.valueOf(Long.MAX_VALUE));
		int count = Math.min(200, call.intParam("count", 20));
		List<Object> tweets = new ArrayList<Object>();
		for (PhotoLibrary.Photo p : sorted) {
			if (id(p) > since && id(p) <= max && tweets.size() < count) {
				tweets.add(tweet(call, p));
			}
		}
		return tweets;
	}

	private Map<String, Object> tweet(ServicesServer.Call call, PhotoLibrary.Photo p) {
		Map<String, Object> fit = map("w", p.width, "h", p.height, "resize", "fit");
		Map<String, Object> media = map("id", id(p), "id_str", String.valueOf(id(p)), "type", "photo",
				"media_url", call.base().replace("https:", "http:") + "/img/" + p.id + p.extension(),
				"media_url_https", call.base().replace("http:", "https:") + "/img/" + p.id + p.extension(),
				"sizes", map("large", fit, "medium", fit, "small", fit, "thumb", map("w", p.width, "h", p.height, "resize", "crop")));
		// retweet_count and retweeted are fixed at 0 and false here, whatever the calls do.
		return map("id", id(p), "id_str", String.valueOf(id(p)), "text", p.title, "source", "web", "created_at", date(p.time),
				"retweet_count", 0, "favorite_count", library.likes(p.id).size(), "favorited",
				library.likes(p.id).contains(library.localUser().id), "retweeted", false, "user", user(call, p.user),
				"entities", map("media", List.of(media)));
	}

	private Map<String, Object> user(ServicesServer.Call call, PhotoLibrary.User u) {
		int followers = 0;
		for (PhotoLibrary.User other : library.users()) {
			followers += library.follows(other.id).contains(u.id) ? 1 : 0;
		}
		String picture = u.photos.isEmpty() ? null : "/img/" + u.photos.get(0).id + u.photos.get(0).extension();
		return map("id", Long.parseLong(u.id), "id_str", u.id, "name", u.name, "screen_name", u.name, "location", "",
				"description", "", "url", "", "followers_count", followers, "friends_count", library.follows(u.id).size(),
				"profile_image_url", picture == null ? "" : call.base().replace("https:", "http:") + picture,
				"profile_image_url_https", picture == null ? "" : call.base().replace("http:", "https:") + picture);
	}

	private static String date(long time) {
		return ServicesServer.time(time, "EEE MMM dd HH:mm:ss Z yyyy");
	}
}
