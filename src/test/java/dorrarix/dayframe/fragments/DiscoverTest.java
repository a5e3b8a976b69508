/*
 * Exercises the Discover screen against canned Tumblr answers. Set-up installs CannedNetwork and
 * registers a first page with one photo post and an empty next page. It also puts a folder stream
 * into the photostreams playlist and turns onboarding off. The test opens Discover and picks the
 * deep_space topic. It ticks the topic's first stream, checks that the playlist gains it, and
 * waits for its canned photo. It then opens that stream's gallery and unticks it.
 */
package dorrarix.dayframe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.photos.PhotoApp;

/**
 * Discover: the topics list, a topic's streams by source, ticking a stream into the Photostreams
 * playlist (its photos come from the canned Tumblr answer), opening its gallery, unticking it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	private final PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();

	@Before
	public void cannedTumblr() throws Exception {
		// install() clears the singletons and routes both Volley queues through the canned
		// network, so stream loads get these bodies.
		CannedNetwork net = CannedNetwork.install();
		// the blog's first page holds one photo post; the next page is empty
		net.answer("offset=", "{\"meta\":{\"status\":200},\"response\":{\"posts\":[]}}");
		// Single quotes become double quotes to make valid JSON. The page holds one post with id
		// 90000000001 and one 500x375 alt size.
		net.answer("deepspaceobjects.tumblr.com/posts", ("{'meta':{'status':200},'response':{'posts':[{'blog_name':'deepspaceobjects',"
				+ "'id':90000000001,'timestamp':1400000000,'caption':'M31','reblog_key':'rk','photos':[{'original_size':"
				+ "{'url':'http://t/o.jpg'},'alt_sizes':[{'url':'http://t/500.jpg','width':500,'height':375}]}]}]}}").replace('\'', '"'));
		PlaylistManager playlists = PlaylistManager.getInstance(app);
		// The folder stream over the cache dir is the playlist's one other entry: it makes the
		// counts 2 after ticking and 1 after unticking.
		playlists.addStream(playlists.getPhotostreamsPlaylist(), PhotostreamFactory.createPhotostream(app,
				FolderPhotostream.getJson(RuntimeEnvironment.getApplication().getCacheDir().getPath())));
		// With onboarding off, the menu stays on its own screens instead of handing over to
		// onboarding.
		DayFramePrefsUtil.setShowOnBoardingPref(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void aTopicsStreamGoesIntoThePhotostreamsAndShowsItsPhotos() {
		DayFrameMenuActivity menu = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		menu.findViewById(R.id.discover).performClick();
		ShadowLooper.idleMainLooper();

		// the topics follow the list header
		ListView topics = (ListView) menu.findViewById(R.id.categoryList);
		int position = -1;
		// The loop keeps the last index whose category id is deep_space; position stays -1 if none
		// matches.
		for (int i = 1; i < topics.getAdapter().getCount(); i++) {
			if ("deep_space".equals(((DefaultStreamsManager.Category) topics.getAdapter().getItem(i)).id)) {
				position = i;
			}
		}
		// getView builds a new row from the adapter; the click is fed to the list with that row
		// and its position.
		View row = topics.getAdapter().getView(position, null, topics);
		assertEquals(menu.getString(R.string.deep_space), ((TextView) row.findViewById(R.id.categoryName)).getText().toString());
		topics.performItemClick(row, position, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof CategoryFragment);

		// one group (Tumblr) of the topic's two blogs, none of them in the playlist yet
		ListView streams = (ListView) menu.findViewById(R.id.streamList);
		assertEquals(2, streams.getAdapter().getCount());
		View first = streams.getAdapter().getView(0, null, streams);
		CheckBox tick = (CheckBox) first.findViewById(R.id.selectStream);
		assertFalse(tick.isChecked());
		// Checking the box goes through its listener, which adds the stream to the photostreams
		// playlist.
		tick.setChecked(true);
		ShadowLooper.idleMainLooper();

		Playlist photostreams = PlaylistManager.getInstance(app).getPhotostreamsPlaylist();
		// The ticked stream is placed at index 0, ahead of the folder stream, and is the same
		// object the stream list's adapter holds.
		Photostream blog = photostreams.getStreams().get(0);
		assertEquals(streams.getAdapter().getItem(0), blog);
		assertEquals(2, photostreams.getStreams().size());
		// Polls the main looper until the canned first page is parsed: one photo post gives a list
		// size of 1.
		CannedNetwork.await(() -> blog.listSize() == 1);

		// Tapping the row's text opens the gallery for that stream; its first photo carries the
		// post id from the canned body.
		first.findViewById(R.id.text).performClick();
		ShadowLooper.idleMainLooper();
		GalleryFragment gallery = (GalleryFragment) menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
		assertEquals(blog, gallery.getStream());
		assertEquals("90000000001", gallery.getStream().getPhotoList().get(0).id);

		// unticked, it leaves the playlist and stays in the library as inactive
		tick.setChecked(false);
		// Only the folder stream is left active.
		assertEquals(1, photostreams.getStreams().size());
		assertTrue(photostreams.getInactiveStreams().contains(blog));
	}
}
