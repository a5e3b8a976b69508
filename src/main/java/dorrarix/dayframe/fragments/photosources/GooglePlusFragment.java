/*
 * Builds the Google+ photo source screen. When the user is not signed in, it shows a sign-in
 * button and a user-stream list; when signed in, it shows the home feed, albums and user-stream
 * lists. Each section keeps a list of StreamWrapper items and a PhotostreamAdapter bound to a
 * ListView. Remove listeners and add dialogs edit the list, hand it back to the adapter with
 * setItems, and then re-measure the list height. The album list starts from stored streams and is
 * then reconciled with the albums fetched from Google+. Logout clears the token on a background
 * thread and drops the home feed streams, the album streams and the albums playlist.
 */
package dorrarix.dayframe.fragments.photosources;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusAlbumPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusFeaturedPhotos;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusHomeFeedPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusSearchPhotos;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusUserPhotos;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.model.User;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Each section below pairs a list field with the adapter that displays it, and the list field is
 * reassigned wholesale when items are added. Callbacks therefore read the field at call time, not
 * the list that existed when they were created.
 */
public class GooglePlusFragment extends PhotosourceBaseFragment {

	/**
	 * Featured and search streams filled by getPhotosView; its search dialog and remove listener
	 * replace or shrink this list.
	 */
	protected List<StreamWrapper> mPhotosStreams;
	protected PhotostreamAdapter mPhotosAdapter;

	protected List<StreamWrapper> mUserPhotosStreams;
	protected PhotostreamAdapter mUserPhotosAdapter;

	protected List<StreamWrapper> mHomeFeedStreams;
	protected PhotostreamAdapter mHomeFeedAdapter;

	protected List<StreamWrapper> mAlbumsPhotosStreams;
	protected PhotostreamAdapter mAlbumsPhotosAdapter;

	/**
	 * Kept as a field so the asynchronous album callback can re-measure this list after swapping
	 * its items.
	 */
	protected ListView lvAlbums;
	/**
	 * Set only on the first successful setUserDetails call and checked in onActivityCreated to
	 * decide whether the header needs refreshing.
	 */
	protected User mUser;

	public GooglePlusFragment() {
		super(false);
	}

	public GooglePlusFragment(boolean showAsDetailFragment) {
		super(showAsDetailFragment);
	}

	@Override
	public PhotoSource getPhotosource() {
		return PhotoSource.GooglePlus;
	}

	@Override
	public void setViews() {
		super.setViews();

		L.d("isAuthenticated(): %s", isAuthenticated());

		// The signed-out layout has only login and users sections; the signed-in layout shows the
		// user header and then home feed, albums and users in that order.
		if (!isAuthenticated()) {
			setHeader1Visibility(false);
			addView(getLoginView());
			addView(getUsersView());
		} else {
			setHeader1Visibility(true);
			setUserDetails();
			addView(getHomeFeedView());
			addView(getAlbumView());
			addView(getUsersView());
		}
	}

