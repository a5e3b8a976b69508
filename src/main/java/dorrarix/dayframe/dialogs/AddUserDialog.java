/*
 * Searches a photo service for an account by the typed name, lists the matches and reports the one
 * the user picks. The source given to the constructor picks the path. Instagram, Twitter, 500px
 * and Google+ run a search, wrap each result as a User and append it to the shared mUserList,
 * which UserAdapter displays. Tumblr and Flickr pass the typed name straight to the single-item
 * listener, and Facebook only shows a supplied list. Tapping a searched row fetches a few of that
 * account's photos and, on success, calls finish to report it. Paging is driven by
 * EndlessScrollListener and gated by the static mCanLoad flag.
 */
package dorrarix.dayframe.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxPhoto;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.flickr.model.FlickrContact;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;
import dorrarix.photos.googleplus.model.GooglePlusUser;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.instagram.model.InstagramPhoto;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.model.User;
import dorrarix.photos.tumblr.model.TumblrBlogs;
import dorrarix.photos.twitter.model.TwitterPhoto;
import dorrarix.photos.twitter.model.TwitterUser;
import dorrarix.ui.ListFilterAdapter;
import dorrarix.ui.RoundedNetworkImageView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * T is the list's item type: search paths cast wrapped User objects to T, while Tumblr and Flickr
 * cast TumblrBlogs and FlickrContact, so the caller's T must match the source.
 */
@Deprecated
public class AddUserDialog<T> extends Dialog {
	
	/**
	 * Created in onCreate; search success callbacks post through it so list and adapter updates
	 * run on that thread.
	 */
	protected Handler mHandler;
	protected PhotoApp mApp;
	protected EditText mUserNameText;
	protected ImageView mButtonFind;
	protected ListView mListViewUsers;
	protected DialogSingleItemSelectionListener<T> mDialogListener;
	/**
	 * Assigned in onCreate; initDialog builds its own local wrapper with the same theme for the
	 * progress dialog.
	 */
	public ContextThemeWrapper ctw;
	protected DialogMultipleItemSelectionListener<T> mMultipleSelectionListener;
	protected ProgressDialog mProgressDialog;
	protected UserAdapter mAdapter;
	protected String mUserName;
	/**
	 * Google+ continuation token, copied from the first user of the latest page; null or empty
	 * means no further page.
	 */
	protected String mNextPageToken;
	/**
	 * One-based page counter for Twitter and 500px: reset to 1 by each new search and
	 * pre-incremented by the scroll listener before each further request.
	 */
	protected int mNextLoadPageNo;
	/**
	 * Static, so shared by every instance; true means another page may exist, and setUserAdapter
	 * then attaches an EndlessScrollListener.
	 */
	public static boolean mCanLoad;
	/**
	 * Page size, set to 20 in onCreate; a page holding fewer users than this is treated as the
	 * last one.
	 */
	protected int mResult;
	protected PhotoSource mSource;
	protected String mKey;
	/**
	 * Backing list for the adapter; every convert method appends to this same object and returns
	 * it, so accumulated pages and the adapter share one list.
	 */
	protected List<T> mUserList;
	protected UserListener mUserListener;
	
	/**
	 * Selections are reported through the single-item listener; a non-null userList is shown at
	 * once, without a search.
	 */
	public AddUserDialog(Context context, PhotoApp app, PhotoSource source, String key, DialogSingleItemSelectionListener<T> listener, List<T> userList) {
		super(context);
		mApp = app;
		mSource = source;
		mUserList = userList;
		mDialogListener = listener;
		mKey = key;
	}
	
	/**
	 * Selections of searched users are reported through UserListener by way of finish.
	 */
	public AddUserDialog(Context context, PhotoApp app, PhotoSource source, String key, UserListener listener, List<T> userList) {
        super(context);
        mApp = app;
        mSource = source;
        mUserListener = listener;
        mUserList = userList;
        mKey = key;
    }
	
