/*
 * An Android fragment that manages the Instagram photo-source screen: setViews shows a sign-in
 * button when there is no session, and otherwise the user's profile header and the default
 * signed-in streams. Tag-search and user-photo streams are kept in lists of StreamWrapper, each
 * shown through a PhotostreamAdapter whose remove listener edits that same list and resizes its
 * ListView. New tags come from a text input dialog, and new users come from AddUserDialogFragment,
 * which is fed the follow feed when signed in. Picked users return through AddUserHandler.
 * authCompleted activates the default streams, and logout removes them again.
 */
package dorrarix.dayframe.fragments.photosources;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPopular;
import dorrarix.dayframe.model.photostreams.instagram.InstagramSearch;
import dorrarix.dayframe.model.photostreams.instagram.InstagramUserPhotos;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.instagram.callback.UsersListener;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.model.User;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Default signed-in streams, tag streams and user-photo streams are each held in a list field that
 * is rebuilt whenever its view is built; the matching adapter field shows that list.
 */
public class InstagramFragment extends PhotosourceBaseFragment {

	protected User mUser;
	protected InstagramPhotos mInstagram;
	protected PhotostreamAdapter mUserAuthAdapter;
	protected PhotostreamAdapter mTagsAdapter;
	protected PhotostreamAdapter mUserPhotosAdapter;
	protected List<StreamWrapper> mUserPhotosStreams;
	protected List<StreamWrapper> mTagsStreams;
	protected List<StreamWrapper> mUsersStreams;

	public InstagramFragment() {
		super(false);
	}

	public InstagramFragment(boolean showAsDetailFragment) {
		super(showAsDetailFragment);
	}
	@Override
	public void authCompleted() {
		// The preference decides whether signing in should also turn on the default streams.
		boolean isAddDefaultStreams = DayFramePrefsUtil.getAddDefaultStreamsPref(getActivity().getApplicationContext());
		// mUsersStreams is only filled by getUsersStreamsView, so before that view exists nothing
		// is activated. Each stream gets its list position as index; three defaults get 0, 1 and
		// 2.
		if (mUsersStreams != null && isAddDefaultStreams) {
			int idx = 0;
			for (StreamWrapper w : mUsersStreams) {
				activateStreamAndLoad(w.stream, idx++);
			}
		}

		// Redraws the default-stream rows after they have been activated.
		if(mUserAuthAdapter != null) {
			mUserAuthAdapter.notifyDataSetChanged();
		}
	}

