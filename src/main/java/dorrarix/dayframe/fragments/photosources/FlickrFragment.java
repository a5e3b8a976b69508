/*
 * Builds the Flickr settings screen as a stack of sections, each a list of photo streams with its
 * own backing list and adapter. setViews picks the sections from the sign-in state: signed out, it
 * shows login, users and photos; signed in, it shows the account header, the account's own
 * streams, photosets, galleries, users and photos. Each add button fetches choices from the Flickr
 * API behind the shared mProgressDialog and shows a picker. Picked items become streams that are
 * activated, sorted into the section's list and pushed to its adapter. authCompleted and logout
 * act on lists that only exist after the matching section view was built, so they check for null.
 */
package dorrarix.dayframe.fragments.photosources;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.dayframe.dialogs.AddUserDialogFragment.DialogSingleItemSelectionListener;
import dorrarix.dayframe.dialogs.ChecklistBaseDialogFragment.OnPositiveButtonListener;
import dorrarix.dayframe.dialogs.ChecklistDialogFragment;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.flickr.FlickrCommonsSearch;
import dorrarix.dayframe.model.photostreams.flickr.FlickrContactsPhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrFavoritePhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrGalleryPhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrInteresting;
import dorrarix.dayframe.model.photostreams.flickr.FlickrMyPhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotosetsPhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotostream;
import dorrarix.dayframe.model.photostreams.flickr.FlickrSearch;
import dorrarix.dayframe.model.photostreams.flickr.FlickrUserPhotos;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.photos.flickr.callback.ContactListener;
import dorrarix.photos.flickr.callback.GalleryListener;
import dorrarix.photos.flickr.callback.PhotosetsListener;
import dorrarix.photos.flickr.callback.UserListener;
import dorrarix.photos.flickr.model.FlickrContact;
import dorrarix.photos.flickr.model.FlickrGallery;
import dorrarix.photos.flickr.model.FlickrPhotosets;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.model.User;
import dorrarix.photos.volley.AvatarNetworkImageView;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.ui.dialog.InputDialogFragment.OnOKClickListener;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps one list of StreamWrapper and one PhotostreamAdapter per section. Each adapter's remove
 * listener edits the matching field, not the list it was built from, so it stays in step after
 * addAndSort replaces that field.
 */
public class FlickrFragment extends PhotosourceBaseFragment{
	/**
	 * Set only by the first setUserDetails call that reaches the header, then compared in
	 * onActivityCreated; null until then.
	 */
	protected User mUser;
	/**
	 * Each list is null until its section view runs, and is rebuilt from scratch every time that
	 * view is built again.
	 */
	protected List<StreamWrapper> mUserAuthStreams;
	protected List<StreamWrapper> mPhotoStreams;
	protected List<StreamWrapper> mPhotosetStreams;
	protected List<StreamWrapper> mGalleryStreams;
	protected List<StreamWrapper> mUserStreams;
	
	/**
	 * Each adapter is replaced together with its list whenever its section view is rebuilt.
	 */
	protected PhotostreamAdapter mUserAuthAdapter;
	protected PhotostreamAdapter mPhotosAdapter;
	protected PhotostreamAdapter mPhotosetAdapter;
	protected PhotostreamAdapter mGalleryAdapter;
	protected PhotostreamAdapter mUsersAdapter;
	
	/**
	 * Passes false for showAsDetailFragment.
	 */
	public FlickrFragment() {
		super(false);
	}

	public FlickrFragment(boolean showAsDetailFragment) {
		super(showAsDetailFragment);
	}
	
