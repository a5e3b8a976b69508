package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Part of the online services stand-in (ServicesServer): the photo library every photo service
 * answers from. Its folder's top-level folders are users, their subfolders albums; a photo's title
 * is its file name without the extension, and a search matches the words of titles. Likes,
 * comments and follows made through any service are kept in memory.
 */
public class PhotoLibrary {

	public static class User {
		public final String id;
		public final String name;
		public final List<Photo> photos = new ArrayList<Photo>();
		public final List<Album> albums = new ArrayList<Album>();

		User(String name) {
			this.id = id("user:" + name);
			this.name = name;
		}
	}

	public static class Album {
		public final String id;
		public final String name;
		public final User user;
		public final List<Photo> photos = new ArrayList<Photo>();

		Album(User user, String name) {
			this.id = id("album:" + user.name + "/" + name);
			this.user = user;
			this.name = name;
		}
	}

	public static class Photo {
		public final String id;
		public final User user;
		public final Album album;
		public final String title;
		public final File file;
		public final int width;
		public final int height;
		/** When it was taken: the file's time, in milliseconds. */
		public final long time;

		Photo(User user, Album album, File file, String path, int width, int height) {
			this.id = id("photo:" + path);
			this.user = user;
			this.album = album;
			this.title = file.getName().replaceAll("\\.[^.]*$", "");
			this.file = file;
			this.width = width;
			this.height = height;
			this.time = file.lastModified();
		}

		public String type() {
			return file.getName().toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg";
		}

		/** The file's extension with its dot, for image URLs. */
		public String extension() {
			return type().equals("image/png") ? ".png" : ".jpg";
		}
	}

	public static class Comment {
		public final String id;
		public final User author;
		public final String text;
		public final long time = System.currentTimeMillis();

		Comment(String id, User author, String text) {
			this.id = id;
			this.author = author;
			this.text = text;
		}
	}

	private final List<User> users = new ArrayList<User>();
	private final List<Photo> photos = new ArrayList<Photo>();
	private final Map<String, Set<String>> likes = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, List<Comment>> comments = new ConcurrentHashMap<String, List<Comment>>();
	private final Map<String, Set<String>> follows = new ConcurrentHashMap<String, Set<String>>();

	public PhotoLibrary(File folder) throws IOException {
		File[] userFolders = folder.listFiles(File::isDirectory);
		if (userFolders == null) {
			throw new IOException("no photo folder at " + folder);
		}
		Arrays.sort(userFolders);
		for (File userFolder : userFolders) {
			User user = new User(userFolder.getName());
			users.add(user);
			add(user, null, userFolder);
			File[] albumFolders = userFolder.listFiles(File::isDirectory);
			Arrays.sort(albumFolders);
			for (File albumFolder : albumFolders) {
				Album album = new Album(user, albumFolder.getName());
				user.albums.add(album);
				add(user, album, albumFolder);
			}
			user.photos.sort(NEWEST_FIRST);
		}
		photos.sort(NEWEST_FIRST);
	}

	private static final Comparator<Photo> NEWEST_FIRST = (a, b) -> a.time != b.time
			? Long.compare(b.time, a.time) : a.id.compareTo(b.id);

	private void add(User user, Album album, File folder) throws IOException {
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		for (File file : files) {
			try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
				java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext()) {
					continue;
				}
				ImageReader reader = readers.next();
				reader.setInput(in);
				String path = user.name + "/" + (album == null ? "" : album.name + "/") + file.getName();
				Photo photo = new Photo(user, album, file, path, reader.getWidth(0), reader.getHeight(0));
				reader.dispose();
				photos.add(photo);
				user.photos.add(photo);
				if (album != null) {
					album.photos.add(photo);
				}
			}
		}
	}

	/** A stable number for a name: the ids of users, albums and photos. */
	static String id(String name) {
		CRC32 crc = new CRC32();
		crc.update(name.getBytes(StandardCharsets.UTF_8));
		return Long.toString(crc.getValue());
	}

	public List<User> users() {
		return users;
	}

	/** The user signed in to every service: the library's first user. */
	public User localUser() {
		return users.get(0);
	}

	/** The user with this id or name, or null. */
	public User user(String idOrName) {
		for (User user : users) {
			if (user.id.equals(idOrName) || user.name.equalsIgnoreCase(idOrName)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The user with this id or name; a name the library doesn't hold (a blog or user of the app's
	 * Discover catalogue) stands for one of the library's users, always the same.
	 */
	public User userFor(String idOrName) {
		User user = user(idOrName);
		return user != null ? user : users.get((int) (Long.parseLong(id(idOrName.toLowerCase(Locale.US))) % users.size()));
	}

	/** Users whose name contains the text. */
	public List<User> findUsers(String text) {
		List<User> found = new ArrayList<User>();
		for (User user : users) {
			if (user.name.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
				found.add(user);
			}
		}
		return found;
	}

	public Album album(String id) {
		for (User user : users) {
			for (Album album : user.albums) {
				if (album.id.equals(id)) {
					return album;
				}
			}
		}
		return null;
	}

	/** Every photo, newest first. */
	public List<Photo> photos() {
		return photos;
	}

	public Photo photo(String id) {
		for (Photo photo : photos) {
			if (photo.id.equals(id)) {
				return photo;
			}
		}
		return null;
	}

	/** Photos whose title holds every word of the text (all or any of them, for tag searches). */
	public List<Photo> search(String text, boolean any) {
		List<String> words = words(text);
		List<Photo> found = new ArrayList<Photo>();
		for (Photo photo : photos) {
			List<String> title = words(photo.title);
			if (!words.isEmpty() && (any ? !Collections.disjoint(title, words) : title.containsAll(words))) {
				found.add(photo);
			}
		}
		return found;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	/** The page (counted from 1) of the list, or an empty list past its end. */
	public static <T> List<T> page(List<T> list, int page, int perPage) {
		return slice(list, Math.max(0, (page - 1) * perPage), perPage);
	}

	/** Up to count items of the list from index from (0 on), or an empty list past its end. */
	public static <T> List<T> slice(List<T> list, int from, int count) {
		return from >= list.size() ? Collections.<T>emptyList() : list.subList(from, Math.min(list.size(), from + count));
	}

	public Set<String> likes(String photoId) {
		return likes.computeIfAbsent(photoId, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
	}

	public List<Comment> comments(String photoId) {
		return comments.computeIfAbsent(photoId, k -> Collections.synchronizedList(new ArrayList<Comment>()));
	}

	public Comment comment(String photoId, User author, String text) {
		List<Comment> list = comments(photoId);
		Comment comment = new Comment(id("comment:" + photoId + "/" + list.size() + "/" + text), author, text);
		list.add(comment);
		return comment;
	}

	/** The ids of the users this user follows. */
	public Set<String> follows(String userId) {
		return follows.computeIfAbsent(userId, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
	}
}