	public View getLoginView() {
		View v = getInflater().inflate(R.layout.fragment_photo_source_login, null);
		FrameLayout loginBtn = (FrameLayout) v.findViewById(R.id.login);
		TextView title = (TextView) v.findViewById(R.id.title);

		loginBtn.setBackgroundResource(R.drawable.bg_btn_sign_in_instagram);
		title.setText(getResources().getString(R.string.sign_in_to) + " " + getResources().getString(R.string.instagram));

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PhotoAPIManager apiManager = PhotoAPIManager.getInstance(getApp());
				// mInstagram is only assigned here, on click; the other methods fetch the
				// Instagram client from PhotoAPIManager each time.
				mInstagram = apiManager.getInstagram();
				LoginFragment lf = mInstagram.createLoginFragment(getActivity(), new PhotosourceAuthListener(InstagramFragment.this));
				lf.setLifeCycleListener(getLifecycleListener());
				// The login fragment is pushed with a back-stack entry and reports back through
				// the auth listener, which holds this fragment.
				getDfActivity().setFragmentWithBackStack(lf, false);
			}
		});

		return v;
	}

	@Override
	public PhotoSource getPhotosource() {
		return PhotoSource.Instagram;
	}

	/**
	 * Returns null when items is null, and the caller then sets a null adapter.
	 */
	public PhotostreamAdapter getTagsAdapter(List<StreamWrapper> items, final ListView lvStreams) {
		PhotostreamAdapter ad = null;

		if(items != null) {
			ad = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, items, new RemoveStreamListener() {
					@Override
					public void onRemove(StreamWrapper wrapper) {
						// The listener edits the mTagsStreams field rather than the items
						// argument. A wrapper that is not in that list is ignored.
						if(mTagsStreams.contains(wrapper)) {
							mTagsStreams.remove(wrapper);
							if(mTagsAdapter != null) {
								// setItems hands the adapter the shortened list, and the list view
								// is resized after the change.
								mTagsAdapter.setItems(mTagsStreams);
								Util.setListViewHeightBasedOnChildren(lvStreams);
							}
						}
					}
				}, null);
		}

		return ad;
	}

	public View getTagsView() {
		View v = getBaseView(getString(R.string.tags));
		v.findViewById(R.id.header_3).setVisibility(View.GONE);

		ImageButton addBtn = (ImageButton) v.findViewById(R.id.add_btn);
		addBtn.setVisibility(View.VISIBLE);

		final ListView lvStreams = (ListView) v.findViewById(R.id.photo_stream_list);
		mTagsStreams = new ArrayList<StreamWrapper>();

		// Saved tag-search streams are looked up by this type name; a null result leaves the list
		// empty.
		List<Photostream> streams = getStreams("InstagramSearch");
		if(streams != null) {
			for(Photostream p : streams) {
				mTagsStreams.add(getStreamWrapper(p, false, true));
			}
		}

		mTagsAdapter = getTagsAdapter(mTagsStreams, lvStreams);
		lvStreams.setAdapter(mTagsAdapter);
		Util.setListViewHeightBasedOnChildren(lvStreams);

		addBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputDialogFragment.OnOKClickListener lr = new InputDialogFragment.OnOKClickListener() {
							@Override
							public void OnClick(DialogFragment pDialog, String pInput) {
								// The dialog reference is cleared before the stream is built, even
								// if building then fails.
								mCurrDialog = null;
								try {
									Photostream stream = PhotostreamFactory.createPhotostream (getApp(), InstagramSearch.getJson(pInput));
									// The new stream is activated first. addAndSort returns the
									// list that then replaces mTagsStreams, so the adapter is
									// given that returned list and not the old one.
									addActivateStream(stream);
									mTagsStreams = addAndSort(mTagsStreams, getStreamWrapper(stream, false, true));
									mTagsAdapter.setItems(mTagsStreams);
									Util.setListViewHeightBasedOnChildren(lvStreams);
									// The dialog is only dismissed on success; on an exception it
									// stays open and the error is logged.
									pDialog.dismiss();

								} catch (Exception e) {
									ExceptionLogger.log(e);
									e.printStackTrace();
								}
							}
					};

					InputDialogFragment dlg = new InputDialogFragment(getString(R.string.tag_title), getString(R.string.tag_hint), getString(R.string.tag_positive_btn), lr, true);
					dlg.show(getFragmentManager());
				}
			});

		return v;
	}

	/**
	 * Same shape as getTagsAdapter, except that removal edits mUserPhotosStreams.
	 */
	public PhotostreamAdapter getUserPhotosAdapter(List<StreamWrapper> items, final ListView lvStreams) {
			PhotostreamAdapter ad = null;

		if(items != null) {
			ad = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, items, new RemoveStreamListener() {
					@Override
					public void onRemove(StreamWrapper wrapper) {
						if(mUserPhotosStreams.contains(wrapper)) {
							mUserPhotosStreams.remove(wrapper);
							if(mUserPhotosAdapter != null) {
								mUserPhotosAdapter.setItems(mUserPhotosStreams);
								Util.setListViewHeightBasedOnChildren(lvStreams);
							}
						}
					}
				}, null);
		}

		return ad;
	}

	public View getUsersStreamsView() {

		// No title is passed, and headers 2 and 3 are hidden, so only the stream list is shown.
		View v = getBaseView(null);
		v.findViewById(R.id.header_3).setVisibility(View.GONE);
		v.findViewById(R.id.header_2).setVisibility(View.GONE);
		mUsersStreams = new ArrayList<StreamWrapper>();

		// Unlike getStreams, this result is iterated without a null check.
		List<Photostream> streams = getDefaultAuthStreams(PhotoSource.Instagram);
		for (Photostream st : streams) {
			mUsersStreams.add(getStreamWrapper(st, false, false));
		}

		ListView lv = (ListView) v.findViewById(R.id.photo_stream_list);
		// Built with no remove listener, unlike the tag and user-photo adapters.
		mUserAuthAdapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, mUsersStreams);
		lv.setAdapter(mUserAuthAdapter);

		Util.setListViewHeightBasedOnChildren(lv);

		return v;
	}

	public View getUsersView() {

		View v = getBaseView(getString(R.string.users));
		v.findViewById(R.id.header_3).setVisibility(View.GONE);

		ImageButton addBtn = (ImageButton) v.findViewById(R.id.add_btn);
		addBtn.setVisibility(View.VISIBLE);

		final ListView lvStreams = (ListView) v.findViewById(R.id.photo_stream_list);
		mUserPhotosStreams = new ArrayList<StreamWrapper>();

		List<Photostream> streams = getStreams("InstagramUserPhotos");
		if(streams != null) {
			for(Photostream p : streams) {
				mUserPhotosStreams.add(getStreamWrapper(p, false, true));
			}
		}

		mUserPhotosAdapter = getUserPhotosAdapter(mUserPhotosStreams, lvStreams);
		lvStreams.setAdapter(mUserPhotosAdapter);

		// The handler keeps only weak references to this fragment and the list view.
		final UserListener userListener = new AddUserHandler(this, lvStreams);

		addBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setCustomUserView(getActivity(), getApp(), getPhotosource(), userListener);
				}
			});

		Util.setListViewHeightBasedOnChildren(lvStreams);

		return v;
	}

	@Override
	public boolean isAuthenticated() {
		return Photostream.isAuthenticated(getPhotosource(), getApp());
	}

	@Override
	public void logout() {
		InstagramPhotostream.logOut(getApp());
		try {
			// The popular stream is rebuilt from its JSON so it can be removed from every
			// playlist. A failure here is logged and does not stop the default streams from being
			// removed below.
			mPlaylistManager.removeStreamFromAllPlaylist(PhotostreamFactory.createPhotostream(getApp(), InstagramPopular.getJson()));
		} catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}

		if(mUsersStreams != null) removeStreams(mUsersStreams);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// User details are only fetched when a session exists.
		if(isAuthenticated()) {
			final InstagramPhotos instagram = PhotoAPIManager.getInstance(getApp()).getInstagram();
			instagram.processUserDetail(getActivity(), new AuthorizeListener() {
				@Override
				public void onFailure(int pErrCode, String pErrMsg, Exception pException) {

				}

				@Override
				public void onSuccess(boolean pSuccess) {
					// setUserDetails runs only when mUser was already set by an earlier
					// setUserDetails call. On failure the header is left as it is.
					if((mUser != null) && (mUser.username != instagram.getUser().username)) {
						setUserDetails();
					}
				}
			}, null);
		}
	}

	public void setCustomUserView(Context pContext, PhotoApp pApp, PhotoSource pPhotoSource, UserListener pUserListener) {

		// With no session, the dialog gets no user list and the user must type a username.
		if(!isAuthenticated()) {
			AddUserDialogFragment<InstagramFragment> dlgFrag =
				new AddUserDialogFragment<InstagramFragment>(
					getApp(),
					getPhotosource(),
					"username",
					pUserListener);
			dlgFrag.show(getFragmentManager());
		} else {
			final InstagramPhotos igramPhoto = PhotoAPIManager.getInstance(pApp).getInstagram();
			mProgressDialog.setMessage(getString(R.string.getting_users));
			// The progress dialog stays up until the follow-feed request for the signed-in user's
			// id either succeeds or fails.
			mProgressDialog.show();
			igramPhoto.getFollowFeed(getActivity(), new UsersListener() {
					@Override
					public void onFailure(int pErrCode, String pErrMsg, Exception pException) {
						mProgressDialog.dismiss();
					}

					@Override
					public void onSuccess(List<InstagramUser> pUsers) {
						// If the progress dialog is no longer showing, the result is dropped and
						// no picker appears.
						if(mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							List<User> objects = new ArrayList<User>();
							// The sort ignores case, so "bob", "Alice", "carl" becomes Alice, bob,
							// carl.
							Collections.sort(pUsers, new Comparator<InstagramUser>() {
									@Override
									public int compare(InstagramUser pLhs, InstagramUser pRhs) {
										return (pLhs.username.compareToIgnoreCase(pRhs.username));
									}
								});

							for(int i = 0; i < pUsers.size(); i++) {
								// Each InstagramUser is wrapped as a User so the generic add-user
								// dialog can list it.
								objects.add(new User(pUsers.get(i)));
							}

							AddUserDialogFragment<User> dlgFrag =
								new AddUserDialogFragment<User>(
									getApp(),
									getPhotosource(),
									"username",
									pUserListener,
									objects);
							dlgFrag.show(getFragmentManager());
						}
					}
				}, true, igramPhoto.getUser().id);
		}
	}

	public void setUserDetails() {
		if (getParentView() != null) {
			User u = InstagramPhotostream.getUser(getApp());
			TextView tvUser = (TextView) getParentView().findViewById(R.id.primaryId);
			TextView tvFullName = (TextView) getParentView().findViewById(R.id.secondaryId);
			NetworkImageView imgProfile = (NetworkImageView) getParentView().findViewById(R.id.avatar);

			tvUser.setText(u.username);
			// The avatar is only made visible and loaded when a non-empty URL exists.
			if(u.profilePicUrl != null && u.profilePicUrl.length() > 0) {
				imgProfile.setVisibility(View.VISIBLE);
				imgProfile.setImageUrl(u.profilePicUrl, getApp().getImageLoader());
			}

			// An empty or null full name hides the second line instead of showing blank text.
			if(u.fullName != null && u.fullName.length() > 0) {
				tvFullName.setText(u.fullName);
			} else {
				tvFullName.setVisibility(View.GONE);
			}

			// Only the first user seen is kept, so later calls refresh the views but leave mUser
			// unchanged. This is what onActivityCreated compares against.
			if(mUser == null) {
				mUser = u;
			}
		}
	}

	@Override
	public void setViews() {
		super.setViews();
		// The header and the content are chosen by session state. The signed-in branch fills the
		// header before adding the stream list.
		if(!isAuthenticated()) {
			setHeader1Visibility(false);
			addView(getLoginView());
		} else {
			setHeader1Visibility(true);
			setUserDetails();
			addView(getUsersStreamsView());
		}
	}

	@Override
	public void updateActionBar() {
		getDfActivity().updateActionBar(R.string.instagram, null, R.drawable.ic_social_instagram);
	}

	/**
	 * Receives the user picked in the add-user dialog. The weak references let the fragment and
	 * its list be collected while a request is still pending.
	 */
	protected static class AddUserHandler implements UserListener {
		protected WeakReference<InstagramFragment> mParent;
		protected WeakReference<ListView> mListView;

		public AddUserHandler(InstagramFragment pParent, ListView pListView) {
			mParent = new WeakReference<InstagramFragment>(pParent);
			mListView = new WeakReference<ListView>(pListView);
		}

		@Override
		public void onFailure(int pErrCode, String pErrMsg, Exception pException) {
			ExceptionLogger.log(pException);
		}

		@Override
		public void onSuccess(User pUser) {
			// If either the fragment or the list view has been collected, the picked user is
			// ignored.
			final InstagramFragment parent = mParent.get();
			final ListView lvStreams = mListView.get();
			if((parent != null) && (lvStreams != null)) {
				try {
					// A user-photos stream is built from the user's id, username and avatar URL,
					// then activated and sorted into mUserPhotosStreams.
					final Photostream stream = PhotostreamFactory.createPhotostream(parent.getApp(), InstagramUserPhotos.getJson(pUser.id, pUser.username, pUser.profilePicUrl));
					parent.addActivateStream(stream);
					parent.mUserPhotosStreams = parent.addAndSort(parent.mUserPhotosStreams, parent.getStreamWrapper(stream, false, true));
					// The adapter and list view are updated on the UI thread, since this callback
					// may arrive on another thread.
					parent.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								parent.mUserPhotosAdapter.setItems(parent.mUserPhotosStreams);
								Util.setListViewHeightBasedOnChildren(lvStreams);
							}
						});
				} catch (Exception e) {
					// Errors from building the stream are logged, and the list is left unchanged.
					ExceptionLogger.log(e);
					e.printStackTrace();
				}
			}
		}
	}
}