	/**
	 * Builds the section holding the home feed stream.
	 */
	public View getHomeFeedView() {
		// Null title with headers 2 and 3 hidden gives an untitled section holding one row.
		View vwParent = getBaseView(null);
		vwParent.findViewById(R.id.header_3).setVisibility(View.GONE);
		vwParent.findViewById(R.id.header_2).setVisibility(View.GONE);

		mHomeFeedStreams = new ArrayList<StreamWrapper>();

		// add the get photos from home feed option
		Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), GooglePlusHomeFeedPhotostream.getJson());
		// The home feed is a single stream built from its fixed JSON rather than read from stored
		// streams.
		mHomeFeedStreams.add(getStreamWrapper(photostream, false, false));

		// set up add / remove streams
		ListView lvHomeFeed = (ListView) vwParent.findViewById(R.id.photo_stream_list);
		// Built with the three-argument constructor, so no remove listener is attached to this
		// list.
		mHomeFeedAdapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, mHomeFeedStreams);
		lvHomeFeed.setAdapter(mHomeFeedAdapter);

		return vwParent;
	}

	public View getAlbumView() {
		View vwParent = getBaseView(getString(R.string.albums));
		vwParent.findViewById(R.id.header_3).setVisibility(View.GONE);

		final ImageButton carot = (ImageButton) vwParent.findViewById(R.id.add_btn);
		carot.setImageResource(R.drawable.ic_menu_light_context);
		carot.setVisibility(View.VISIBLE);

		// configure listview
		lvAlbums = (ListView) vwParent.findViewById(R.id.photo_stream_list);

		mAlbumsPhotosStreams = new ArrayList<StreamWrapper>();
		// Stored album streams are shown at once, so the list has content while the server request
		// runs.
		List<Photostream> streams = getStreams("GooglePlusAlbumPhotostream");

		if (streams != null) {
			for (Photostream stream : streams) {
				StreamWrapper streamWrapper = getStreamWrapper(stream, false, false);
				mAlbumsPhotosStreams.add(streamWrapper);
			}
		}

		mAlbumsPhotosAdapter = getAlbumsAdapter(mAlbumsPhotosStreams, lvAlbums);
		lvAlbums.setAdapter(mAlbumsPhotosAdapter);
		Util.setListViewHeightBasedOnChildren(lvAlbums);

		final GooglePlusPhotos gplus = PhotoAPIManager.getInstance(getApp()).getGooglePlus();
		final GooglePlusPhotostream photostream = new GooglePlusPhotostream(getActivity(), gplus);
		// Reconciliation example: the stored list holds A and B, and the server returns B and C. B
		// matches and is taken out of the old list. C is new and becomes an inactive stream. A is
		// left over, so it is removed from every playlist and from the inactive streams. The new
		// list is then B, C. Matching relies on StreamWrapper equality through contains and
		// remove.
		photostream.getAlbumStreams(getApp(), new Photostream.PhotostreamsListener() {
			@Override
			public void onComplete(final List<Photostream> streams) {
				// reconcile on the main thread, where the albums list is read and changed
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
				if (streams != null) {
					try {
						// sort
						sortPhotostreamList(streams);

						List<StreamWrapper> updatedWrappers = new ArrayList<StreamWrapper>();
						for (Photostream p : streams) {
							// A blank album gets no wrapper, so a stored wrapper for it stays in
							// the old list and is treated as gone below.
							if ((p instanceof GooglePlusAlbumPhotostream) && ((GooglePlusAlbumPhotostream) p).isAlbumBlank()) {
								continue;
							}

							StreamWrapper newWrapper = getStreamWrapper(p, false, false);
							updatedWrappers.add(newWrapper);

							if (mAlbumsPhotosStreams.contains(newWrapper)) {
								mAlbumsPhotosStreams.remove(newWrapper);
							} else {
								// is new stream, add to inactive
								mPlaylistManager.addInactiveStream(newWrapper.stream);
							}
						}

						// drop the streams of albums that are gone
						for (StreamWrapper wrapper : mAlbumsPhotosStreams) {
							// Anything still in the old list was not returned by the server, so it
							// is removed from all playlists as well as from the inactive set.
							mPlaylistManager.removeStreamFromAllPlaylist(wrapper.stream);
							mPlaylistManager.removeInactiveStream(wrapper.stream);
						}

						// use the updated wrapper list
						mAlbumsPhotosStreams = updatedWrappers;

						// update the list on the main thread
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								mAlbumsPhotosAdapter.setItems(mAlbumsPhotosStreams);
								Util.setListViewHeightBasedOnChildren(lvAlbums);
							}
						});
					} catch (Exception ex) {
						// On failure the adapter is not updated, but playlist manager calls made
						// before the exception stay in effect.
						ExceptionLogger.log(ex);
					}
				}
				}
				});
			}
		});

		carot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads mAlbumsPhotosStreams at click time, after any reconciliation has replaced
				// it.
				showAlbumViewMenu(getActivity(), carot, mAlbumsPhotosStreams, getString(R.string.google_plus_albums));
			}
		});

		return vwParent;
	}

	/**
	 * The three adapter builders differ only in which list and adapter their remove listener
	 * edits; a null list yields a null adapter.
	 */
	public PhotostreamAdapter getPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
		return (streams != null) ? (new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams, new RemoveStreamListener() {
			@Override
			public void onRemove(StreamWrapper wrapper) {
				// The contains check turns a remove of a wrapper that is no longer listed into a
				// no-op.
				if (mPhotosStreams.contains(wrapper)) {
					mPhotosStreams.remove(wrapper);
					if (mPhotosAdapter != null) {
						mPhotosAdapter.setItems(mPhotosStreams);
						Util.setListViewHeightBasedOnChildren(lvStreams);
					}
				}
			}
		}, null)) : null;
	}

	public PhotostreamAdapter getUserPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
		return (streams != null) ? (new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams, new RemoveStreamListener() {
			@Override
			public void onRemove(StreamWrapper wrapper) {
				if (mUserPhotosStreams.contains(wrapper)) {
					mUserPhotosStreams.remove(wrapper);
					if (mUserPhotosAdapter != null) {
						mUserPhotosAdapter.setItems(mUserPhotosStreams);
						Util.setListViewHeightBasedOnChildren(lvStreams);
					}
				}
			}
		}, null)) : null;
	}

	public PhotostreamAdapter getAlbumsAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
		// Unlike the other builders, this adapter gets a true flag and a ShowAllListener that
		// re-measures the list when all rows are revealed.
		return (streams != null) ? (new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams, new RemoveStreamListener() {
			@Override
			public void onRemove(StreamWrapper wrapper) {
				if (mAlbumsPhotosStreams.contains(wrapper)) {
					mAlbumsPhotosStreams.remove(wrapper);
					if (mAlbumsPhotosAdapter != null) {
						mAlbumsPhotosAdapter.setItems(mAlbumsPhotosStreams);
						Util.setListViewHeightBasedOnChildren(lvStreams);
					}
				}
			}
		}, null, true, new ShowAllListener() {
			@Override
			public void onShowAll() {
				Util.setListViewHeightBasedOnChildren(lvStreams);
			}
		})) : null;
	}

	/**
	 * Set the view for this fragment if the user is not authenticated.
	 */
	public View getLoginView() {

		// our activity should not be popped from the backstack when auth
		// completes
		mPopFragment = false;

		// inflate the login view
		View vwParent = getInflater().inflate(R.layout.fragment_photo_source_login, null);

		// configure login button
		FrameLayout login = (FrameLayout) vwParent.findViewById(R.id.login);

		// configure text
		TextView txtLogin = (TextView) vwParent.findViewById(R.id.title);

		// config appearance
		login.setBackgroundResource(R.drawable.bg_btn_sign_in_google_plus);
		Resources res = getResources();
		// Joins the two strings with a single space to form the button caption.
		txtLogin.setText(res.getString(R.string.sign_in_to) + " " + res.getString(R.string.google_plus));

		// on click login
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.d();

				GooglePlusPhotos gplus = PhotoAPIManager.getInstance(getApp()).getGooglePlus();

				// The account permission is requested first; the login dialog opens only when the
				// permission check passes at click time.
				if (!getDfActivity().checkAccountPermission()) {
					getDfActivity().requestAccountPermission();
				} else {
					// PhotosourceAuthListener wraps this fragment and receives the sign-in
					// outcome.
					gplus.createLoginDialog(getDfActivity(), GooglePlusFragment.this,
							new PhotosourceAuthListener(GooglePlusFragment.this)).show();
				}
			}
		});

		return vwParent;
	}

	/**
	 * Only show the installed photo streams and an add button
	 */
	public View getPhotosView() {
		// Builds a section with a fixed Featured entry followed by stored search streams and an
		// add button that asks for a search term.
		View vwParent = getBaseView(getString(R.string.photos));
		vwParent.findViewById(R.id.header_3).setVisibility(View.GONE);

		ImageButton btn = (ImageButton) vwParent.findViewById(R.id.add_btn);
		btn.setVisibility(View.VISIBLE);

		// configure listview
		final ListView lvStreams = (ListView) vwParent.findViewById(R.id.photo_stream_list);

		mPhotosStreams = new ArrayList<StreamWrapper>();

		// add the featured option
		Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), GooglePlusFeaturedPhotos.getJson());
		// Featured always sits at index 0 of this list.
		mPhotosStreams.add(getStreamWrapper(photostream, false, false));

		List<Photostream> streams = getStreams("GooglePlusSearchPhotos");
		if (streams != null) {
			for (Photostream stream : streams) {
				// A stored Featured stream is skipped because the fixed one was already added
				// above.
				if ("GooglePlusFeaturedPhotos".equals(stream.getId())) {
					continue;
				}
				mPhotosStreams.add(getStreamWrapper(stream, false, true));
			}
		}

		mPhotosAdapter = getPhotosAdapter(mPhotosStreams, lvStreams);
		lvStreams.setAdapter(mPhotosAdapter);
		Util.setListViewHeightBasedOnChildren(lvStreams);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTermSearchDialog(getString(R.string.search_photos), getString(R.string.enter_search_term),
						getString(R.string.tag_positive_btn), new InputDialogFragment.OnOKClickListener() {
							@Override
							public void OnClick(DialogFragment dialog, String value) {
								// The current-dialog reference is cleared before the stream is
								// built, whether or not creation succeeds.
								mCurrDialog = null;
								try {
									Photostream s = PhotostreamFactory.createPhotostream(getApp(),
											GooglePlusSearchPhotos.getJson(value));
									addActivateStream(s);
									// The extra argument 1 is passed while Featured occupies index
									// 0.
									mPhotosStreams = addAndSort(mPhotosStreams, getStreamWrapper(s, false, true), 1);
									mPhotosAdapter.setItems(mPhotosStreams);
									Util.setListViewHeightBasedOnChildren(lvStreams);
									// The dialog is dismissed only on success; if stream creation
									// throws, it stays open after logging.
									dialog.dismiss();
								} catch (Exception e) {
									ExceptionLogger.log(e);
									e.printStackTrace();
								}
							}
						});
			}
		});

		return vwParent;
	}

	public View getUsersView() {
		View vwParent = getBaseView(getString(R.string.users));
		vwParent.findViewById(R.id.header_3).setVisibility(View.GONE);

		ImageButton btn = (ImageButton) vwParent.findViewById(R.id.add_btn);
		btn.setVisibility(View.VISIBLE);

		// configure listview
		final ListView lvUsers = (ListView) vwParent.findViewById(R.id.photo_stream_list);

		mUserPhotosStreams = new ArrayList<StreamWrapper>();
		// Only stored user streams populate this list; new ones arrive through AddUserHandler.
		List<Photostream> streams = getStreams("GooglePlusUserPhotos");
		if (streams != null) {
			for (Photostream stream : streams) {
				mUserPhotosStreams.add(getStreamWrapper(stream, false, true));
			}
		}

		mUserPhotosAdapter = getUserPhotosAdapter(mUserPhotosStreams, lvUsers);
		lvUsers.setAdapter(mUserPhotosAdapter);
		Util.setListViewHeightBasedOnChildren(lvUsers);

		// One handler is shared by every dialog opened from this button and holds the list view
		// weakly.
		final AddUserHandler addUserHandler = new AddUserHandler(this, lvUsers);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void onClick(View v) {
				// "username" is passed as a literal to the dialog along with this photo source.
				new AddUserDialogFragment(getApp(), getPhotosource(), "username", addUserHandler).show(getFragmentManager());
			}
		});

		return vwParent;
	}

	@Override
	public void updateActionBar() {
		getDfActivity().updateActionBar(R.string.google_plus, null, R.drawable.ic_social_google_plus);
	}

	/**
	 * Holds the fragment and list view through weak references, so a pending user lookup does not
	 * keep them alive. If either has been collected, the result is silently dropped.
	 */
	protected static class AddUserHandler implements UserListener {
		WeakReference<GooglePlusFragment> mParent;
		WeakReference<ListView> mListView;

		public AddUserHandler(GooglePlusFragment parent, ListView lvListView) {
			mParent = new WeakReference<GooglePlusFragment>(parent);
			mListView = new WeakReference<ListView>(lvListView);
		}

		@Override
		public void onFailure(int status, String reason, Exception ex) {
			// A failed lookup is only logged, and the list is left unchanged.
			ExceptionLogger.log(ex);
		}

		@Override
		public void onSuccess(User user) {
			final GooglePlusFragment parent = mParent.get();
			final ListView lvStreams = mListView.get();

			if ((parent != null) && (lvStreams != null)) {

				try {
					final Photostream photostream = PhotostreamFactory.createPhotostream(parent.getApp(),
							GooglePlusUserPhotos.getJson(user.id, user.username, user.profilePicUrl));

					// add the photo stream
					parent.addActivateStream(photostream);

					// The list is rebuilt with the new user stream sorted in, and the field is
					// replaced before the UI update reads it.
					parent.mUserPhotosStreams = parent.addAndSort(parent.mUserPhotosStreams, parent.getStreamWrapper(photostream, false, true));

					// The adapter change is posted to the UI thread, because adapters and list
					// views must be touched there.
					parent.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parent.mUserPhotosAdapter.setItems(parent.mUserPhotosStreams);
							Util.setListViewHeightBasedOnChildren(lvStreams);
						}
					});
				} catch (Exception ex) {
					ExceptionLogger.log(ex);
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called when authentication has returned. Adds the default streams for
	 * this source if that option was chosen.
	 */
	@Override
	public void authCompleted() {
		// Default streams are added only when the add-default-streams preference is set.
		if (DayFramePrefsUtil.getAddDefaultStreamsPref(getActivity().getApplicationContext())) {
			DefaultStreamsManager m = new DefaultStreamsManager();
			List<Photostream> streams = m.getAuthStreams(getApp(), PhotoSource.GooglePlus);

			// work from bottom up so they end up at the top
			for (int i = streams.size() - 1; i >= 0; i--) {
				Photostream s = streams.get(i);
				activateStreamAndLoad(s, 0);
			}
		}

		// Both adapters are null-checked because each exists only if its section was built.
		if (mHomeFeedAdapter != null) {
			mHomeFeedAdapter.notifyDataSetChanged();
		}

		if (mPhotosAdapter != null)
			mPhotosAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean isAuthenticated() {
		return Photostream.isAuthenticated(getPhotosource(), getApp());
	}

	@Override
	public void logout() {

		// clear the token in a separate thread
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					GooglePlusPhotos gplus = PhotoAPIManager.getInstance(getApp()).getGooglePlus();
					GoogleAuthUtil.clearToken(getDfActivity(), gplus.getAccount().accessToken);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		};

		t.start();

		// Local sign-out proceeds at once without waiting for the token-clearing thread.
		GooglePlusPhotostream.logOut(getApp());

		if (mHomeFeedStreams != null)
			removeStreams(mHomeFeedStreams);
		if (mAlbumsPhotosStreams != null)
			removeStreams(mAlbumsPhotosStreams);

		Playlist playlistToRemove = null;
		List<Playlist> playlists = mPlaylistManager.getPlaylists();
		for (Playlist p : playlists) {
			// The playlist is found by a case-insensitive name match against the Google+ albums
			// title, and only the first match is removed.
			if (p.getName().equalsIgnoreCase(getString(R.string.google_plus_albums))) {
				playlistToRemove = p;
				break;
			}
		}

		if (playlistToRemove != null) {
			mPlaylistManager.remove(playlistToRemove);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (isAuthenticated()) {
			final GooglePlusPhotos gplus = PhotoAPIManager.getInstance(getApp()).getGooglePlus();
			// When signed in, user details are fetched again; failures are logged locally and to
			// Crashlytics.
			gplus.processUserDetail(new AuthorizeListener() {
				@Override
				public void onFailure(int status, String reason, Exception ex) {
					L.e("Unable to process user details errorCode: %d", status);
					Crashlytics.log("GooglePlusFragment-onActivityCreated-ErrorMsg: Unable to process user details");
					Crashlytics.logException(ex);
				}

				@Override
				public void onSuccess(boolean success) {
					// The header is refreshed here only if a user was already displayed.
					if ((mUser != null) && (mUser.fullName != gplus.getUser().name))
						setUserDetails();
				}
			}, null);
		}
	}

	public void setUserDetails() {
		// Nothing happens until the parent view exists.
		if (getParentView() != null) {
			User user = GooglePlusPhotostream.getUser(getApp());
			TextView txtLogin = (TextView) getParentView().findViewById(R.id.primaryId);
			TextView txtName = (TextView) getParentView().findViewById(R.id.secondaryId);

			txtLogin.setText(user.fullName);

			// the secondary id is not shown
			txtName.setVisibility(View.GONE);

			// profile picture
			if (user.profilePicUrl != null && user.profilePicUrl.length() > 0) {
				NetworkImageView imgAvatar = (NetworkImageView) getParentView().findViewById(R.id.avatar);
				imgAvatar.setVisibility(View.VISIBLE);
				imgAvatar.setImageUrl(user.profilePicUrl, getApp().getImageLoader());
			}

			// mUser keeps the first user shown and is not overwritten on later calls.
			if (mUser == null)
				mUser = user;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d("Request code: %d", requestCode);

		// Only the auth request code with RESULT_OK is handled; the token and account name come
		// from the result extras.
		if (requestCode == GooglePlusPhotos.ACTIVITYS_AUTH_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// hand the chosen account and its token to the Google+ API
				Bundle b = data.getExtras();
				String accessToken = b.getString(AccountManager.KEY_AUTHTOKEN);
				String account = b.getString(AccountManager.KEY_ACCOUNT_NAME);

				PhotoAPIManager.getInstance(getApp()).getGooglePlus().handleActivityResult(getDfActivity(), accessToken,
						account, new PhotosourceAuthListener(GooglePlusFragment.this));
			}
		}

		// The base class always sees the result, whether or not it was handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		L.d();
		super.onResume();
	}
}
