/*
 * Checks that each online source's stream loads its first page from canned HTTP answers. A stream
 * is rebuilt from its JSON through the factory and loaded through CannedNetwork. The source's own
 * parsing then turns the answer into photos, and the tests assert the photos' source, id, first
 * image and other fields. Each answer is keyed by a fragment of the request URL, and net.urls is
 * read to check what was requested. The Facebook test does not use the canned network: it puts a
 * proxy HttpClient into the Facebook API object that answers FQL queries by URL fragment, and it
 * opens a session that is cleared afterwards.
 */
package dorrarix.dayframe.model.photostreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.Session;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.facebook.FacebookSelfPhotos;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPopular;
import dorrarix.dayframe.model.photostreams.flickr.FlickrInteresting;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusFeaturedPhotos;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPopular;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrBlogPhotos;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotosSearch;
import dorrarix.dayframe.model.photostreams.twitter.TwitterSearch;
import dorrarix.photos.AccountManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.facebook.model.FacebookAccount;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.photos.model.Photo;

/**
 * Each online source's stream, built from its saved JSON as a playlist rebuilds it, loads its
 * first page: the source's own request listener parses the service's JSON (written here with '
 * for ") and the stream holds the photos.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSourcesTest {
	private PhotoApp app;
	private CannedNetwork net;

	@Before
	public void setUp() throws Exception {
		app = (PhotoApp) RuntimeEnvironment.getApplication();
		// Installed again before every test, so each test starts with only its own answers and
		// with an empty list of requested URLs.
		net = CannedNetwork.install();
	}

	private void answer(String urlFragment, String json) {
		// Every single quote is turned into a double quote, so the JSON written here cannot hold
		// an apostrophe inside a value.
		net.answer(urlFragment, json.replace('\'', '"'));
	}

	/**
	 * Loads the stream built from the JSON, asserts that the load did not fail and that exactly
	 * the given number of photos arrived, then returns the stream for further checks.
	 */
	private Photostream load(JSONObject streamJson, int photos) {
		Photostream stream = PhotostreamFactory.createPhotostream(app, streamJson);
		assertFalse(CannedNetwork.load(app, stream).failed);
		assertEquals(photos, stream.listSize());
		return stream;
	}

	/**
	 * Only the first image of the photo is checked, and the photo is returned so the caller can
	 * assert more fields.
	 */
	private static Photo check(Photo photo, PhotoSource source, String id, String url, int width) {
		assertEquals(source, photo.source);
		assertEquals(id, photo.id);
		assertEquals(url, photo.images.get(0).url);
		assertEquals(width, photo.images.get(0).width);
		return photo;
	}

	@Test
	public void flickrInterestingLoadsPhotos() throws Exception {
		// The second entry is a video, and the count of 1 passed to load expects it to be skipped.
		answer("flickr.interestingness.getList", "jsonFlickrApi({'photos':{'page':1,'photo':["
				+ "{'id':'11','owner':'o1','ownername':'Ann','dateupload':'1400000000','isfavorite':0,'media':'photo',"
				+ "'url_l':'http://f/l.jpg','width_l':1024,'height_l':768,'url_s':'http://f/s.jpg','width_s':240},"
				+ "{'id':'12','media':'video','url_l':'http://f/12.jpg'}]},'stat':'ok'})");
		Photo photo = check(load(FlickrInteresting.getJson(), 1).getPhotoList().get(0), PhotoSource.Flickr, "11", "http://f/l.jpg", 1024);
		assertEquals(768, photo.images.get(0).height);
		// Two images are expected, one from the url_l/width_l fields and one from url_s/width_s.
		assertEquals(2, photo.images.size());
		assertEquals(1, photo.page);
		assertEquals("Ann", photo.user.username);
	}

	@Test
	public void instagramPopularLoadsPhotos() throws Exception {
		answer("/media/popular", "{'data':[{'id':'i1','created_time':'1400000000','link':'http://ig/p/1',"
				+ "'user':{'id':'u1','username':'ann'},'caption':{'text':'sea','from':{'username':'ann'}},"
				+ "'likes':{'count':3,'data':[]},'comments':{'count':1,'data':[]},"
				+ "'images':{'low_resolution':{'url':'http://ig/l.jpg','width':306},'thumbnail':{'url':'http://ig/t.jpg'},"
				+ "'standard_resolution':{'url':'http://ig/s.jpg','width':640,'height':640}}}]}");
		Photo photo = check(load(InstagramPopular.getJson(), 1).getPhotoList().get(0), PhotoSource.Instagram, "i1", "http://ig/s.jpg", 640);
		assertEquals("sea", photo.caption.text);
		assertEquals("ann", photo.user.username);
		assertEquals(3, photo.likes.count);
	}

	@Test
	public void fiveHundredPxPopularLoadsPhotos() throws Exception {
		// The photo has images of sizes 2 and 4, and the size-4 URL is the one expected first.
		answer("/photos?feature=popular", "{'current_page':1,'total_pages':1,'total_items':1,'photos':[{'id':501,"
				+ "'description':'green','rating':98.5,'created_at':'2014-05-13T10:00:00-04:00','favorites_count':4,"
				+ "'user':{'id':7,'username':'bob'},'images':[{'size':2,'url':'http://px/2.jpg'},{'size':4,'url':'http://px/4.jpg'}]}]}");
		// The JSON gives no width, so 900 is the width the test expects the parser to set for the
		// size-4 image.
		Photo photo = check(load(FiveHundredPxPopular.getJson("Nature"), 1).getPhotoList().get(0), PhotoSource.FiveHundredPx, "501",
				"http://px/4.jpg", 900);
		assertEquals(1, photo.page);
		assertEquals("bob", photo.user.username);
		assertEquals(4, photo.likes.count);
		// The category passed to getJson goes into the first request as only=Nature.
		assertTrue(net.urls.get(0).contains("only=Nature"));
	}

	@Test
	public void tumblrSearchLoadsPhotos() throws Exception {
		// The id is beyond the int range and is expected back as the string "90000000001"; the
		// text post has no photos and is expected to be dropped.
		answer("/tagged?tag=cats", "{'meta':{'status':200},'response':[{'blog_name':'kit','id':90000000001,"
				+ "'timestamp':1400000000,'caption':'cat','reblog_key':'rk','photos':[{'original_size':{'url':'http://t/o.jpg'},"
				+ "'alt_sizes':[{'url':'http://t/500.jpg','width':500,'height':375}]}]},{'blog_name':'txt','id':2,'type':'text'}]}");
		Photo photo = check(load(TumblrPhotosSearch.getJson("#cats"), 1).getPhotoList().get(0), PhotoSource.Tumblr, "90000000001",
				"http://t/500.jpg", 500);
		assertEquals("kit", photo.user.username);
		assertEquals("rk", photo.reblogKey);
		// createdTime is expected to be the post's Unix timestamp, kept as a string.
		assertEquals("1400000000", photo.createdTime);
	}

	@Test
	public void tumblrBlogNextPageStartsAfterTheLoadedPosts() throws Exception {
		// A post template whose two %d slots fill in the id and the image name, so posts 1 and 2
		// differ.
		String post = "{'blog_name':'kit','id':%d,'timestamp':1400000000,'photos':[{'original_size':{'url':'http://t/o.jpg'},"
				+ "'alt_sizes':[{'url':'http://t/%d.jpg','width':500,'height':375}]}]}";
		// The next page, which starts at offset 2 after the two posts already loaded, is answered
		// with no posts.
		answer("&offset=2", "{'meta':{'status':200},'response':{'posts':[]}}");
		answer("/kit.tumblr.com/posts", "{'meta':{'status':200},'response':{'posts':[" + String.format(post, 1, 1) + ","
				+ String.format(post, 2, 2) + "]}}");
		load(TumblrBlogPhotos.getJson("kit", null), 2);
		// Two requests are expected: the first page, then the next page whose URL carries offset=2
		// because two posts were loaded.
		assertEquals(2, net.urls.size());
		assertTrue(net.urls.get(1).contains("&offset=2"));
	}

	@Test
	public void twitterSearchLoadsOnePhotoPerMedia() throws Exception {
		String sizes = "'sizes':{'large':{'w':1024},'medium':{'w':600},'small':{'w':340},'thumb':{'w':150}}";
		// Any request carrying max_id, which the test expects for the next page, gets no statuses.
		answer("max_id=", "{'statuses':[]}");
		answer("/search/tweets.json", "{'statuses':[{'id':5000000000001,'text':'two pics','created_at':'Wed Aug 27 13:08:45 +0000 2014',"
				+ "'user':{'id':9,'screen_name':'cy'},'entities':{'media':[{'media_url':'http://tw/a.jpg'," + sizes + "},"
				+ "{'media_url':'http://tw/b.jpg'," + sizes + "}]}}]}");
		// One tweet with two media items is expected to give two photos that share the tweet's id.
		Photostream stream = load(TwitterSearch.getJson("sun"), 2);
		// The image URL is the media URL with ":large" added, and its width 1024 is taken from
		// sizes.large.w.
		Photo first = check(stream.getPhotoList().get(0), PhotoSource.Twitter, "5000000000001", "http://tw/a.jpg:large", 1024);
		Photo second = check(stream.getPhotoList().get(1), PhotoSource.Twitter, "5000000000001", "http://tw/b.jpg:large", 1024);
		assertEquals("cy", first.user.username);
		// Each photo is expected to carry four images, one for each size given in the tweet.
		assertEquals(4, first.images.size());
		assertEquals(4, second.images.size());
	}

	@Test
	public void twitterSearchSendsTheTermEncodedOnce() throws Exception {
		answer("max_id=", "{'statuses':[]}");
		// The answer only matches if the term "new york" is sent as q=%23new+york, a hash then the
		// words with the space as "+"; encoding the term a second time would turn "%" into "%25",
		// the fragment would not match, and the load would get no answer.
		answer("/search/tweets.json?q=%23new+york&", "{'statuses':[{'id':5000000000001,'text':'pic',"
				+ "'created_at':'Wed Aug 27 13:08:45 +0000 2014','user':{'id':9,'screen_name':'cy'},"
				+ "'entities':{'media':[{'media_url':'http://tw/a.jpg','sizes':{'large':{'w':1024},'medium':{'w':600},"
				+ "'small':{'w':340},'thumb':{'w':150}}}]}}]}");
		check(load(TwitterSearch.getJson("new york"), 1).getPhotoList().get(0), PhotoSource.Twitter, "5000000000001",
				"http://tw/a.jpg:large", 1024);
	}

	@Test
	public void googlePlusFeaturedLoadsPhotos() throws Exception {
		// Keys such as gphoto$id and $t follow the layout of that feed's JSON, where each value
		// sits under "$t".
		answer("/feed/api/featured", "{'feed':{'entry':[{'gphoto$id':{'$t':'g1'},'published':{'$t':'2014-05-13T10:00:00.000Z'},"
				+ "'updated':{'$t':'2014-05-14T10:00:00.000Z'},'summary':{'$t':'lake'},'author':[{'name':{'$t':'Dee'},"
				+ "'gphoto$nickname':{'$t':'dee'}}],'media$group':{'media$content':[{'url':'http://g/full.jpg','width':1600}],"
				+ "'media$thumbnail':[{'url':'http://g/th.jpg','width':72}]}}]}}");
		Photo photo = check(load(GooglePlusFeaturedPhotos.getJson(), 1).getPhotoList().get(0), PhotoSource.GooglePlus, "g1",
				"http://g/full.jpg", 1600);
		assertEquals("lake", photo.caption.text);
		// fullName is expected from the author's name, "Dee", not from the nickname.
		assertEquals("Dee", photo.user.fullName);
	}

	/** Facebook's feed goes through its signed-in session and the FQL calls of its HttpClient. */
	@Test
	public void facebookFeedLoadsPhotos() throws Exception {
		// An active session with the token "tok" is opened for the Facebook source; the finally
		// block below clears it again.
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
				AccessToken.createFromExistingAccessToken("tok", null, null, null, null), null);
		// The account is saved with the same token and with user id "100", so the source has a
		// signed-in user to query for.
		FacebookAccount account = new FacebookAccount();
		account.accessToken = "tok";
		account.user = new FacebookUser();
		((FacebookUser) account.user).id = "100";
		AccountManager.getInstance(app).save(account);
		// A LinkedHashMap keeps the fragments in insertion order, and the proxy returns on the
		// first fragment the URL contains, so the check for "%3C1400000000" (a URL-encoded "<"
		// before the post's created_time) is tried first. That check catches the follow-up query
		// for older posts and answers it with an empty list.
		final Map<String, String> fql = new LinkedHashMap<String, String>();
		fql.put("%3C1400000000", "[]");
		fql.put("FROM+stream", "[{'actor_id':'200','created_time':'1400000000','likes':{'count':2},"
				+ "'attachment':{'media':[{'href':'http://fb/p1','photo':{'pid':'pid1'}}]}}]");
		fql.put("FROM+user+WHERE", "[{'uid':'200','name':'Ann Lee'}]");
		fql.put("from+photo+where", "[{'pid':'pid1','object_id':'900','caption':'lake','images':[{'source':'http://fb/big.jpg','width':960}]}]");
		// The private mClient field declared in PhotoAPI is replaced on the Facebook API object,
		// so its HTTP calls go to the proxy below.
		Field client = PhotoAPI.class.getDeclaredField("mClient");
		client.setAccessible(true);
		client.set(PhotoAPIManager.getInstance(app).getFacebook(), Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpClient.class }, (proxy, method, args) -> {
					// The request is read from the first argument, as execute(HttpUriRequest)
					// passes it.
					String url = ((HttpUriRequest) args[0]).getURI().toString();
					for (Map.Entry<String, String> e : fql.entrySet()) {
						if (url.contains(e.getKey())) {
							BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
							response.setEntity(new StringEntity(e.getValue().replace('\'', '"')));
							return response;
						}
					}
					// A URL that matches no fragment fails with an IOException carrying that URL,
					// so an unexpected query shows up as a failed load.
					throw new IOException(url);
				}));
		Photo photo;
		try {
			photo = check(load(FacebookSelfPhotos.getJson(), 1).getPhotoList().get(0), PhotoSource.Facebook, "pid1",
					"http://fb/big.jpg", 960);
		} finally {
			// Cleared even when the load or its check fails, so the session does not reach later
			// tests.
			Session.setActiveSession(null);
		}
		// objectId comes from the photo query and the user id from the stream's actor_id, so a
		// photo takes fields from more than one FQL answer.
		assertEquals("900", photo.objectId);
		assertEquals("lake", photo.caption.text);
		assertEquals("200", photo.user.id);
		assertEquals(2, photo.likes.count);
	}
}