	/**
	 * No list is passed, so onCreate starts from an empty one and the user must search.
	 */
	public AddUserDialog(Context context, PhotoApp app, PhotoSource source, String key, UserListener listener) {
        super(context);
        mApp = app;
        mSource = source;
        mUserListener = listener;
        mKey = key;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Keeps the keyboard up for typing a name; this is switched to hidden below when a
		// prepared list is supplied.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		setContentView(R.layout.dialog_add_user);
		
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		mHandler = new Handler();
		mUserNameText = (EditText)findViewById(R.id.txtUsername);
		mButtonFind = (ImageView)findViewById(R.id.btnFind);
		mListViewUsers = (ListView)findViewById(R.id.list);
		// Paging state is reset each time the dialog is created; since mCanLoad is static, this
		// also resets it for any other instance.
		mNextLoadPageNo = 1;
	 	mResult = 20;
	 	mCanLoad = true;
	 	ctw = new ContextThemeWrapper(getContext(), R.style.AppBaseTheme);
		// A supplied list is shown with its loading row off and no scroll listener, because it
		// cannot page; text filtering lets typing in the name field narrow it.
		if (mUserList == null) {
			mUserList = new ArrayList<T>();
		} else {
		    mAdapter = new UserAdapter(getContext(), R.layout.list_item_user, mUserList, mKey, false);
			L.d("adapter size - mAdapter.getCount(): %d", mAdapter.getCount());
			mListViewUsers.setAdapter(mAdapter);
			mListViewUsers.setOnScrollListener(null);
            mListViewUsers.setTextFilterEnabled(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
		// Facebook is list-only, so the find button is hidden; Tumblr and Flickr take the typed
		// name as it stands, so the button becomes an add button.
		if (mSource.equals(PhotoSource.Facebook)) {
			hideFindButton();
		} else if (mSource.equals(PhotoSource.Tumblr)) {
			setEditTextHint(getContext().getString(R.string.hint_enter_tumblog));
			setAddButtonResource();
		} else if (mSource.equals(PhotoSource.Flickr)) {
			setAddButtonResource();
		}
		mButtonFind.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String username = mUserNameText.getText().toString(); 
				// An empty name only shows a toast and brings the keyboard back; nothing is
				// searched.
				if (TextUtils.isEmpty(username)) {
					Util.makeToast(getContext(), getContext().getString(R.string.msg_enter_username), Toast.LENGTH_SHORT);
					Util.showVirtualKeyboard(getContext(), mUserNameText);
				} else {
					Util.hideVirtualKeyboard(getContext(), mUserNameText);
					mUserName = username;
					try {
						// URL-encodes the name, for example "jane doe" becomes "jane+doe"; the
						// Twitter path uses this encoded value, while Instagram, 500px and Google+
						// re-read the raw text.
						mUserName = URLEncoder.encode(mUserName.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						ExceptionLogger.log(e);
						e.printStackTrace();
					}
					// Clears the shared list so a new search does not append to the previous
					// results; scrolling back to the top matches the fresh list.
					mUserList.clear();
					mListViewUsers.scrollTo(0, 0);
					if (mSource.equals(PhotoSource.Instagram)) {
						processInstagramUsers();
					} else if (mSource.equals(PhotoSource.Twitter)) {
						processTwitterUsers();
					} else if (mSource.equals(PhotoSource.FiveHundredPx)) {
						processFivehundredPxUsers();
					} else if (mSource.equals(PhotoSource.GooglePlus)) {
						processGplusUsers();
					} else if (mSource.equals(PhotoSource.Tumblr)) {
						// No lookup for Tumblr: the raw typed text becomes the blog name, and the
						// dialog closes even when no listener is set.
						if (mDialogListener != null) {
							TumblrBlogs blog = new TumblrBlogs();
							blog.name = mUserNameText.getText().toString();
							mDialogListener.onClick((T) blog);
						}
						dismiss();
					} else if (mSource.equals(PhotoSource.Flickr)) {
						// Same as Tumblr, with the raw text stored as a Flickr contact's username.
						if (mDialogListener != null) {
							FlickrContact contact = new FlickrContact();
							contact.username = mUserNameText.getText().toString();
							mDialogListener.onClick((T) contact);
						}
						dismiss();
					} else {
						Util.makeToast(getContext(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
					}
					L.d("Stream id is: %s", mSource);
				}
			}
		});
		initDialog();
	}
	
	protected void setAddButtonResource() {
		mButtonFind.setImageResource(R.drawable.ic_menu_light_new);
	}
	
	protected void hideFindButton() {
		mButtonFind.setVisibility(View.GONE);
	}
	
	protected void setEditTextHint(String hint) {
		mUserNameText.setHint(hint);
	}
	
	/**
	 * Reports only when both the user and mUserListener are non-null; otherwise it returns and the
	 * dialog stays open.
	 */
	public void finish(User user) {
	    if (user == null || mUserListener == null) {
	        return;
	    }
	    mUserListener.onSuccess(user);
        dismiss();
	}
	
	/**
	 * Builds the one progress dialog reused by searches and row taps; callers reset its message
	 * before each show.
	 */
	private void initDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.AppBaseTheme);
		mProgressDialog = new ProgressDialog(ctw);
		mProgressDialog.setTitle(null);
		mProgressDialog.setMessage(getContext().getString(R.string.getting_users));
	}
	