	/**
	 * Runs after sign-in. When the add-default-streams preference is on and the auth section
	 * exists, each fixed account stream is activated and loaded with its list index. For example,
	 * my photos gets 0, contacts 1 and favorites 2. If the contacts stream failed to build,
	 * favorites gets 1 instead. The adapter is then told to redraw in every case.
	 */
	@Override
	public void authCompleted() {
		boolean addDefaultStreams = DayFramePrefsUtil.getAddDefaultStreamsPref(getActivity().getApplicationContext());
		if(mUserAuthStreams != null && addDefaultStreams){
			int i=0;
			for (StreamWrapper strm : mUserAuthStreams) {
				activateStreamAndLoad(strm.stream, i);
				i++;
			}
		}
		if(mUserAuthAdapter != null)
			mUserAuthAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the untitled account section (null title) with headers 2 and 3 hidden. Its rows are a
	 * fixed set of the user's own, contacts' and favorite photos, all wrapped with false, false,
	 * whereas saved and picked streams elsewhere use false, true.
	 */
	public View getAuthView() {
		View rView = getBaseView(null);
		rView.findViewById(R.id.header_3).setVisibility(View.GONE);
		rView.findViewById(R.id.header_2).setVisibility(View.GONE);

		final ListView lvStreams = (ListView) rView.findViewById(R.id.photo_stream_list);
		
		mUserAuthStreams = new ArrayList<StreamWrapper>();
		// The first two getJson calls can throw JSONException and each is caught on its own. A
		// failure drops only that row, and the remaining rows still get built.
		try {
			mUserAuthStreams.add(getStreamWrapper(PhotostreamFactory.createPhotostream(getApp(), FlickrMyPhotos.getJson()), false, false));
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		
		try {
			mUserAuthStreams.add(getStreamWrapper(PhotostreamFactory.createPhotostream(getApp(), FlickrContactsPhotos.getJson()), false, false));
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		
		mUserAuthStreams.add(getStreamWrapper(PhotostreamFactory.createPhotostream(getApp(), FlickrFavoritePhotos.getJson()), false, false));

		mUserAuthAdapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, mUserAuthStreams);

		lvStreams.setAdapter(mUserAuthAdapter);
		// The list height is recomputed from its rows here and after every change to a section's
		// items, so the shown height follows the row count.
		Util.setListViewHeightBasedOnChildren(lvStreams);

		return rView;
	}
	
	/**
	 * Returns null when the list is null; otherwise builds an adapter whose remove callback edits
	 * mGalleryStreams. The trailing null is passed through unchanged.
	 */
	public PhotostreamAdapter getGalleryAdapter(List<StreamWrapper> streamWrappers, final ListView lvStreams){
		List<StreamWrapper> items = streamWrappers;
		PhotostreamAdapter adapter = null;
		if(items != null)
			adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, items, new RemoveStreamListener(){
				@Override
				public void onRemove(StreamWrapper streamWrapper) {
					// A wrapper that is not in the list leaves both the list and the adapter
					// untouched. After a removal, the adapter is only refreshed once
					// mGalleryAdapter has been assigned.
					if(mGalleryStreams.contains(streamWrapper)){
						mGalleryStreams.remove(streamWrapper);
						if(mGalleryAdapter != null){
							mGalleryAdapter.setItems(mGalleryStreams);
							Util.setListViewHeightBasedOnChildren(lvStreams);
						}
					}
				}
				
			}, null);
		return adapter;
	}
	
	/**
	 * Builds the galleries section from the saved streams of type FlickrGalleryPhotos, each
	 * wrapped with false, true. The add button asks the API for the account's gallery list,
	 * passing 0 and 0, with the progress dialog showing.
	 */
	public View getGalleryView() {
		View rView = getBaseView(getString(R.string.galleries));
		rView.findViewById(R.id.header_3).setVisibility(View.GONE);
		ImageButton imageButton = (ImageButton) rView.findViewById(R.id.add_btn);
		imageButton.setVisibility(View.VISIBLE);
		
		final ListView lvStreams = (ListView) rView.findViewById(R.id.photo_stream_list);
		
		mGalleryStreams = new ArrayList<StreamWrapper>();
		List<Photostream> streams = getStreams("FlickrGalleryPhotos");
		if(streams != null){
			for (Photostream photoStream : streams) {
				mGalleryStreams.add(getStreamWrapper(photoStream, false, true));
			}
		}
		

		mGalleryAdapter = getGalleryAdapter(mGalleryStreams, lvStreams);
		lvStreams.setAdapter(mGalleryAdapter);
		Util.setListViewHeightBasedOnChildren(lvStreams);

		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog.setMessage(getString(R.string.getting_galleries));
				mProgressDialog.show();
				PhotoAPIManager.getInstance(getApp()).getFlickr().getGalleryList(getActivity(), 0, 0, new GalleryListener() {
					@Override
					public void onFailure(int arg0, String arg1, Exception e) {
						dismissDialogOnUI(mProgressDialog);
						ExceptionLogger.log(e);
					}

					@Override
					public void onSuccess(List<FlickrGallery> gallerys) {
						// If the progress dialog is no longer showing when the list arrives, the
						// result is dropped and no picker opens. Otherwise the picker is shown
						// first and the dialog is dismissed after it.
						if(mProgressDialog.isShowing()){
							showGalleryAlert(gallerys, lvStreams);
							dismissDialogOnUI(mProgressDialog);
						}
					}
				});
			}
		});

		return rView;
	}
	
	/**
	 * Inflates the sign-in card. A tap creates the API's login fragment with an auth listener
	 * bound to this fragment, attaches this fragment's lifecycle listener and pushes it onto the
	 * back stack with false.
	 */
	public View getLoginView(){
		View view = getInflater().inflate(R.layout.fragment_photo_source_login, null);
		FrameLayout btnLayout = ((FrameLayout) view.findViewById(R.id.login));
		TextView title = ((TextView) view.findViewById(R.id.title));
		
		btnLayout.setBackgroundResource(R.drawable.bg_btn_sign_in_flickr);
		// The title is the sign_in_to string, a space and the flickr string.
		title.setText(getResources().getString(R.string.sign_in_to) + " " + getResources().getString(R.string.flickr));
		
		btnLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				FlickrPhotos api = PhotoAPIManager.getInstance(getApp()).getFlickr();
				LoginFragment loginFragment = api.createLoginFragment(getActivity(), new PhotosourceAuthListener(FlickrFragment.this));
				loginFragment.setLifeCycleListener(getLifecycleListener());
				getDfActivity().setFragmentWithBackStack(loginFragment, false);
			}
		});
		return view;
	}
	
	/**
	 * Same shape as getGalleryAdapter, but the remove callback edits mPhotoStreams and
	 * mPhotosAdapter.
	 */
	public PhotostreamAdapter getPhotosAdapter(List<StreamWrapper> streamWrappers, final ListView lvStreams){
		List<StreamWrapper> items = streamWrappers;
		PhotostreamAdapter adapter = null;
		if(items != null)
			adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, items, new RemoveStreamListener(){
				@Override
				public void onRemove(StreamWrapper streamWrapper) {
					if(mPhotoStreams.contains(streamWrapper)){
						mPhotoStreams.remove(streamWrapper);
						if(mPhotosAdapter != null){
							mPhotosAdapter.setItems(mPhotoStreams);
							Util.setListViewHeightBasedOnChildren(lvStreams);
						}
					}
				}
				
			}, null);
		return adapter;
	}
	
	/**
	 * Builds the photos section. Row 0 is always the fixed Interesting stream, followed by the
	 * saved FlickrSearch and FlickrCommonsSearch streams. The add button offers a two-item choice,
	 * then asks for a search term.
	 */
	public View getPhotosView() {
		View rView = getBaseView(getString(R.string.photos));
		rView.findViewById(R.id.header_3).setVisibility(View.GONE);
		ImageButton imageButton = (ImageButton) rView.findViewById(R.id.add_btn);
		final ListView lvStreams = (ListView) rView.findViewById(R.id.photo_stream_list);

		imageButton.setVisibility(View.VISIBLE);

		mPhotoStreams = new ArrayList<StreamWrapper>();
		
		// Unlike the account streams, this getJson call sits outside any try, so it declares no
		// checked exception.
		Photostream interestingPhotosPhotostream = PhotostreamFactory.createPhotostream(getApp(), FlickrInteresting.getJson());
		mPhotoStreams.add(getStreamWrapper(interestingPhotosPhotostream, false, false));

		List<Photostream> streams = getStreams("FlickrSearch", "FlickrCommonsSearch");
		if(streams != null){
			for (Photostream photoStream : streams) {
				mPhotoStreams.add(getStreamWrapper(photoStream, false, true));
			}
		}

		mPhotosAdapter = getPhotosAdapter(mPhotoStreams, lvStreams);
		lvStreams.setAdapter(mPhotosAdapter);
		Util.setListViewHeightBasedOnChildren(lvStreams);

		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.add_photos));
				builder.setItems(new String[]{getString(R.string.photos), getString(R.string.commons_photos)}, new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, final int which) {
			        	   showTermSearchDialog(getString(R.string.search_photos), getString(R.string.enter_search_term), getString(R.string.tag_positive_btn), new OnOKClickListener(){
								@Override
								public void OnClick(DialogFragment fragment, String input) {
									// The new stream is activated before it is sorted into the
									// list. Only this call passes the extra 1 to addAndSort, and
									// this list starts with the fixed Interesting row. Any
									// exception is logged, and the term dialog is dismissed either
									// way.
									try {
										Photostream photostream;
										if(which == 0){
											photostream = PhotostreamFactory.createPhotostream(getApp(), FlickrSearch.getJson(input));
										} else {
											photostream = PhotostreamFactory.createPhotostream(getApp(), FlickrCommonsSearch.getJson(input));
										}
										addActivateStream(photostream);
										mPhotoStreams = addAndSort(mPhotoStreams, getStreamWrapper(photostream, false, true), 1);
										// Debug trace of each stream id in the list after sorting.
										for (StreamWrapper strm : mPhotoStreams) {
											L.d("strm.stream.getId(): %s", strm.stream.getId());
										}
										
										mPhotosAdapter.setItems(mPhotoStreams);
										Util.setListViewHeightBasedOnChildren(lvStreams);
									} catch (Exception e) {
										ExceptionLogger.log(e);
									}
									fragment.dismiss();
								}});
			           }

				});

				showDialog(builder);
			}
		});

		return rView;
	}
	
	/**
	 * Same shape as getGalleryAdapter, but the remove callback edits mPhotosetStreams and
	 * mPhotosetAdapter.
	 */
	public PhotostreamAdapter getPhotosetAdapter(List<StreamWrapper> streamWrappers, final ListView lvStreams){
		List<StreamWrapper> items = streamWrappers;
		PhotostreamAdapter adapter = null;
		if(items != null)
			adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, items, new RemoveStreamListener(){
				@Override
				public void onRemove(StreamWrapper streamWrapper) {
					if(mPhotosetStreams.contains(streamWrapper)){
						mPhotosetStreams.remove(streamWrapper);
						if(mPhotosetAdapter != null){
							mPhotosetAdapter.setItems(mPhotosetStreams);
							Util.setListViewHeightBasedOnChildren(lvStreams);
						}
					}
				}
				
			}, null);
		return adapter;
	}
	
	/**
	 * Builds the photosets section from the saved FlickrPhotosetsPhotos streams. The add button
	 * fetches the account's photosets behind the progress dialog and opens showPhotosetsAlert only
	 * while that dialog is still showing.
	 */
	public View getPhotosetView() {
		View rView = getBaseView(getString(R.string.photosets));
		rView.findViewById(R.id.header_3).setVisibility(View.GONE);
		ImageButton imageButton = (ImageButton) rView.findViewById(R.id.add_btn);
		imageButton.setVisibility(View.VISIBLE);
		
		final ListView lvStreams = (ListView) rView.findViewById(R.id.photo_stream_list);

		mPhotosetStreams = new ArrayList<StreamWrapper>();
		List<Photostream> streams = getStreams("FlickrPhotosetsPhotos");
		if(streams != null){
			for (Photostream photoStream : streams) {
				mPhotosetStreams.add(getStreamWrapper(photoStream, false, true));
			}
		}

		mPhotosetAdapter = getPhotosetAdapter(mPhotosetStreams, lvStreams);
		lvStreams.setAdapter(mPhotosetAdapter);
		Util.setListViewHeightBasedOnChildren(lvStreams);

		imageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mProgressDialog.setMessage(getString(R.string.getting_photosets));
				mProgressDialog.show();
				PhotoAPIManager.getInstance(getApp()).getFlickr().getPhotosetsList(getActivity(), new PhotosetsListener() {
					@Override
					public void onFailure(int arg0, String arg1, Exception e) {
						dismissDialogOnUI(mProgressDialog);
						ExceptionLogger.log(e);
					}

					@Override
					public void onSuccess(List<FlickrPhotosets> photosets) {
						L.d("got a list of photosets");
						if(mProgressDialog.isShowing()){
							showPhotosetsAlert(photosets, lvStreams);
							dismissDialogOnUI(mProgressDialog);
						}
					}
				});
			}
		});

		return rView;
	}
	
	/**
	 * Used by isAuthenticated and by the contact picker to pick Flickr-specific behavior.
	 */
	@Override
	public PhotoSource getPhotosource() {
		return PhotoSource.Flickr;
	}
	
	/**
	 * Same shape as getGalleryAdapter, but the remove callback edits mUserStreams and
	 * mUsersAdapter.
	 */
	@SuppressWarnings("unchecked")
	public PhotostreamAdapter getUsersAdapter(List<StreamWrapper> streamWrappers, final ListView lvStreams){
		List<StreamWrapper> items = streamWrappers;
		PhotostreamAdapter adapter = null;
		if(items != null)
			adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, items, new RemoveStreamListener(){
				@Override
				public void onRemove(StreamWrapper streamWrapper) {
					if(mUserStreams.contains(streamWrapper)){
						mUserStreams.remove(streamWrapper);
						if(mUsersAdapter != null){
							mUsersAdapter.setItems(mUserStreams);
							Util.setListViewHeightBasedOnChildren(lvStreams);
						}
					}
				}
			}, null);
		return adapter;
	}
	
	@SuppressWarnings("unchecked")
	public View getUsersView() {
		View rView = getBaseView(getString(R.string.users));
		rView.findViewById(R.id.header_3).setVisibility(View.GONE);
		ImageButton imageButton = (ImageButton) rView.findViewById(R.id.add_btn);
		imageButton.setVisibility(View.VISIBLE);
		
		final ListView lvStreams = (ListView) rView.findViewById(R.id.photo_stream_list);
				
		mUserStreams = new ArrayList<StreamWrapper>();
		List<Photostream> streams = getStreams("FlickrUserPhotos");
		if(streams != null){
			for (Photostream photoStream : streams) {
				mUserStreams.add(getStreamWrapper(photoStream, false, true));
			}
		}
		
		mUsersAdapter = getUsersAdapter(mUserStreams, lvStreams);
		lvStreams.setAdapter(mUsersAdapter);
		Util.setListViewHeightBasedOnChildren(lvStreams);

		// One handler per built view, shared by both add paths. It holds this fragment and the
		// list only through weak references.
		final UserListener userListener = new UserHandler(this, lvStreams);
		
		imageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final FlickrPhotos flickrApi = PhotoAPIManager.getInstance(getApp()).getFlickr();
				if(!isAuthenticated()){
					new InputDialogFragment(getString(R.string.user_title), getString(R.string.hint_enter_name), getString(R.string.tag_positive_btn), new OnOKClickListener(){
						@Override
						public void OnClick(DialogFragment fragment, String input) {
							mCurrDialog = null;
							mProgressDialog.setMessage(getString(R.string.getting_users));
							mProgressDialog.show();
							// The name is URL-encoded as UTF-8 before the lookup. If encoding
							// throws, the raw input is sent instead.
							try {
								input = URLEncoder.encode(input,"UTF-8");
							} catch (Exception e) {
								ExceptionLogger.log(e);
								e.printStackTrace();
							}
							flickrApi.getUserInfo(getActivity(), userListener, input);
							fragment.dismiss();
						}}).show(getFragmentManager());
				} else {
					mProgressDialog.setMessage(getString(R.string.getting_users));
					mProgressDialog.show();
					// Signed-in path: the contact list replaces typed input, and the progress
					// dialog is closed directly here rather than through dismissDialogOnUI.
					flickrApi.getConactList(getActivity(), new ContactListener() {
						@Override
						public void onFailure(int arg0, String arg1, Exception e) {
							mProgressDialog.dismiss();
							ExceptionLogger.log(e);
						}

						@Override
						public void onSuccess(List<FlickrContact> users) {
							if(mProgressDialog.isShowing()){
								mProgressDialog.dismiss();
								// Orders contacts by username ignoring case, so alice sorts before
								// Bob.
								Collections.sort(users, new Comparator<FlickrContact>() {
									@Override
									public int compare(FlickrContact lhs, FlickrContact rhs) {
										return lhs.username.compareToIgnoreCase(rhs.username);
									}
								});
								AddUserDialogFragment<FlickrContact> dialog = new AddUserDialogFragment<FlickrContact>(getApp(), getPhotosource(), "username", new DialogSingleItemSelectionListener<FlickrContact>(){
									@Override
									public void onClick(FlickrContact item) {
										dismissDialogOnUI(mProgressDialog);
										// The chosen contact is looked up by username and goes
										// through the same handler as typed names.
										flickrApi.getUserInfo(getActivity(), userListener, item.username);
									}
								}, users);
								dialog.show(getFragmentManager());
							}
						}
					});
				}
			}
		});

		return rView;
	}
	
	
	/**
	 * Receives the result of a user lookup. It holds the fragment and list weakly, so a pending
	 * request does not keep them alive, and any callback that finds either cleared does nothing.
	 */
	protected static class UserHandler implements UserListener{
		protected WeakReference<FlickrFragment> mParent;
		protected WeakReference<ListView> mListView;	

		public UserHandler (FlickrFragment parent, ListView lvStreams){
			mParent = new WeakReference<FlickrFragment>(parent);
			mListView = new WeakReference<ListView>(lvStreams);
		}
		
		@Override
		public void onFailure(int arg0, String arg1, Exception e) {
			FlickrFragment parent = mParent.get();
			if(parent != null){
				parent.dismissDialogOnUI(parent.mProgressDialog);
				ExceptionLogger.log(e);
			}
		}

		/**
		 * A non-null match triggers a second getUser call by id. Its result supplies the id, name
		 * and icon URL for a FlickrUserPhotos stream, which is activated, sorted into mUserStreams
		 * with no extra argument and pushed to the adapter.
		 */
		@Override
		public void onSuccess(final FlickrUser item) {
			FlickrFragment parent = mParent.get();
			ListView lvStreams = mListView.get();
			if(parent != null && lvStreams != null && item != null){
				parent.showProgressDialogOnUI("Polling user avatar.");
				// Final copies let the anonymous listener capture them. That listener keeps strong
				// references to both until the request answers.
				final FlickrFragment fParent = parent;
				final ListView fLvStreams = lvStreams;
				PhotoAPIManager.getInstance(parent.getApp()).getFlickr().getUser(parent.getDfActivity(), new UserListener() {
					
					@Override
					public void onSuccess(FlickrUser user) {
						try {
							fParent.dismissDialogOnUI(fParent.mProgressDialog);
							// A JSONException while building the stream is logged. The progress
							// dialog has already been dismissed by then.
							Photostream stream = PhotostreamFactory.createPhotostream(fParent.getApp(), FlickrUserPhotos.getJson(user.id, user.name, user.getUserIconUrl()));
							fParent.addActivateStream(stream);
							
							fParent.mUserStreams = fParent.addAndSort(fParent.mUserStreams, fParent.getStreamWrapper(stream, false, true));
							fParent.mUsersAdapter.setItems(fParent.mUserStreams);
							Util.setListViewHeightBasedOnChildren(fLvStreams);
						} catch (JSONException e) {
							ExceptionLogger.log(e);
						}
					}
					
					@Override
					public void onFailure(int arg0, String arg1, Exception e) {
						fParent.dismissDialogOnUI(fParent.mProgressDialog);
						ExceptionLogger.log(e);
					}
				}, item.id);
			}
			
			
		}
	}
	
	
	/**
	 * Delegates to Photostream's stored-auth check for the Flickr source.
	 */
	@Override
	public boolean isAuthenticated() {
		return Photostream.isAuthenticated(getPhotosource(), getApp());
	}
	
	/**
	 * Clears the stored Flickr login, then removes the streams of the account, photoset and
	 * gallery sections where those lists exist. User and photo search streams are left in place.
	 */
	@Override
	public void logout() {
		FlickrPhotostream.logOut(getApp());
		if(mUserAuthStreams != null){
			removeStreams(mUserAuthStreams);
		}
		
		if(mPhotosetStreams != null){
			removeStreams(mPhotosetStreams);
		}
		
		if(mGalleryStreams != null){
			removeStreams(mGalleryStreams);
		}

	}
	
	/**
	 * When signed in, asks the API to process the user detail. A success refreshes the header only
	 * if mUser was already stored and the username check passes; a null mUser skips it. Failures
	 * are ignored.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d();
		if(isAuthenticated()){
				PhotoAPIManager.getInstance(getApp()).getFlickr().processUserDetail(new UserListener(){
					@Override
					public void onSuccess(FlickrUser user) {
						if(mUser != null){
							if(mUser.username != user.name){
								setUserDetails();
							}
						}
					}

					@Override
					public void onFailure(int arg0, String arg1, Exception exception) {
					}
				});
		}
	}
	/**
	 * Does nothing until the parent view exists. It shows the stored user's name, hides the
	 * secondary id and shows the avatar only for a non-empty picture URL. mUser keeps the first
	 * user stored; later calls update the header but not the field. Any exception is logged.
	 */
	public void setUserDetails() {
		try {
			if(getParentView() != null){
				User user =  FlickrPhotostream.getUser(getApp());
				
				L.d("User -  user.toJson(): %s", user.toJson());
				
				TextView tPrimaryId = ((TextView) getParentView().findViewById(R.id.primaryId));
				TextView tSecondaryId = ((TextView) getParentView().findViewById(R.id.secondaryId));
				
			
				tPrimaryId.setText(user.username);
				tSecondaryId.setVisibility(View.GONE);
				
				if(user.profilePicUrl != null && user.profilePicUrl.length() > 0){
					AvatarNetworkImageView profilePic = ((AvatarNetworkImageView) getParentView().findViewById(R.id.avatar));
					profilePic.setVisibility(View.VISIBLE);
					L.d("User profilePicUrl: %s", user.profilePicUrl);
					// Passes 60 * 1000L, which is 60000, with the app's image loader.
					profilePic.setImageUrl(user.profilePicUrl, 60 * 1000L, getApp().getImageLoader());
				}
				
				if(mUser == null){
					mUser = user;
				}
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Section order here is the on-screen order. Each get...View call rebuilds its list and
	 * adapter, so running this again replaces them. getUsersView and getPhotosView run in both
	 * branches.
	 */
	@Override
	public void setViews() {
		super.setViews();
		if(!isAuthenticated()){
			setHeader1Visibility(false);
			addView(getLoginView());
			addView(getUsersView());
			addView(getPhotosView());
		} else {
			setHeader1Visibility(true);
			setUserDetails();
			addView(getAuthView());
			addView(getPhotosetView());
			addView(getGalleryView());
			addView(getUsersView());
			addView(getPhotosView());
		}
	}
	
	/**
	 * An empty list only shows a toast. Otherwise a checklist of the galleries opens, where Cancel
	 * just closes it and OK applies the checked items.
	 */
	public void showGalleryAlert(final List<FlickrGallery> galleries, final ListView lvStreams) {
		String[] s = new String[galleries.size()];
		for (int i = 0; i < galleries.size(); i++) {
			s[i] = galleries.get(i).title;
		}

		if (galleries.size() == 0) {
			Util.makeToast(getActivity(), R.string.msg_no_album_found, Toast.LENGTH_SHORT);
			return;
		}
		
		ChecklistDialogFragment<FlickrGallery> cdf = new ChecklistDialogFragment<FlickrGallery>();
		cdf.setTitle(getString(R.string.add_galleries));
		cdf.setItems(galleries, null);
		cdf.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		cdf.setPositiveButton(getString(R.string.ok), new OnPositiveButtonListener<FlickrGallery>() {
			@Override
			public void selectedItems(List<FlickrGallery> checkedGalleries) {
				// For each checked gallery the stream is either newly added, activated and sorted
				// into the list through addAndSort, or re-activated at index 0. The adapter is
				// refreshed once after the loop. Any failure is logged, and the rows added before
				// it stay in the list.
				try {
					for (FlickrGallery gallery : checkedGalleries) {
						Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), FlickrGalleryPhotos.getJson(gallery.id, gallery.title));
						if(!mGalleryStreams.contains(getStreamWrapper(photostream, false, true))){
							addActivateStream(photostream);
							mGalleryStreams = addAndSort(mGalleryStreams, getStreamWrapper(photostream, false, true));
						} else {
							activateStreamAndLoad(photostream, 0);
						}
					}

					mGalleryAdapter.setItems(mGalleryStreams);
					Util.setListViewHeightBasedOnChildren(lvStreams);
				} catch (Exception e) {
					ExceptionLogger.log(e);
					e.printStackTrace();
				}
			}
		});

		cdf.show(getFragmentManager());
	}

	/**
	 * Same flow as showGalleryAlert for photosets, with the same no-album toast when the list is
	 * empty.
	 */
	public void showPhotosetsAlert(final List<FlickrPhotosets> psets, final ListView lvStreams) {
		String[] s = new String[psets.size()];
		for (int i = 0; i < psets.size(); i++) {
			s[i] = psets.get(i).title;
		}

		if (psets.size() == 0) {
			Util.makeToast(getActivity(), R.string.msg_no_album_found, Toast.LENGTH_SHORT);
			return;
		}
		
		ChecklistDialogFragment<FlickrPhotosets> cdf = new ChecklistDialogFragment<FlickrPhotosets>();
		cdf.setTitle(getString(R.string.add_photosets));
		cdf.setItems(psets, null);
		cdf.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		cdf.setPositiveButton(getString(R.string.ok), new OnPositiveButtonListener<FlickrPhotosets>() {
			@Override
			public void selectedItems(List<FlickrPhotosets> checkedPhotosets) {
				// Same flow as the gallery checklist: add and sort in each new photoset or
				// re-activate an existing one, then refresh the adapter once.
				try {
					for (FlickrPhotosets photoset : checkedPhotosets) {
						Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), FlickrPhotosetsPhotos.getJson(photoset.id, photoset.title));
						// Membership is tested with a freshly built wrapper for the new stream,
						// compared against the wrappers already in mPhotosetStreams.
						if(!mPhotosetStreams.contains(getStreamWrapper(photostream, false, true))){
							addActivateStream(photostream);
							mPhotosetStreams = addAndSort(mPhotosetStreams, getStreamWrapper(photostream, false, true));
						} else {
							activateStreamAndLoad(photostream, 0);
						}
					}

					mPhotosetAdapter.setItems(mPhotosetStreams);
					Util.setListViewHeightBasedOnChildren(lvStreams);
				} catch (Exception e) {
					ExceptionLogger.log(e);
					e.printStackTrace();
				}
			}
		});

		cdf.show(getFragmentManager());
	}
	
	/**
	 * Sets the action bar to the Flickr title and icon, passing null for the middle argument.
	 */
	@Override
	public void updateActionBar(){
		getDfActivity().updateActionBar(R.string.flickr, null, R.drawable.ic_social_flickr);
	}

}
