/*
 * Shows the details of one photo in a slideshow and acts on it: it fills in the author, date,
 * caption, source icon and the like and comment counts from mPhoto, and it wires buttons that like
 * or unlike, comment by a text dialog or by speech, save the image to storage, follow authors and
 * open the post or profile. init must run after the layout is inflated, because it looks up the
 * child views and builds the callback objects that later network requests reuse. Like and comment
 * actions change mPhoto and the views before the request returns, and the static listener classes
 * later adjust that state from the service's reply. The app, the context and each listener hold
 * their targets only through weak references, so a pending request does not keep a discarded view
 * reachable.
 */
package dorrarix.dayframe.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookSelfPhotos;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPhotostream;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotostream;
import dorrarix.dayframe.model.photostreams.twitter.TwitterPhotostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Comment;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Likes;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.ui.RoundedNetworkImageView;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.DiskBasedCache;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoDetailsView extends LinearLayout
{
	/**
	 * Request code for the speech recognizer started with startActivityForResult. A View gets no
	 * activity results of its own, so the hosting activity has to forward them to
	 * onActivityResult, which acts only on this code.
	 */
	protected static final int COMMENT_REQUEST_CODE = 1515;
	/**
	 * Package name checked with Util.isAppInstalled before a caption tap is turned into an
	 * ACTION_VIEW intent for the post URL.
	 */
	public static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	/**
	 * The photo being shown. The like and comment paths change its likes and comments in place, so
	 * any other holder of the same Photo object sees the updated lists and counts.
	 */
	protected Photo mPhoto;
	protected ProgressDialog progressDialog;
    /**
     * Created by showProgressDialog and closed by dismissProgressDialog, which the follow-status
     * failure callbacks and getContextMenu also call.
     */
    protected ProgressDialog mProgressDialog;
    protected Photostream mStream;
    /**
     * Supplies the per-service clients used by the deprecated follow-status lookup.
     */
    protected PhotoAPIManager mPhotoApiManager;
	/**
	 * These visibility switches are read by showDetails. init can force comments and share off,
	 * and toggleLikes flips likes.
	 */
	protected boolean mShowLikes = true;
	protected boolean mShowComments = true;
	protected boolean mShowShare = true;
	protected TextView mTextViewUserName;
	protected TextView mTextViewLikesComments;
	protected TextView mTextViewDate;
	protected TextView mTextViewCaption;
	protected ImageView mImageViewLike;
	protected ImageView mImageViewComment;
	protected ImageView mImageViewShare;
	protected ImageView mSourceIcon;
	/**
	 * Optional host callback. The view calls onPause before opening dialogs, browsers or speech
	 * input, and calls onResume when a comment dialog button is pressed or a menu choice is made.
	 */
	protected OnPauseListener mOnPauseListener;
	/**
	 * Set when speech recognition starts and cleared in onActivityResult for any request code.
	 */
	protected boolean mVoiceRunning = false;
	/**
	 * Context given by the host and held weakly. Comment dialogs and speech input go through it
	 * because they need an Activity, while plain view intents use getContext().
	 */
	protected WeakReference<Context> mContextRef;
	protected WeakReference<PhotoApp> mAppRef;
	/**
	 * Callback objects created once by initListeners and passed to each like, unlike, like-list,
	 * comment, follow and authorize request. Each one refers back to this view only weakly.
	 */
	protected Photostream.OnLikeListener mPostLikeListener;
	protected Photostream.OnUnlikeListener mUnLikeListener;
	protected Photostream.OnListLikesListener mLikeListListener;
	protected Photostream.OnCommentListener mPostCommentListener;
    protected Photostream.OnFollowListener mFollowListener;
    protected Photostream.OnUnfollowListener mUnfollowListener;
    protected Photostream.OnAuthorizeListener mAuthListener;


    /**
     * These constructors only build the LinearLayout. init must be called afterwards, because the
     * child view fields and listeners stay null until then.
     */
    public PhotoDetailsView(Context context)
	{
		super(context);
	}

	public PhotoDetailsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Stores the collaborators and the show flags, then binds the child views by id, so the layout
	 * holding those ids must already be inflated into this view. mShowShare is not a parameter and
	 * stays true unless the dream check below clears it.
	 */
	protected void init(WeakReference<PhotoApp> appRef, WeakReference<Context> contextRef, PhotoAPIManager photoApiManager,
		Photo photo, boolean showComments, boolean showLikes, OnPauseListener onPauseListener)
	{
		mAppRef = appRef;
		mContextRef = contextRef;
        mPhotoApiManager = photoApiManager;
		mPhoto = photo;
		mShowComments = showComments;
		mShowLikes = showLikes;

		// always disable comments and share when we are running from a dream service
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && mContextRef.get() instanceof DreamService)
		{
			mShowComments = false;
			mShowShare = false;
		}

		mOnPauseListener = onPauseListener;

		// mTextViewCaption is not bound here; showDetails looks it up each time it runs.
		mTextViewUserName = (TextView) findViewById(R.id.user);
		mTextViewLikesComments = (TextView) findViewById(R.id.count);
		mTextViewDate = (TextView) findViewById(R.id.dateText);
		mImageViewLike = (ImageView) findViewById(R.id.like);
		mImageViewComment = (ImageView) findViewById(R.id.comment);
		mImageViewShare = (ImageView) findViewById(R.id.share);
		mSourceIcon = (ImageView) findViewById(R.id.sourceIcon);

		initListeners();
	}

	/**
	 * Builds one listener per callback type. Each wraps this view in a WeakReference, so a request
	 * that finishes after the view is gone simply drops its result.
	 */
	protected void initListeners()
	{
		// initialize listener objected so we don't allocate new ones each time
		mUnLikeListener = new DetailsPhotoUnLikesListener(this);
		mLikeListListener = new ListLikesListener(this);
		mPostCommentListener = new CommentListener(this);
		mAuthListener = new AuthorizeListener(this);
		mPostLikeListener = new LikeListener(this);
        mFollowListener = new FollowListener(this);
	}

    public Photostream getSelectedPhotostream()
    {
        // The application context must be a PhotoApp; otherwise the cast throws
        // ClassCastException.
        return PlaylistManager.getInstance((PhotoApp)getContext().getApplicationContext()).getSelectedPhotostream();
    }

	/**
	 * Toggles the current user's like on mPhoto. For each handled source it gets that service's
	 * Like for the user and checks whether the user already appears in mPhoto's like list. It then
	 * flips the button, edits the local list and count through removeUserFromLikeList or
	 * addUserToLikeList, and sends the matching unlike or like request with the shared listeners.
	 * The UI changes before the reply arrives. Sources outside the six branches do nothing.
	 */
	public void like()
	{
		PhotoApp app = mAppRef.get();
		if (app == null)
		{
			return;
		}

		// A missing like view is reported to Crashlytics and the tap is dropped instead of
		// throwing.
		if (mImageViewLike == null)
		{
			Crashlytics.logException(new Exception("mImageViewLike is null in PhotoDetailsView"));
			return;
		}

		// Only the Facebook calls below take this context. Without a context reference the view's
		// own context is used.
		Context context = null;
		if (mContextRef != null)
		{
			context = mContextRef.get();
			if (context == null && !(context instanceof Activity))
			{
				return;
			}
		}
		else
			context = getContext();

		// Facebook is the one branch that does not require a non-null Like before comparing.
		// isUserInList returns false for a null Like, so in that case the tap takes the like path.
		if (PhotoSource.Facebook.equals(mPhoto.source))
		{
			Like checkLike = FacebookPhotostream.getLikeUser(app);
			if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
			{
				// unlike this since user likes it
				mImageViewLike.setSelected(false);
				removeUserFromLikeList();
				FacebookPhotostream.postPhotoUnLike(app, context, mPhoto.postId, mPhoto.objectId, mUnLikeListener);
			}
			else
			{
				mImageViewLike.setSelected(true);
				addUserToLikeList();
				FacebookPhotostream.postPhotoLike(app, context, mPhoto.postId, mPhoto.objectId, mPostLikeListener);
			}
		}
		else if (PhotoSource.Instagram.equals(mPhoto.source))
		{
			// From here on, each branch acts only when getLikeUser returns a Like; a null result
			// leaves the button and counts unchanged.
			Like checkLike = InstagramPhotostream.getLikeUser(app);
			if (checkLike != null)
			{
				if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
				{
					// unlike this since user likes it
					mImageViewLike.setSelected(false);
					removeUserFromLikeList();
					InstagramPhotostream.postPhotoUnLike(app, mPhoto.id, mUnLikeListener);
				}
				else
				{
					mImageViewLike.setSelected(true);
					addUserToLikeList();
					InstagramPhotostream.postPhotoLike(app, mPhoto.id, mPostLikeListener);
				}
			}
		}
		else if (PhotoSource.FiveHundredPx.equals(mPhoto.source))
		{
			Like checkLike = FiveHundredPxPhotostream.getLikeUser(app);
			if (checkLike != null)
			{
				if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
				{
					// unlike this since user likes it
					mImageViewLike.setSelected(false);
					removeUserFromLikeList();
					FiveHundredPxPhotostream.postPhotoUnLike(app, mPhoto.id, mUnLikeListener);
				}
				else
				{
					mImageViewLike.setSelected(true);
					addUserToLikeList();
					FiveHundredPxPhotostream.postPhotoLike(app, mPhoto.id, mPostLikeListener);
				}
			}
		}
		else if (PhotoSource.Tumblr.equals(mPhoto.source))
		{
			Like checkLike = TumblrPhotostream.getLikeUser(app);
			if (checkLike != null)
			{
				if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
				{
					// unlike this since user likes it
					mImageViewLike.setSelected(false);
					removeUserFromLikeList();
					// Tumblr like and unlike requests need the post's reblogKey as well as its id.
					TumblrPhotostream.postPhotoUnLike(app, mPhoto.id, mPhoto.reblogKey, mUnLikeListener);
				}
				else
				{
					mImageViewLike.setSelected(true);
					addUserToLikeList();
					TumblrPhotostream.postPhotoLike(app, mPhoto.id, mPhoto.reblogKey, mPostLikeListener);
				}
			}
		}
		else if (PhotoSource.Flickr.equals(mPhoto.source))
		{
			Like checkLike = FlickrPhotostream.getLikeUser(app);
			if (checkLike != null)
			{
				if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
				{
					// unlike this since user likes it
					mImageViewLike.setSelected(false);
					removeUserFromLikeList();
					FlickrPhotostream.postUnLike(app, mPhoto.id, mUnLikeListener);
				}
				else
				{
					mImageViewLike.setSelected(true);
					addUserToLikeList();
					FlickrPhotostream.postPhotoLike(app, mPhoto.id, mPostLikeListener);
				}
			}
		}
		else if (PhotoSource.Twitter.equals(mPhoto.source))
		{
			Like checkLike = TwitterPhotostream.getLikeUser(app);
			if (checkLike != null)
			{
				if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
				{
					// unlike this since user likes it
					mImageViewLike.setSelected(false);
					removeUserFromLikeList();
					TwitterPhotostream.postPhotoUnLike(app, mPhoto.id, mUnLikeListener);
				}
				else
				{
					mImageViewLike.setSelected(true);
					addUserToLikeList();
					TwitterPhotostream.postPhotoLike(app, mPhoto.id, mPostLikeListener);
				}
			}
		}
	}

	/**
	 * Inserts the current user's Like at index 0 and increments the count, creating the Likes
	 * holder or its list when absent, then refreshes the label through populateLikes. For example,
	 * a count of 999 becomes 1000, so the label changes from the full number to "1k" followed by
	 * the likes string. When getUserLike returns null, nothing changes.
	 */
	protected void addUserToLikeList()
	{
		Like user = getUserLike(mPhoto.source);
		if (user != null)
		{
			if (mPhoto.likes == null)
			{
				mPhoto.likes = new Likes();
				mPhoto.likes.likeList = new ArrayList<>();
			}
			else if (mPhoto.likes.likeList == null)
			{
				mPhoto.likes.likeList = new ArrayList<>();
			}

			// add user to the front of the list
			mPhoto.likes.likeList.add(0, user);

			// increment like count and repopulate like views
			mPhoto.likes.count++;
			populateLikes(mPhoto.likes.likeList, mPhoto.likes.count);
		}
	}

	/**
	 * Returns a new list holding only the entries that have a user whose id differs from the
	 * current user's. The input list itself is left as it is, and callers assign the result back.
	 */
	protected ArrayList<Like> removeUser(List<Like> likeList)
	{
		Like checkLike = getUserLike(mPhoto.source);

		ArrayList<Like> newList = new ArrayList<>();
		for (Like like : likeList)
		{
			if (like.user != null && checkLike.user != null && !like.user.id.equals(checkLike.user.id))
			{
				newList.add(like);
			}
		}

		return newList;
	}

	/**
	 * Counterpart of addUserToLikeList: it swaps in the filtered list, decrements the count and
	 * refreshes the label. It expects mPhoto.likes to be non-null, which holds after
	 * addUserToLikeList has run or when isUserInList found the user. For example, a count of 1
	 * becomes 0, and the likes part then drops out of the label.
	 */
	protected void removeUserFromLikeList()
	{
		mPhoto.likes.likeList = removeUser(mPhoto.likes.likeList);

		mPhoto.likes.count--;
		populateLikes(mPhoto.likes.likeList, mPhoto.likes.count);
	}

	/**
	 * Moves the current user's Like to the front by filtering it out and reinserting it at index
	 * 0. The count stays the same because the entry is only moved. A zero count returns early.
	 */
	protected void setUserOnTop()
	{
		if (mPhoto == null || mPhoto.likes.count == 0)
		{
			return;
		}

		Like checkLike = getUserLike(mPhoto.source);
		if (checkLike != null)
		{
			if (isUserInList(mPhoto.likes.likeList, checkLike))
			{
				mPhoto.likes.likeList = removeUser(mPhoto.likes.likeList);
				mPhoto.likes.likeList.add(0, checkLike);
			}
		}
	}

	/**
	 * Returns null instead of an empty string when there is no username; setText with null clears
	 * the view either way.
	 */
	protected String getUsername()
	{
		if (mPhoto.user != null && mPhoto.user.username != null && !mPhoto.user.username.equals(""))
		{
			return mPhoto.user.username;
		}
		return null;
	}

	/**
	 * caption.createdTime is parsed as a numeric string before formatting, so a non-numeric value
	 * throws NumberFormatException. A photo without a caption or time gets an empty date.
	 */
	protected String getDate()
	{
		return mPhoto.caption != null && mPhoto.caption.createdTime != null ? DateTimeUtil.getInstaDate(getContext(),
			Long.parseLong(mPhoto.caption.createdTime)) : "";
	}

	/**
	 * Besides returning the caption text, this lays out the header row. With a caption, the row
	 * becomes horizontal and vertically centred and the caption view is shown. Without one, the
	 * row stacks vertically, left-aligned, the caption view is hidden, and the method returns an
	 * empty string.
	 */
	protected String getCaption(LinearLayout captionLayout, TextView textView)
	{
		String output = "";
		if (mPhoto.caption != null && mPhoto.caption.text != null && mPhoto.caption.text.length() > 0)
		{
			captionLayout.setOrientation(LinearLayout.HORIZONTAL);
			captionLayout.setGravity(Gravity.CENTER_VERTICAL);
			output = mPhoto.caption.text;

			textView.setVisibility(VISIBLE);
		}
		else
		{
			captionLayout.setOrientation(LinearLayout.VERTICAL);
			captionLayout.setGravity(Gravity.LEFT);
			textView.setVisibility(GONE);
		}

		return output;
	}

	/**
	 * Builds the counts label from mPhoto's like and comment counts. Counts are shortened by
	 * integer division: 1 uses the singular string, 2 to 999 print in full, 1000 to 999999 print
	 * as thousands with "k", and a million or more print as millions with "M". For example, 1500
	 * likes and 2300000 comments give "1k" plus the likes string, two spaces, then "2M" plus the
	 * comments string. A zero or missing count leaves that part out.
	 */
	protected String getLikesAndComments(ImageView like, ImageView comment)
	{
		String output = "";

		if (mPhoto.likes != null && mPhoto.likes.count > 0)
		{
			if (mPhoto.likes.count == 1)
				output = mPhoto.likes.count + " " + getResources().getString(R.string.social_like);
			else if (mPhoto.likes.count < 1000)
				output = mPhoto.likes.count + " " + getResources().getString(R.string.social_likes);
			else if (mPhoto.likes.count >= 1000000)
				output = mPhoto.likes.count / 1000000 + "M " + getResources().getString(R.string.social_likes);
			else
				output = mPhoto.likes.count / 1000 + "k " + getResources().getString(R.string.social_likes);
		}

		if (mPhoto.comments != null && mPhoto.comments.count > 0)
		{
			// The two-space separator is added only when the likes part is non-empty.
			if (!output.equals(""))
				output += "  ";

			if (mPhoto.comments.count == 1)
				output += mPhoto.comments.count + " " + getResources().getString(R.string.social_comment);
			else if (mPhoto.comments.count < 1000)
				output += mPhoto.comments.count + " " + getResources().getString(R.string.social_comments);
			else if (mPhoto.comments.count >= 1000000)
				output += mPhoto.comments.count / 1000000 + "M " + getResources().getString(R.string.social_comments);
			else
				output += mPhoto.comments.count / 1000 + "k " + getResources().getString(R.string.social_comments);
		}

		return output;
	}

	/**
	 * Copies the cached bytes for a URL out of the request queue's DiskBasedCache into a new
	 * timestamped JPEG under DCIM/Dayframe on external storage, then has the media scanner index
	 * that file. It returns the file, or null when the app reference is gone, the cache is null,
	 * or any step throws. Exceptions are logged and not rethrown. The app must be a
	 * DayFrameAppImpl whose queue uses a DiskBasedCache, or the cast throws into the catch.
	 */
	protected File getFile(String strLocalImageUrl)
	{
		File outputFile = null;

		try
		{
			DayFrameAppImpl app = (DayFrameAppImpl) mAppRef.get();

			if (app == null)
				return null;

			DiskBasedCache diskBasedCache = (DiskBasedCache) ((app.getRequestQueue()).getCache());


			if (diskBasedCache != null)
			{

				File dcimDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Dayframe");
				if (!dcimDir.exists())
				{
					dcimDir.mkdirs();
				}
				URLEncoder.encode(strLocalImageUrl, "UTF-8");

				// File names have one-second resolution, so two saves in the same second map to
				// the same name. The length check below then skips the write and returns the
				// existing file.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String imageFileName = timeStamp + ".jpg";

				File outputFileT = new File(dcimDir, imageFileName);
				outputFileT.setLastModified(System.currentTimeMillis());

				L.d("file length: %d - (%s)", outputFileT.length(), imageFileName);
				// Writes only when the target is absent or empty, since length() is 0 for a
				// missing file.
				if (outputFileT.length() <= 0)
				{
					// DiskBasedCache.get returns null for a URL that is not cached, so reading its
					// data throws and ends in the catch, which returns null.
					byte[] data = diskBasedCache.get(strLocalImageUrl).data;

					FileOutputStream imageOutFile = new FileOutputStream(outputFileT);
					imageOutFile.write(data);
					imageOutFile.close();

					// Registers the new file with the media scanner so gallery apps can see it.
					// The completion callback only logs.
					MediaScannerConnection.scanFile(getContext(), new String[]
					{
						outputFileT.toString()
					}, null, new MediaScannerConnection.OnScanCompletedListener()
					{
						public void onScanCompleted(String path, Uri uri)
						{
							L.i("ExternalStorage", "Scanned " + path + ":", new Object[0]);
						}
					});
				}
				
				outputFile = outputFileT;
			}
		}
		catch (Exception e)
		{
			ExceptionLogger.log(e);
			e.printStackTrace();
		}

		return outputFile;
	}

	/**
	 * Linear scan that compares user ids and stops at the first match. It returns false when
	 * either argument is null. Entries with a null user are skipped, but checkLike must carry a
	 * user with an id or the comparison throws.
	 */
	public boolean isUserInList(List<Like> likes, Like checkLike)
	{
		boolean inList = false;
		if (likes != null && checkLike != null)
		{
			L.d("likes size(): %d", likes.size());

			for (Like like : likes)
			{
				if (like.user != null && like.user.id.equals(checkLike.user.id))
				{
					inList = true;
					L.d("like userid: %s", like.user.id);
					L.d("checkLike user id: %s", checkLike.user.id);
					break;
				}
			}

			L.d("isUserInList: %s", inList);
		}
		return inList;
	}

	/**
	 * Flickr is the one source whose likers are fetched separately. The reply reaches
	 * ListLikesListener and is written back through populateLikes, while other sources use the
	 * likes already in mPhoto.
	 */
	protected void pullLikeDetails()
	{
        PhotoApp app = mAppRef.get();
        if (app == null)
            return;

		if (mPhoto.source.equals(PhotoSource.Flickr))
		{
			FlickrPhotostream.getLikeList(app, mPhoto.id, mLikeListListener);
		}
	}

	/**
	 * Sets the like button's selected state from whether the current user is in mPhoto's like
	 * list. When the source yields no user Like, the button keeps its previous state.
	 */
	protected void setLikeBtnOnPhoto()
	{
		if (mPhoto == null)
			return;

		Like checkLike = getUserLike(mPhoto.source);
		if (checkLike != null)
		{
			L.d("like user firstName: %s", checkLike.user.firstName);
			if (isUserInList(mPhoto.likes != null ? mPhoto.likes.likeList : null, checkLike))
			{
				mImageViewLike.setSelected(true);
			}
			else
			{
				mImageViewLike.setSelected(false);
			}
		}

	}

	/**
	 * Method to get the icon of the social network that the photo came from. Sets this icon to the mSourceIcon View.
	 */
	protected void setSourceIcon()
	{
		// Any source not listed here, including Gallery and Folder, falls through to the gallery
		// icon.
		int drawableId = PhotoSource.Instagram.equals(mPhoto.source) ? R.drawable.ic_social_thumb_instagram : PhotoSource.Facebook
			.equals(mPhoto.source) ? R.drawable.ic_social_thumb_facebook : PhotoSource.Tumblr.equals(mPhoto.source) ? R.drawable.ic_social_thumb_tumblr
			: PhotoSource.Flickr.equals(mPhoto.source) ? R.drawable.ic_social_thumb_flickr : PhotoSource.Twitter.equals(mPhoto.source) ? R.drawable.ic_social_thumb_twitter
			: PhotoSource.FiveHundredPx.equals(mPhoto.source) ? R.drawable.ic_social_thumb_fivehundredpx : PhotoSource.Dropbox.equals(mPhoto.source) ? R.drawable.ic_social_thumb_dropbox
			: PhotoSource.GooglePlus.equals(mPhoto.source) ? R.drawable.ic_social_thumb_google_plus : R.drawable.ic_social_thumb_gallery;
		Drawable icon = getResources().getDrawable(drawableId);
		mSourceIcon.setImageDrawable(icon);
	}

	/**
	 * The comment button's image follows the stored voice-mode preference. The long-press handler
	 * in showDetails flips that preference and calls this again.
	 */
	protected void setCommentBtnImage()
	{
		if (DayFramePrefsUtil.getVoiceModePref(getContext()))
			mImageViewComment.setImageResource(R.drawable.btn_comment_voice);
		else
			mImageViewComment.setImageResource(R.drawable.btn_comment);
	}

	/**
	 * Fills in and wires the details panel, and must run after init. Gallery and folder photos
	 * return before the panel is made visible. For other sources mPhoto.user must be non-null,
	 * because its profilePicUrl is read directly. Each tap that leads away from the slideshow
	 * first calls mOnPauseListener.onPause. Calling this again re-reads mPhoto and replaces the
	 * click listeners.
	 */
	public void showDetails()
	{
        PhotoApp app = mAppRef.get();
        if (app == null)
            return;

        // none of these values are available for photos from the local gallery
		if (PhotoSource.Gallery.equals(mPhoto.source) || PhotoSource.Folder.equals(mPhoto.source))
		{
			return;
		}

		findViewById(R.id.details).setVisibility(View.VISIBLE);

		// The startsWith test accepts both http and https URLs. Any other value leaves the avatar
		// without an image or click handling.
		if (mPhoto.user.profilePicUrl != null && mPhoto.user.profilePicUrl.length() > 0 && mPhoto.user.profilePicUrl.startsWith("http"))
		{
			RoundedNetworkImageView view = (RoundedNetworkImageView) findViewById(R.id.avatar);
			view.setImageUrl(mPhoto.user.profilePicUrl, app.getImageLoader());
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mOnPauseListener != null)
						mOnPauseListener.onPause();

					onUserNameClick();
				}
			});

			// A long press only pauses the slideshow and consumes the event, so no click follows.
			view.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if (mOnPauseListener != null)
						mOnPauseListener.onPause();

					return true;
				}
			});
		}

		LinearLayout userHeader = (LinearLayout) findViewById(R.id.userRow);
		LinearLayout details = (LinearLayout) findViewById(R.id.detailsLayout);

		setSourceIcon();

		mTextViewUserName.setText(getUsername());
		mTextViewDate.setText(getDate());
		mTextViewLikesComments.setText(getLikesAndComments(mImageViewLike, mImageViewComment));
		mTextViewCaption = (TextView) findViewById(R.id.caption);
		mTextViewCaption.setText(getCaption(userHeader, mTextViewCaption));
		mTextViewCaption.append("\u200B");

		if (mPhoto != null)
		{
			// In case of Caption(description) - implementing Instagram Deep Linking.
			if (mPhoto.source.equals(PhotoSource.Instagram) && Util.isAppInstalled(getContext(), INSTAGRAM_PACKAGE))
			{
				mTextViewCaption.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Adds FLAG_ACTIVITY_NEW_TASK so the intent can start from a non-Activity
						// context. With the package installed, this ACTION_VIEW on the post URL
						// may be handled by that app.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPhoto.getPostUrl()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContextRef.get().startActivity(intent);
					}
				});
			}
		}

		// The like state is refreshed each time the panel is shown. A Flickr liker fetch is
		// requested, then the button is synced with the current list, and the Flickr reply later
		// updates the count text.
		if (mShowLikes)
		{
			mImageViewLike.setVisibility(VISIBLE);
			pullLikeDetails();
			setLikeBtnOnPhoto();
			mImageViewLike.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					like();
					DayframeAnalyticsUtil.logSlideshowLike(false, mPhoto);
				}
			});
		}
		else mImageViewLike.setVisibility(GONE);

		if (mShowComments)
		{
			mImageViewComment.setVisibility(VISIBLE);
			setCommentBtnImage();
			mImageViewComment.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Voice mode needs an Activity to start the recognizer for a result. When the
					// preference is off or the context is not an Activity, the typed comment
					// dialog opens instead.
					if (mContextRef.get() != null && DayFramePrefsUtil.getVoiceModePref(mContextRef.get()) && mContextRef.get() instanceof Activity)
					{
						Activity activity = (Activity) mContextRef.get();
						startVoiceRecognition(activity);
						DayframeAnalyticsUtil.logSlideshowCommentClick(true, mPhoto);
					}
					else if (mContextRef.get() != null)
					{
						onComment(mContextRef.get(), "");
						DayframeAnalyticsUtil.logSlideshowCommentClick(false, mPhoto);
					}
				}
			});

			mImageViewComment.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					// A long press only toggles voice mode in preferences and updates the icon; it
					// does not start a comment.
					boolean voiceMode = DayFramePrefsUtil.getVoiceModePref(getContext());
					DayFramePrefsUtil.setVoiceModePref(getContext(), !voiceMode);

					// update the icon
					setCommentBtnImage();
					return true;
				}
			});
		}
		else mImageViewComment.setVisibility(GONE);

		// When share is off the button is hidden. When it is on, its visibility is left as the
		// layout sets it.
		if (mShowShare)
		{
			mImageViewShare.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mOnPauseListener != null)
						mOnPauseListener.onPause();

					onShareClick();
				}
			});
		}
		else mImageViewShare.setVisibility(GONE);

		mTextViewUserName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnPauseListener != null)
					mOnPauseListener.onPause();

				onUserNameClick();
			}
		});

		mTextViewDate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnPauseListener != null)
					mOnPauseListener.onPause();

				openOriginalPost();
			}
		});

		// Taps on the whole details layout, like taps on the date, open the original post.
		details.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mOnPauseListener != null)
					mOnPauseListener.onPause();

				openOriginalPost();
			}
		});
	}

	/**
	 * Flips mShowLikes and shows or hides the given view. The like button itself is updated only
	 * on the next showDetails call.
	 */
	protected void toggleLikes(TextView view)
	{
		mShowLikes = !mShowLikes;
		view.setVisibility(mShowLikes ? VISIBLE : GONE);
	}

	/**
	 * Called by the host activity. The recognizer's first result goes to the comment dialog, which
	 * capitalises its first letter. A cancelled recognition with null data posts nothing, and
	 * mVoiceRunning is cleared for every request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == COMMENT_REQUEST_CODE && data != null)
		{
			// Populate the list with the String values the recognition engine thought it heard
			ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			L.d("VoiceComment: %s", suggestedWords.toString());
			if (suggestedWords.size() > 0 && mContextRef.get() != null)
				onComment(mContextRef.get(), suggestedWords.get(0).toString());
		}
		mVoiceRunning = false;
	}

	/**
	 * Shows a prime-only notice when the user does not have prime enabled.
	 */
	@Deprecated
	public void onAddToPlaylist(View v)
	{
		if (!DayFrameUtil.isPrimeEnabled(getContext()))
		{
			Util.makeToast(getContext(), R.string.only_in_prime, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sends an unfollow for mPhoto's author on the four services handled here, and other sources
	 * do nothing. Tumblr identifies the author by website and the others by user id. Instagram
	 * goes through postUserRelationship with the "unfollow" action, so its reply reaches
	 * mFollowListener.
	 */
	public void unfollow()
	{
		if (PhotoSource.Tumblr.equals(mPhoto.source))
		{
			TumblrPhotostream.postUserUnfollow(mAppRef.get(), mPhoto.user.getWebsite(), mUnfollowListener);
		}
		else if (PhotoSource.Instagram.equals(mPhoto.source))
		{
			InstagramPhotostream.postUserRelationship(mAppRef.get(), mPhoto.user.id, "unfollow", mFollowListener);
		}
		else if (PhotoSource.Twitter.equals(mPhoto.source))
		{
			TwitterPhotostream.postUnfollow(mAppRef.get(), mPhoto.user.id, mUnfollowListener);
		}
		else if (PhotoSource.FiveHundredPx.equals(mPhoto.source))
		{
			FiveHundredPxPhotostream.postUserUnfollow(mAppRef.get(), mPhoto.user.id, mUnfollowListener);
		}
	}

	/**
	 * Mirror of unfollow with the follow calls. Each of the four services reports to
	 * mFollowListener.
	 */
	public void follow()
	{
		if (PhotoSource.Tumblr.equals(mPhoto.source))
		{
			TumblrPhotostream.postUserFollow(mAppRef.get(), mPhoto.user.getWebsite(), mFollowListener);
		}
		else if (PhotoSource.Instagram.equals(mPhoto.source))
		{
			InstagramPhotostream.postUserRelationship(mAppRef.get(), mPhoto.user.id, "follow", mFollowListener);
		}
		else if (PhotoSource.Twitter.equals(mPhoto.source))
		{
			TwitterPhotostream.postFollow(mAppRef.get(), mPhoto.user.id, mFollowListener);
		}
		else if (PhotoSource.FiveHundredPx.equals(mPhoto.source))
		{
			FiveHundredPxPhotostream.postUserFollow(mAppRef.get(), mPhoto.user.id, mFollowListener);
		}
	}

	/**
	 * Entry point of the deprecated follow menu. The status lookup ends in getContextMenu.
	 */
	@Deprecated
	public void follow(View view, User user)
	{
		getUsersFollowStatus(view, user);
	}

	/**
	 * Asks the user's service whether the signed-in account follows them, then shows a menu whose
	 * first row reads follow or unfollow according to the answer. On failure it dismisses the
	 * progress dialog and resumes the slideshow, so showProgressDialog must have run before this.
	 * Sources without a lookup go straight to the menu with hasFollow false.
	 */
	@Deprecated
	public void getUsersFollowStatus(final View v, final User user)
	{

        if (PhotoSource.Tumblr.equals(user.source))
		{
            mPhotoApiManager.getTumblr().isUserFollow(getContext(), user.username, new BooleanListener()
            {
                public void onSuccess(boolean isFollowed)
                {
                    getContextMenu(v, user, isFollowed);
                }

                public void onFailure(int statusCode, String error, Exception exception)
                {
                    dismissProgressDialog();
                    resumeSlideshow();
                }
            });
		}
		else if (PhotoSource.Instagram.equals(user.source))
		{
            mPhotoApiManager.getInstagram().getRelationship(getContext(), user.id, new BooleanListener()
            {
                public void onSuccess(boolean isFollowed)
                {
                    getContextMenu(v, user, isFollowed);
                }

                public void onFailure(int statusCode, String error, Exception exception)
                {
                    dismissProgressDialog();
                    resumeSlideshow();
                }
            });
		}
		else if (PhotoSource.Twitter.equals(user.source))
		{
            mPhotoApiManager.getTwitter().getFollow(getContext(), user.id, new BooleanListener()
            {
                public void onSuccess(boolean isFollowed)
                {
                    getContextMenu(v, user, isFollowed);
                }

                public void onFailure(int statusCode, String error, Exception exception)
                {
                    dismissProgressDialog();
                    resumeSlideshow();
                }
            });
		}
		else if (PhotoSource.FiveHundredPx.equals(user.source))
		{
            mPhotoApiManager.getFiveHundredPx().isUserFollow(getContext(), user.id, new BooleanListener()
            {
                public void onSuccess(boolean isFollowed)
                {
                    getContextMenu(v, user, isFollowed);
                }

                public void onFailure(int statusCode, String error, Exception exception)
                {
                    dismissProgressDialog();
                    resumeSlideshow();
                }
            });
		}
        else
        {
            this.getContextMenu(v, user, false);
        }
	}
	
	public Intent getOpenFacebookIntent(Context context, User user) {

		Intent intent;
		try {
		    context.getPackageManager()
			    .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + user.id)); //Trys to make intent with FB's URI
		} catch (Exception e) {
		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + user.username)); //Catches and opens a url to the desired page
	        }
		
		return intent;		
    }

	/**
	 * Opens the author's profile only when the user has a non-empty website and a non-null
	 * username. Facebook photos use getOpenFacebookIntent and other sources view the website URL.
	 * Any failure, such as no activity handling the intent, is logged and not rethrown.
	 */
	public void onUserNameClick()
	{
		if (mPhoto != null)
		{
			try
			{
                if (mPhoto.user != null && !TextUtils.isEmpty(mPhoto.user.getWebsite()))
				{
                    User u = mPhoto.user;

					if (u.username != null)
					{
						Intent i = null;
						if (mPhoto.source.equals(PhotoSource.Facebook))
						{
							i = getOpenFacebookIntent(getContext(), u);
						    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
						}
						else
						{
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(u.getWebsite()));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}

						getContext().startActivity(i);
					}
				}
			}
			catch (Exception e)
			{
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Assembles text from the caption, author, relative time and post URL, then saves the
	 * device-optimal image through getFile and shows "Saved!" when a file comes back. For example,
	 * a caption "Sunset" by someuser yields "Sunset", a blank line, "via someuser / " and the
	 * short relative time, then a blank line and the post URL.
	 */
	protected void onShareClick()
	{

		StringBuilder share = new StringBuilder();
		if (mPhoto.caption != null && mPhoto.caption.text != null && !"".equals(mPhoto.caption.text))
		{
			share.append(mPhoto.caption.text);
			share.append("\n\n");
		}
		if (mPhoto.user != null && mPhoto.user.username != null)
		{
			share.append("via ");
			share.append(mPhoto.user.username);
		}
		if (mPhoto.caption != null && mPhoto.caption.createdTime != null)
		{
			// The " / " separator is added only when caption or author text came before it.
			if (!share.toString().equals(""))
			{
				share.append(" / ");
			}

			long timestamp = Long.parseLong(mPhoto.caption.createdTime);
			share.append(DateTimeUtil.getShortRelativeDateFromLong(getContext(), timestamp));
		}

		L.d("mPhoto.getPostUrl(): %s", mPhoto.getPostUrl());


		share.append("\n\n");
		share.append(mPhoto.getPostUrl());


		// getOptimalImage picks the image variant for this context; only its url is used here.
		String photoUrl = mPhoto.getOptimalImage(getContext()).url;

		// Only http and https images are saved, because getFile looks them up in the network cache
		// by URL.
		if (photoUrl != null && photoUrl.startsWith("http"))
		{
            if (getFile(photoUrl) != null)
            {
                Util.makeToast(getContext(), "Saved!", Toast.LENGTH_SHORT);
            }
		}
	}

	/**
	 * Does nothing when the post URL is null or empty.
	 */
	public void openOriginalPost()
	{
		if (mPhoto.getPostUrl() != null && !mPhoto.getPostUrl().equals(""))
		{
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(mPhoto.getPostUrl()));
			browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(browse);
		}
	}

	/**
	 * Always writes the count but writes the list only for non-Flickr sources. A Flickr photo
	 * therefore keeps its existing likeList object while its count follows the fetched or edited
	 * number. The label is then rebuilt, and mPhoto.likes must be non-null.
	 */
	protected void populateLikes(List<Like> likes, int count)
	{
		L.d("count: %d", count);
		mPhoto.likes.count = count;

		if (!mPhoto.source.equals(PhotoSource.Flickr))
		{
			mPhoto.likes.likeList = likes;
		}

		mTextViewLikesComments.setText(getLikesAndComments(mImageViewLike, mImageViewComment));
	}

	/**
	 * Maps a source to that service's current user, wrapped as a Like. Facebook reads it from
	 * FacebookSelfPhotos, whereas the Facebook branch in like() asks FacebookPhotostream. The
	 * result is null for other sources or when the app is gone, and source must be non-null
	 * because getCode is logged first.
	 */
	public Like getUserLike(PhotoSource source)
	{
		Like like = null;

        PhotoApp app = mAppRef.get();
        if (app == null)
            return like;

        L.d("source: %s", source.getCode());

		if (PhotoSource.Facebook.equals(source))
		{
			like = FacebookSelfPhotos.getLikeUser(app);
		}
		else if (PhotoSource.Instagram.equals(source))
		{
			like = InstagramPhotostream.getLikeUser(app);
		}
		else if (PhotoSource.Flickr.equals(source))
		{
			like = FlickrPhotostream.getLikeUser(app);
		}
		else if (PhotoSource.Tumblr.equals(source))
		{
			like = TumblrPhotostream.getLikeUser(app);
		}
		else if (PhotoSource.FiveHundredPx.equals(source))
		{
			like = FiveHundredPxPhotostream.getLikeUser(app);
		}
		else if (PhotoSource.Twitter.equals(source))
		{
			like = TwitterPhotostream.getLikeUser(app);
		}

		return like;
	}
	
	/**
	 * Same mapping as getUserLike but returns the signed-in User, which createComment uses as the
	 * author of a locally added comment.
	 */
	protected User getUser(PhotoSource source)
	{
		User user = null;

        PhotoApp app = mAppRef.get();
        if (app == null)
            return user;

		if (PhotoSource.Instagram.equals(source))
		{
			user = InstagramPhotostream.getUser(app);
		}
		else if (PhotoSource.Facebook.equals(source))
		{
			user = FacebookPhotostream.getUser(app);
		}
		else if (PhotoSource.Twitter.equals(source))
		{
			user = TwitterPhotostream.getUser(app);
		}
		else if (PhotoSource.Flickr.equals(source))
		{
			user = FlickrPhotostream.getUser(app);
		}
		else if (PhotoSource.Tumblr.equals(source))
		{
			user = TumblrPhotostream.getUser(app);
		}
		else if (PhotoSource.FiveHundredPx.equals(source))
		{
			user = FiveHundredPxPhotostream.getUser(app);
		}

		return user;
	}

	protected Comment createComment(String text)
	{
		Comment comment = new Comment();
		comment.text = text;
		comment.user = getUser(mPhoto.source);
		comment.createdTime = String.valueOf(new Date().getTime());
		comment.id = "";
		return comment;
	}

	/**
	 * Inserts at index 0, where CommentListener and removeCommetFromList look for the pending
	 * comment. It runs only when the photo already has a comment list, so for other photos neither
	 * the count nor the label changes.
	 */
	protected void addCommentToList(String text)
	{
		if (mPhoto.comments != null && mPhoto.comments.commentList != null)
		{
			Comment comment = createComment(text);

			// add to the front of the array
			mPhoto.comments.commentList.add(0, comment);

			// increment comment count
			mPhoto.comments.count++;

			// update comment view
			updateCommentView(true);

			// update text view
			mTextViewLikesComments.setText(getLikesAndComments(mImageViewLike, mImageViewComment));
		}
	}

	/**
	 * Undo for addCommentToList: it removes index 0, decrements the count, calls the comment-view
	 * hook with false and rebuilds the label. An empty or missing list leaves everything as it is.
	 */
	protected void removeCommetFromList(Photo photo, ImageView view)
	{
		if (photo.comments != null && photo.comments.commentList != null && photo.comments.commentList.size() > 0)
		{
			// remove from the front
			photo.comments.commentList.remove(0);

			// decrement count
			photo.comments.count--;

			// update comment view
			updateCommentView(false);

			// update text view
			mTextViewLikesComments.setText(getLikesAndComments(mImageViewLike, mImageViewComment));
		}
	}

	/**
	 * Hook called after a local comment add (true) or removal (false). It is empty here, and
	 * subclasses may override it to refresh a visible comment list.
	 */
	protected void updateCommentView(boolean add)
	{
	}

	/**
	 * Delegates to Photostream.isAuthenticated and returns false when the app is gone.
	 */
	protected boolean isAuthenticated(PhotoSource source)
	{
		PhotoApp app = mAppRef.get();
		if (app == null)
			return false;

		return Photostream.isAuthenticated(source, app);
	}

	/**
	 * Posts the comment to the photo's service and, for the handled sources, adds it to mPhoto
	 * right after the request is issued, before any reply. An unauthenticated source or one
	 * outside the branches posts nothing and adds nothing locally.
	 */
	protected void sendComment(Context context, String comment, Photostream.OnCommentListener listener,
			Photostream.OnAuthorizeListener authListener, ImageView imageViewComment)
	{
        PhotoApp app = mAppRef.get();
        if (app == null)
            return;

        if (mContextRef != null)
		{
			context = mContextRef.get();
			if (context == null && !(context instanceof Activity))
			{
				return;
			}
		}

		// comments are only posted when authenticated with the photo's source
		if (isAuthenticated(mPhoto.source))
		{
			if (PhotoSource.Facebook.equals(mPhoto.source))
			{
				FacebookPhotostream.postComment(app, context, mPhoto.postId, mPhoto.objectId, comment, listener);
			}
			else if (PhotoSource.Instagram.equals(mPhoto.source))
			{
				InstagramPhotostream.postComment(app, mPhoto.id, comment, listener);
			}
			else if (PhotoSource.Flickr.equals(mPhoto.source))
			{
				FlickrPhotostream.postComment(app, mPhoto.id, comment, listener);
			}
			else if (PhotoSource.Tumblr.equals(mPhoto.source))
			{
				L.d("reblogKey: %s", mPhoto.reblogKey);
				// On Tumblr the comment goes out as a reblog of the post with the text attached,
				// which needs the reblogKey and the author's username.
				TumblrPhotostream.postReblog(app, mPhoto.id, mPhoto.reblogKey, mPhoto.user.username, comment, listener);
			}
			else if (PhotoSource.FiveHundredPx.equals(mPhoto.source))
			{
				FiveHundredPxPhotostream.postComment(app, mPhoto.id, comment, listener);
			}
			else if (PhotoSource.GooglePlus.equals(mPhoto.source))
			{
				// Google Plus identifies the photo by author id, albumId and photo id, and takes
				// the listener before the text.
				GooglePlusPhotostream.postComment(app, mPhoto.user.id, mPhoto.albumId, mPhoto.id, listener, comment);
			}
			else
			{
				return;
			}

			addCommentToList(comment);
		}
		else
		{
			L.e("user is not authenticated, cannot comment");
		}
	}

	/**
	 * Shows the add-comment dialog on the given context, which must be able to host a dialog. The
	 * slideshow is paused just before the dialog shows, and the Post and Cancel buttons resume it.
	 * Post sends the text through sendComment with the shared comment and authorize listeners.
	 */
	protected void onComment(Context context, String commentText)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle(context.getString(R.string.add_comment));

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout promptsView = (RelativeLayout) li.inflate(R.layout.dialog_enter_text, null);

		final EditText input = (EditText) promptsView.findViewById(R.id.text);

		// use the text entry layout as the dialog's content
		alertDialogBuilder.setView(promptsView);

		// Captured so that Post uses the context the dialog was built with. sendComment still
		// switches to mContextRef when that is set.
		final Context commentContext = context;
		// set dialog message
		alertDialogBuilder.setPositiveButton(context.getString(R.string.post), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String comment = input.getText().toString();
				sendComment(commentContext, comment, mPostCommentListener, mAuthListener, mImageViewComment);

				if (mOnPauseListener != null)
					mOnPauseListener.onResume();
			}
		});

		alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				L.d("OnCancelled");
				if (mOnPauseListener != null)
					mOnPauseListener.onResume();
			}
		});

		input.setMinLines(2);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);

		// The comment button and the no-recognizer fallback pass the "" literal, which gets a hint
		// and asks for the soft keyboard. Speech results take the prefill branch.
		if (commentText == "")
		{
			input.setHint(context.getString(R.string.enter_comment));
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		else
		{
			// Capitalises only the first character; for example "nice shot" becomes "Nice shot",
			// with the cursor at the end. substring(0, 1) needs at least one character.
			input.setText(commentText.substring(0, 1).toUpperCase() + commentText.substring(1));
			input.setSelection(input.getText().length());
		}

		if (mOnPauseListener != null)
			mOnPauseListener.onPause();

		// show it
		alertDialog.show();
	}

	public void resumeSlideshow()
	{
		if (mOnPauseListener != null)
		{
			mOnPauseListener.onResume();
		}
	}

    /**
     * Dismisses the progress dialog, then shows a list dialog built by getContextMenuList on the
     * root view's context. When both rows exist, follow or unfollow is at position 0 and
     * add-to-playlist at 1. After any choice the dialog closes and the slideshow resumes.
     */
    @Deprecated
	public void getContextMenu(final View v, final User user, final boolean hasFollow)
	{
        this.dismissProgressDialog();
		ArrayAdapter<String> adapter = this.getContextMenuList(hasFollow, user);


        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A one-item menu whose only row is add-to-playlist means the follow entry was
				// left out. Positions 0 and 1 apply only when follow is present.
				if (adapter.getCount() == 1 && getContext().getString(R.string.add_to_playlist).equals(adapter.getItem(0)))
				{
					// select to add to playlist
					onAddToPlaylist(v);
				}
				else
				{
					if (which == 0)
					{
						if (hasFollow)
						{
							unfollow();
						}
						else
						{
							follow();
						}
					}
					else if (which == 1)
					{
						// select to add to playlist
						onAddToPlaylist(v);
					}
				}

				dialog.dismiss();
				
				resumeSlideshow();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The follow or unfollow row, chosen by hasFollow, is added only for sources outside the
	 * excluded set. The playlist row is added only for prime users. The adapter can end up empty,
	 * for example for a Flickr user without prime.
	 */
	public ArrayAdapter<String> getContextMenuList(final boolean hasFollow, User user)
	{
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);

        if (user.source != PhotoSource.Facebook && user.source != PhotoSource.Dropbox && user.source != PhotoSource.Deviant
                && user.source != PhotoSource.Flickr && user.source != PhotoSource.Folder && user.source != PhotoSource.Gallery
                && user.source != PhotoSource.GooglePlus)
        {
            if (hasFollow)
            {
                adapter.add(getContext().getString(R.string.unfollow));
            }
            else
            {
                adapter.add(getContext().getString(R.string.follow));
            }
        }

        if (DayFrameUtil.isPrimeEnabled(getContext()))
        {
            adapter.add(getContext().getString(R.string.add_to_playlist));
        }
		return adapter;
	}

	/**
	 * Method to display and show a progress dialog when the details view is being acted on (showing follow dialog and
	 * processing a follow action) Callers should call dismissProgressDialog() at completion of their method to dismiss
	 * this.
	 */
	public void showProgressDialog(View v)
	{
		// Built on the root view's context. Each call creates a new dialog and overwrites
		// mProgressDialog.
		mProgressDialog = new ProgressDialog(v.getRootView().getContext());
		mProgressDialog.setTitle(null);
		mProgressDialog.setMessage(getContext().getString(R.string.getting_follow_status));
		mProgressDialog.show();
	}

	/**
	 * If the progress dialog is showing, dismiss it.
	 */
	public void dismissProgressDialog()
	{
		// Needs showProgressDialog to have run at least once, since mProgressDialog is not created
		// anywhere else.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Sets mVoiceRunning, then falls back to the typed dialog when no activity resolves
	 * ACTION_RECOGNIZE_SPEECH. Otherwise it pauses the slideshow and starts free-form recognition
	 * for a result under COMMENT_REQUEST_CODE, which the host forwards to onActivityResult.
	 */
	protected void startVoiceRecognition(Activity activity)
	{
		L.d("activity: %s", activity);
		mVoiceRunning = true;

		// fall back to the text dialog when no speech recognizer is installed
		if (activity.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0)
		{
			onComment(activity, "");
		}
		else
		{
			if (mOnPauseListener != null)
				mOnPauseListener.onPause();

			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say what you think...");
			try
			{
				// A matching activity can still fail to launch. ActivityNotFoundException is
				// logged and not rethrown.
				activity.startActivityForResult(intent, COMMENT_REQUEST_CODE);
			}
			catch (ActivityNotFoundException e)
			{
				ExceptionLogger.log(e);
				e.printStackTrace();
				L.d("Dialog failure");
			}
		}
	}

	/**
	 * Implemented by the host; resumeSlideshow and the comment dialogs call onResume, and taps
	 * that leave the view call onPause.
	 */
	public static interface OnPauseListener
	{
		public void onPause();

		public void onResume();
	}

	/**
	 * After a successful authorization with liked set, this runs the like toggle again on the
	 * view. Other outcomes and errors take no action.
	 */
	protected static class AuthorizeListener implements Photostream.OnAuthorizeListener
	{
		protected final WeakReference<PhotoDetailsView> mmParent;

		public AuthorizeListener(PhotoDetailsView view)
		{
			mmParent = new WeakReference<PhotoDetailsView>(view);
		}

		@Override
		public void onComplete(Context context, boolean isSuccess, boolean liked, String type)
		{
			PhotoDetailsView view = mmParent.get();
			if (view == null || !isSuccess)
				return;

			if (liked)
			{
				view.like();
			}
			else if (type != null && type.length() > 0)
			{
			}
		}

		@Override
		public void onError(String error)
		{
		}
	}

	/**
	 * Completes the local comment. On success with an id, it stamps the id on the comment at index
	 * 0, where addCommentToList put the pending one. Any exception, such as a photo without a
	 * comment list, is logged. On error the pending comment is removed again.
	 */
	protected static class CommentListener implements Photostream.OnCommentListener
	{
		protected final WeakReference<PhotoDetailsView> mmParent;

		public CommentListener(PhotoDetailsView view)
		{
			mmParent = new WeakReference<PhotoDetailsView>(view);
		}

		@Override
		public void onComplete(boolean isSuccess, final String id)
		{
			PhotoDetailsView view = mmParent.get();
			if (view == null)
				return;

			if (isSuccess && id != null)
			{
				try
				{
					view.mPhoto.comments.commentList.get(0).id = id;
				}
				catch (Exception e)
				{
					ExceptionLogger.log(e);
				}
			}
		}

		@Override
		public void onError(String error)
		{
			PhotoDetailsView view = mmParent.get();
			if (view == null)
				return;

			view.removeCommetFromList(view.mPhoto, view.mImageViewComment);
		}
	}

	/**
	 * When an unlike reports incomplete or fails, this marks the like button selected again. The
	 * list and count that removeUserFromLikeList changed are not touched here.
	 */
	protected static class DetailsPhotoUnLikesListener implements Photostream.OnUnlikeListener
	{
		protected final WeakReference<PhotoDetailsView> mmParent;

		public DetailsPhotoUnLikesListener(PhotoDetailsView photoView)
		{
			mmParent = new WeakReference<PhotoDetailsView>(photoView);
		}

		@Override
		public void onComplete(boolean isComplete)
		{
			PhotoDetailsView view = mmParent.get();
			if (view == null)
				return;

            if (isComplete == false)
			{
				view.mImageViewLike.setSelected(true);
			}
		}

		@Override
		public void onError(String error)
		{
			PhotoDetailsView view = mmParent.get();
			if (view == null)
				return;

            view.mImageViewLike.setSelected(true);
		}
	};

	/**
	 * Carries the Flickr liker fetch back into the view through populateLikes. An error leaves the
	 * current counts as they are.
	 */
	protected static class ListLikesListener implements Photostream.OnListLikesListener
	{
		protected final WeakReference<PhotoDetailsView> mmParent;

		public ListLikesListener(PhotoDetailsView view)
		{
			mmParent = new WeakReference<PhotoDetailsView>(view);
		}

		@Override
		public void onComplete(final List<Like> likes, final int count)
		{
			PhotoDetailsView view = mmParent.get();
			if (view == null)
				return;

			view.populateLikes(likes, count);
		}

		@Override
		public void onError(String error)
		{
		}
	}

	/**
	 * Reverses a local like when the service reports not liked or an error: it deselects the
	 * button and removes the user from the list, lowering the count. The work is posted to the
	 * main looper because Android views may only be changed on the UI thread.
	 */
	protected static class LikeListener implements Photostream.OnLikeListener
	{
		protected final WeakReference<PhotoDetailsView> mmParent;

		public LikeListener(PhotoDetailsView view)
		{
			mmParent = new WeakReference<PhotoDetailsView>(view);
		}

		@Override
		public void onComplete(final boolean isLiked)
		{
			// A new main-looper Handler is created per callback. The weak reference is read inside
			// the runnable, so a view collected before it runs is skipped.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					PhotoDetailsView view = mmParent.get();
					if (view == null)
						return;

					if (!isLiked)
					{
						view.mImageViewLike.setSelected(false);
						view.removeUserFromLikeList();
					}
				}
			});
		}

		@Override
		public void onError(String error)
		{
			// on the UI thread
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					PhotoDetailsView view = mmParent.get();
					if (view == null)
						return;

					view.mImageViewLike.setSelected(false);
					view.removeUserFromLikeList();
				}
			});
		}
	}

    /**
     * Receives follow replies and Instagram unfollow replies, because that unfollow also goes
     * through postUserRelationship. It posts to the main looper before reading the view.
     */
    protected static class FollowListener implements Photostream.OnFollowListener
    {
        protected final WeakReference<PhotoDetailsView> mmParent;

        public FollowListener(PhotoDetailsView view)
        {
            mmParent = new WeakReference<PhotoDetailsView>(view);
        }

        @Override
        public void onComplete(final boolean isFollowed)
        {
            // on the UI thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    PhotoDetailsView view = mmParent.get();
                    if ((view == null) || !isFollowed)
                        return;
                }
            });
        }

        @Override
        public void onError(String error)
        {
            // on the UI thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    PhotoDetailsView view = mmParent.get();
                    if (view == null)
                        return;
                }
            });
        }
    }

}