	/**
	 * Instagram searches return a single page: success sets mCanLoad to false, so no scroll paging
	 * is attached.
	 */
	public void processInstagramUsers() {
		mProgressDialog.setMessage(getContext().getString(R.string.getting_users));
		mProgressDialog.show();
		InstagramPhotos instagram = PhotoAPIManager.getInstance(mApp).getInstagram();
		mUserName = mUserNameText.getText().toString();
        dorrarix.photos.instagram.callback.UsersListener listener = new dorrarix.photos.instagram.callback.UsersListener() {
			@Override
			public void onSuccess(final List<InstagramUser> userList) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Results that arrive after the progress dialog has been closed are
						// dropped rather than added to the list.
						if (mProgressDialog.isShowing()) {
							L.d("User list - userList.size(): %d", userList.size());
							List<T> users = convertPhotoFeedInstagram(userList);
							mCanLoad = false;
							setUserAdapter(users);
						}
					}
				});
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Exception e) {
				// Unlike success, failure runs directly without going through mHandler.
				Util.makeToast(getContext(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
				mProgressDialog.dismiss();
			}
		};
		
		// With an Instagram session the search uses it; otherwise the search overload with an
		// explicit token argument is called.
		if (Photostream.isAuthenticated(PhotoSource.Instagram, mApp)) {
			instagram.searchUser(getContext(), mUserName, listener);
		} else {
			instagram.searchUser(getContext(), mUserName, listener, "INSTAGRAM_ACCESS_TOKEN");
		}
	}
	
	/**
	 * Wraps each InstagramUser as a User, appends it to mUserList and returns that same list.
	 */
	public List<T> convertPhotoFeedInstagram(List<InstagramUser> userList) {
		for (InstagramUser user : userList) {
			mUserList.add((T) new User(user));
		}
		return mUserList;
	}
	
	/**
	 * Accepts the account only if page 1 of its recent feed holds at least one photo; an empty
	 * feed shows a toast and keeps the dialog open, and a failure reports the user as restricted.
	 */
	public void setInstagramParams(final User instagramUser) {
	    InstagramPhotos instagram = PhotoAPIManager.getInstance(mApp).getInstagram();
        dorrarix.photos.instagram.callback.PhotoListener listener = new dorrarix.photos.instagram.callback.PhotoListener() {
            @Override
            public void onSuccess(List<InstagramPhoto> photoList) {
                mProgressDialog.dismiss();
                L.d("Photo list's size - photos.size(): %d", photoList.size());
                if (photoList.isEmpty() || photoList.size() <= 0) {
                    Util.makeToast(getContext(), R.string.no_photos, Toast.LENGTH_SHORT);
                } else {
                    L.d("instagramUser.id: %s", instagramUser.id);
                    finish(instagramUser);                              
                }
            }
            @Override
            public void onFailure(int statusCode, String msg, Exception e) {
                mProgressDialog.dismiss();
                Util.makeToast(getContext(), R.string.user_restricted, Toast.LENGTH_SHORT);
            }
        };
        if (Photostream.isAuthenticated(PhotoSource.Instagram, mApp)) {
            // mApp is cast to Context, so the PhotoApp passed in must be a Context.
            instagram.getUsersRecentFeed((Context) mApp, instagramUser.id, listener, 1);   
        } else {
            instagram.getUsersRecentFeed((Context) mApp, instagramUser.id, "INSTAGRAM_ACCESS_TOKEN", 1, listener);
        }
    }
	
	/**
	 * A new Twitter search always starts from page 1.
	 */
	public void processTwitterUsers() {
		mNextLoadPageNo = 1;
		mProgressDialog.setMessage(getContext().getString(R.string.getting_users));
		mProgressDialog.show();
		loadMoreTwitterUsers(mNextLoadPageNo);
	}
	
	public void loadMoreTwitterUsers(final int nextPageNo) {
		PhotoAPIManager.getInstance(mApp).getTwitter().searchUser(getContext(), mUserName, new dorrarix.photos.twitter.callback.UsersListener() {
			@Override
			public void onSuccess(final List<TwitterUser> userList) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A short page ends paging: for example 13 users is below 20, so mCanLoad
						// goes false and the scroll listener is removed; exactly 20 keeps paging
						// on.
						if (userList.size() < mResult) { 
	                        mCanLoad = false;
	                    } else {
	                        mCanLoad = true;
	                    }
						// Appended to the shared list, so the adapter shows all pages loaded so
						// far.
						List<T> users = convertPhotoFeedTwitter(userList);
						setUserAdapter(users);
					}
				});
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Exception e) {
				Util.makeToast(getContext(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
				mProgressDialog.dismiss();
				ExceptionLogger.log(e);
			}
		}, nextPageNo);
	}
	
	protected List<T> convertPhotoFeedTwitter(List<TwitterUser> userList) {
		for (TwitterUser user : userList) {
			mUserList.add((T)new User(user));
		}
		return mUserList;
	}
	/**
	 * Requests a single timeline item; any success accepts the user, whatever the returned count.
	 */
	public void setTwitterParams(final User twitterUser) {
		PhotoAPIManager.getInstance(mApp).getTwitter().getUserTimeLine((Context) mApp, twitterUser.id, twitterUser.screenName, 1, 1,
				new dorrarix.photos.twitter.callback.PhotoListener() {
			
			@Override
			public void onSuccess(List<TwitterPhoto> tweetList) {
				mProgressDialog.dismiss();
				L.d("photolist size of twitter - photoList.size(): %d", tweetList.size());
				finish(twitterUser);
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Exception e) {
				mProgressDialog.dismiss();
				Util.makeToast(getContext(), R.string.user_restricted, Toast.LENGTH_SHORT);
				ExceptionLogger.log(e);
			}
		});
	}
	/**
	 * A new 500px search starts at page 1 and shows the progress dialog; later pages come from the
	 * scroll listener.
	 */
	public void processFivehundredPxUsers() {
		mNextLoadPageNo = 1;
		mProgressDialog.setMessage(getContext().getString(R.string.getting_users));
		mProgressDialog.show();
		loadMoreFivehundredPxUsers(mNextLoadPageNo);
	}
	
	public void loadMoreFivehundredPxUsers(final int nextPageNo) {
	    FiveHundredPxPhotos fiveHundredPx = PhotoAPIManager.getInstance(mApp).getFiveHundredPx();
		// Searches with the raw typed text, replacing any encoded name stored by the click
		// handler.
		mUserName = mUserNameText.getText().toString();
		fiveHundredPx.getUsers(getContext(), mUserName, new dorrarix.photos.fivehundredpx.callback.UserListener() {
				
				@Override
				public void onSuccess(final List<FiveHundredPxUser> userList) {
					L.d("userList.size(): %d", userList.size());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							L.d("userList.size(): %d", userList.size());
							if (userList.size() < mResult) { 
			                    mCanLoad = false;
			                } else {
			                    mCanLoad = true;
			                }
							List<T> users = convertPhotoFeedFivehundredPx(userList);
							L.d("User's list convertPhotoFeedFivehundredpx - users.size(): %d", users.size());
							setUserAdapter(users);
							
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode, String msg, Exception e) {
					Util.makeToast(getContext(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
					mProgressDialog.dismiss();
					ExceptionLogger.log(e);
				}
			}, nextPageNo, mResult);
	}
	
	protected List<T> convertPhotoFeedFivehundredPx(List<FiveHundredPxUser> userList) {
		for (FiveHundredPxUser user: userList) {
			mUserList.add((T) new User(user));
		}
		return mUserList;
	}
	
	/**
	 * Asks for 5 photos by the chosen user's username; an empty result shows a toast and keeps the
	 * dialog open.
	 */
	public void setFivehundredPxParams(final User fivehundredPxUser) {
		PhotoAPIManager.getInstance(mApp).getFiveHundredPx().getUsersPhotos((Context) mApp, 5,
				new dorrarix.photos.fivehundredpx.callback.PhotoListener() {
			
			@Override
			public void onSuccess(List<FiveHundredPxPhoto> photos) {
				mProgressDialog.dismiss();
				if (photos.isEmpty() || photos.size() <= 0) {
					Util.makeToast(getContext(), R.string.no_photos, Toast.LENGTH_SHORT);
				} else {
					finish(fivehundredPxUser);
				}
				L.d("Photo list's size - photos.size(): %d", photos.size());
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Exception e) {
				mProgressDialog.dismiss();
				Util.makeToast(getContext(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
				ExceptionLogger.log(e);
			}
		}, fivehundredPxUser.username);
	}
	
	public void processGplusUsers() {
		mProgressDialog.setMessage(getContext().getString(R.string.getting_users));
		mProgressDialog.show();
		GooglePlusPhotos googlePlus = PhotoAPIManager.getInstance(mApp).getGooglePlus();
		mUserName = mUserNameText.getText().toString();
		// Google+ takes the page size but no page number; later pages are selected by
		// mNextPageToken instead.
		googlePlus.getUsers(getContext(), mResult, new dorrarix.photos.googleplus.callback.UsersListener() {
			
			@Override
			public void onSuccess(final List<GooglePlusUser> userList) {
			    mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mProgressDialog.isShowing()) {
                            L.d("User list - userList.size(): %d", userList.size());
                            if (userList.size() > 0) {
                                // The token rides on the first user of the page; an empty page
                                // clears it, which ends paging.
                                mNextPageToken = userList.get(0).nextPageToken;
                            } else {
                                mNextPageToken = null;
                            }
                            List<T> users = convertPhotoFeedGooglePlus(userList);
                            L.d("User's list convertPhotoFeedGooglePlus - users.size(): %d", users.size());
                            // Unlike Twitter and 500px, Google+ paging depends on the token being
                            // present, not on the page size.
                            if (!TextUtils.isEmpty(mNextPageToken)) {
                                mCanLoad = true;
                            } else {
                                mCanLoad = false;
                            }
                            setUserAdapter(users);
                        }
                    }
                });
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Exception e) {
			    L.d();
				ExceptionLogger.log(e);
			}
		}, mUserName);
	}
	
	/**
	 * Fetches the page named by mNextPageToken; no progress dialog is shown for scroll loads, so
	 * there is no isShowing check before updating the list.
	 */
	public void loadMoreGplusUsers() {
		L.d("mNextPageToken: %s", mNextPageToken);
		GooglePlusPhotos googlePlus = PhotoAPIManager.getInstance(mApp).getGooglePlus();
		mUserName = mUserNameText.getText().toString();
		googlePlus.getUsers(getContext(), mResult, mNextPageToken, new dorrarix.photos.googleplus.callback.UsersListener() {
			
			@Override
			public void onSuccess(final List<GooglePlusUser> userList) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						L.d("User list - userList.size(): %d", userList.size());
						if (userList.size() > 0) {
							mNextPageToken = userList.get(0).nextPageToken;
						} else {
							mNextPageToken = null;
						}
						List<T> users = convertPhotoFeedGooglePlus(userList);
						L.d("User's list convertPhotoFeedGooglePlus - users.size(): %d", users.size());
						if (!TextUtils.isEmpty(mNextPageToken)) {
							mCanLoad = true;
						} else {
							mCanLoad = false;
						}
						setUserAdapter(users);
					}
				});
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Exception e) {
			    L.d();
	            ExceptionLogger.log(e);
			}
		}, mUserName);
	}
	
	protected List<T> convertPhotoFeedGooglePlus(List<GooglePlusUser> userList) {
		for (GooglePlusUser user: userList) {
			mUserList.add((T) new User(user));
		}
		return mUserList;
	}
	
	/**
	 * Checks the chosen account by requesting 20 home-feed photos for its id; the user is accepted
	 * only if at least one comes back.
	 */
	public void setGooglePlusParams(final User gPlusUser) {
	    PhotoAPIManager.getInstance(mApp).getGooglePlus().getHomeFeedPhotos(getContext(), 20, new dorrarix.photos.googleplus.callback.PhotoListener() {
	        
	        @Override
	        public void onSuccess(List<GooglePlusPhoto> photoList) {
	            mProgressDialog.dismiss();
	            L.d("Photo list - photoList.size(): %d", photoList.size());
	            if (photoList.isEmpty() || photoList.size() <= 0) {
	                Util.makeToast(getContext(), R.string.no_photos, Toast.LENGTH_SHORT);
	            } else {
	                finish(gPlusUser);
	            }
	            L.d("Photo list's size - photoList.size(): %d", photoList.size());
	        }
	        
	        @Override
	        public void onFailure(int statusCode, String msg, Exception e) {
                mProgressDialog.dismiss();
                L.d();
                Util.makeToast(getContext(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
                ExceptionLogger.log(e);
             }
	        }, gPlusUser.id);
	    }
	
	/**
	 * The first call creates the adapter with mCanLoad as its loading flag; later calls swap the
	 * list, update the flag and refresh the view.
	 */
	protected void setUserAdapter(List<T> userList) {
		if (mAdapter == null) {
			mAdapter = new UserAdapter(getContext(), R.layout.list_item_user, userList, mKey, mCanLoad);
			mListViewUsers.setAdapter(mAdapter);
		} else {
			mAdapter.setUserList(userList);
			mAdapter.setLoading(mCanLoad);
			mAdapter.notifyDataSetChanged();
		}
		L.d("adapter size - mAdapter.getCount(): %d", mAdapter.getCount());
		L.d("mCanLoad: %s", mCanLoad);
		if (mCanLoad) {
			// A new listener is attached each time, so its counters start over and its first
			// callback with items sets the baseline.
			mListViewUsers.setOnScrollListener(new EndlessScrollListener());
		} else {
			mListViewUsers.setOnScrollListener(null);
		}
		// Closing the progress dialog here makes later results of the same search fail the
		// isShowing checks in the Instagram and Google+ first-page callbacks.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// No results brings the keyboard back so the user can retype the name.
		if (mAdapter.getCount() == 0) {
			Util.showVirtualKeyboard(getContext(), mUserNameText);
		}
	}
	
	/**
	 * Inner class, so it reads the dialog's mSource, mResult, mUserList and mProgressDialog;
	 * mUserNameText and key are handed to ListFilterAdapter along with the loading flag.
	 */
	protected class UserAdapter extends ListFilterAdapter<T> {

		public UserAdapter(Context context, int resource, List<T> orignalList, String key, boolean canLoad) {
			super(context, resource, R.id.user, orignalList, key, mUserNameText, canLoad);			
		}
		
		/**
		 * Clears the inherited showLoading flag so no loading row is requested.
		 */
		public void dissmissLoading() {
			showLoading = false;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {			
			L.d("position: %d, getCount(): %d", position, getCount());
			L.d("showLoading: %s, mResult: %d", showLoading, mResult);
			View view = super.getView(position, convertView, parent);
			// Single-page sources (Instagram, Facebook, Tumblr, Flickr) force showLoading off;
			// Twitter, 500px and Google+ keep it, so their last row can become the load-more row.
			switch (mSource) {
			case GooglePlus:
				setAvtarOrLoadMore(position, view);
				break;
			case Instagram:
				
				showLoading = false;
				setAvatarImg(position, view);
				break;
			case Twitter:
				setAvtarOrLoadMore(position, view);
				break;
			case FiveHundredPx:
				setAvtarOrLoadMore(position, view);
				break;
			case Facebook:
				
				showLoading = false;
				setAvtarOrLoadMore(position, view);
				break;
			case Tumblr:
				setAvatarImg(position, view);
				showLoading = false;
				break;
			case Flickr:				
				showLoading = false;
				setAvtarOrLoadMore(position, view);
				break;
			default:
				break;
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The progress dialog stays up during the photo check for searched users;
					// Facebook, Tumblr and Flickr close it right after reporting.
					mProgressDialog.setMessage(getContext().getString(R.string.sorting_users));
					mProgressDialog.show();
					// A tapped position at or past the current count is only reported to
					// Crashlytics, and getItem is not called.
					if (position >= getCount()) {
						Crashlytics.logException(new Exception("IndexOutOfBounds - position: " + position + 
								" getCount: " + getCount() + " in AddUserDialog$UserAdapter.onClick"));
					} else {
						try {
							if (mSource.equals(PhotoSource.Instagram)) {
								setInstagramParams((User) getItem(position));
							} else if (mSource.equals(PhotoSource.Twitter)) {
								setTwitterParams((User) getItem(position));
							} else if (mSource.equals(PhotoSource.FiveHundredPx)) {
								setFivehundredPxParams((User) getItem(position));
							} else if (mSource.equals(PhotoSource.GooglePlus)) {
								setGooglePlusParams((User) getItem(position));
							} else if (mSource.equals(PhotoSource.Facebook)) {
							    if (mUserListener != null) {
							        mUserListener.onSuccess((User) getItem(position));
							    } else if (mDialogListener != null) {
	                                mDialogListener.onClick(getItem(position));
	                            }
								mProgressDialog.dismiss();
								dismiss();
							} else if (mSource.equals(PhotoSource.Facebook) ||
									mSource.equals(PhotoSource.Tumblr) || mSource.equals(PhotoSource.Flickr)) {
								// Tumblr and Flickr rows are handed to the single-item listener
								// unchanged, and the dialog closes.
								if (mDialogListener != null) {
		                        	mDialogListener.onClick(getItem(position));
		                        }
								mProgressDialog.dismiss();
								dismiss();
							}
						} catch (IndexOutOfBoundsException e) {
							Crashlytics.log("IndexOutOfBounds - position: " + position + 
								" getCount: " + getCount() + " in AddUserDialog$UserAdapter.onClick");
							ExceptionLogger.log(e);
							e.printStackTrace();
						}
					}
				}
            });
			return view;
		}
		
		/**
		 * The last row skips the avatar and inflates load_more_layout when the list already has
		 * mResult users or showLoading is set; for example with 20 users, position 19 gets no
		 * avatar and positions 0 to 18 do.
		 */
		public void setAvtarOrLoadMore(final int position, View view) {
			if (mUserList.size() < mResult) { 
				if (!showLoading) {
					setAvatarImg(position, view);
				} else if (position == getCount() - 1) {
	    			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			inflater.inflate(R.layout.load_more_layout, null);
	    		} else {
					setAvatarImg(position, view);
				}
			} else {
				if (position == getCount() - 1) {
	    			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			inflater.inflate(R.layout.load_more_layout, null);
	    		} else {
					setAvatarImg(position, view);
				}
			}
		}
		
		/**
		 * Picks the avatar URL by item type; a User gets one only when profilePicUrl is non-empty,
		 * and any exception hides the avatar view instead of breaking the row.
		 */
		public void setAvatarImg(final int position, View view) {
			try {
				if (getItem(position) instanceof TumblrBlogs) {
					setAvatar(((TumblrBlogs) getItem(position)).getAvatar(), view);
					view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
				} else if (getItem(position) instanceof FlickrContact) {
					// The Flickr icon URL is built from the contact's nsid, icon server and icon
					// farm, with the farm turned into a String by concatenation.
					setAvatar(FlickrUser.getUserIconUrl(((FlickrContact) getItem(position)).nsid,
							      ((FlickrContact) getItem(position)).iconserver, ((FlickrContact) getItem(position)).iconfarm + ""), view);
					view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
				} else if (getItem(position) instanceof User) {
					if (((User) getItem(position)).profilePicUrl != null 
							&& ((User) getItem(position)).profilePicUrl.length() > 0) {
						setAvatar(((User) getItem(position)).profilePicUrl, view);
						view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
					}
				}
			
			} catch (Exception e) {
				view.findViewById(R.id.avatar).setVisibility(View.GONE);
				ExceptionLogger.log(e);
			}
		}
		
		/**
		 * Only replaces the list reference; setUserAdapter calls notifyDataSetChanged afterwards.
		 */
		public void setUserList(List<T> userlist) {
			mUserList = userlist;
		}
	}

	/**
	 * Null, empty or non-http URLs are ignored, leaving the view as it is; others load into the
	 * row's RoundedNetworkImageView through the app's image loader.
	 */
	public void setAvatar(String url, View view) {
		if (url != null && url.length() > 0 ) {
			if (url.startsWith("http") || url.startsWith("https")) {
				RoundedNetworkImageView avatar = (RoundedNetworkImageView) view.findViewById(R.id.avatar);
				avatar.setImageUrl(url, mApp.getImageLoader());
			}
		}
	}
	
	public interface DialogSingleItemSelectionListener<T>{
		public void onClick(T item);
	}
	
	public interface DialogMultipleItemSelectionListener<T>{
		public void onClick(List<T> item);
	}
	
	/**
	 * Requests the next page when the user scrolls within visibleThreshold items of the end, then
	 * waits until the item count grows before it can fire again.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
	     
	    // The minimum amount of items to have below your current scroll position
	    // before loading more.
	    private int visibleThreshold = 5;
	    /**
	     * Item count seen when the last load finished; a larger count means the requested page
	     * arrived.
	     */
	    private int previousTotal = 0;
	    private boolean loading = true;
	 
	    public EndlessScrollListener() {
	    }
	    
	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        // Example: on the first callback with 20 items, previousTotal 0 is exceeded, so
	        // loading clears and the baseline becomes 20.
	        if (loading) {
	            if (totalItemCount > previousTotal) {
	                loading = false;
	                previousTotal = totalItemCount;
	            }
	        }
	        // With 20 items and 8 visible, firing happens once firstVisibleItem reaches 7, since
	        // 20 - 8 = 12 <= 7 + 5.
	        if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold)) {
	        	// No paging while the adapter is filtering by the typed text, so scrolling a
	        	// narrowed list does not fetch more.
	        	if (mAdapter.isFiltering()) {
					return;
				}
	        	loading = true;
	        	// Marks the adapter as loading and pre-increments the page counter, so the first
	        	// scroll load asks Twitter or 500px for page 2; Google+ uses its token instead.
	        	mAdapter.setLoading(true);
	        	L.d("mSource: %s", mSource);
	        	if (mSource.equals(PhotoSource.Twitter)) {
	        		loadMoreTwitterUsers(++mNextLoadPageNo);
	        	} else if (mSource.equals(PhotoSource.FiveHundredPx)) {
	        		loadMoreFivehundredPxUsers(++mNextLoadPageNo);
	        	}  else if (mSource.equals(PhotoSource.GooglePlus)) {
	        		loadMoreGplusUsers();
	        	} 
	        }
	    }
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) { }
	}
}
