/*
 * Shows one slideshow photo loaded over the network in a full-screen layout, with a social or
 * details overlay on top, and displays it either zoomed to cover the screen with an endless pan or
 * scaled to fit. setPhoto starts the load, and PhotoLoadListener then marks the view loaded and
 * calls onLoaded, which picks fill or fit from the selected playlist unless a cast session is
 * connected. Panning starts only once the image is loaded and the view has been activated,
 * whichever happens last, and onDeactivated, recycle and zoomToFit end it. Touches pass through
 * BetterGestureDetector to PhotoGestureDetector: a double tap likes the photo, a long press
 * toggles zoom mode, and a single tap goes to the host listener. mAnimatorSet is rebuilt by
 * zoomToFill and zoomToFit, and startAnimation and stopAnimiation run and end whatever it holds.
 */
package dorrarix.dayframe.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.FaceDetector;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Image;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.photos.volley.DorrarixLocalEnabledImageLoader;
import dorrarix.photos.volley.PhotoApiNetworkImageView;
import dorrarix.ui.BetterGestureDetector;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.DefaultImageError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.ref.WeakReference;
import java.util.Random;

public class PhotoView extends RelativeLayout implements View.OnTouchListener {

	protected static final int REQUEST_CODE = 1515;

	/**
	 * Timeouts handed to BetterGestureDetector in the constructor; LONG_PRESS_TIMEOUT takes the
	 * platform's double-tap timeout value.
	 */
	public static int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
	public static int LONG_PRESS_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
	public static int DOUBLE_TAP_TIMEOUT = 300;
	/**
	 * Durations in ms: the first is used for the animated zoom to fit, the second for the animated
	 * zoom back to fill.
	 */
	public static int LONG_PRESS_PRESS_SPEED = 150;
	public static int LONG_PRESS_RELEASE_SPEED = 350;

	// panning animations are always enabled
	private static final boolean ANIMATIONS_ENABLED = true;

	/**
	 * Wall-clock times written by startAnimation and stopAnimiation.
	 */
	protected long mAnimationStartTime;
	protected long mAnimationStopTime;

	protected BetterGestureDetector mGestureDetector;

	/**
	 * Held weakly so this view does not keep the app or context alive; recycle and setPhoto return
	 * early once the app reference is cleared.
	 */
	protected WeakReference<PhotoApp> mApp;
	protected WeakReference<Context> mContext;

	protected PhotoApiNetworkImageView mImage;
	protected Photo mPhoto;
	protected ProgressBar mProgressBar;
	protected ProgressDialog mProgressDialog;
	/**
	 * Last error reported by PhotoLoadListener.onError, stored even for DefaultImageError, which
	 * does not set mIsErrorLoading.
	 */
	protected VolleyError mError = null;

	protected ImageView mBigLike;
	protected LinearLayout mSocialView;
	protected ImageView mDetailBgView;

	protected AnimatorSet mAnimatorSet;
	protected AnimatorSet mScaleAnimatorSet;

	/**
	 * mIsAnimating stops startAnimation from starting the set twice. mIsLoaded is cleared by
	 * setPhoto and set by the load listener. mIsActivated follows onActivated and onDeactivated.
	 */
	protected boolean mIsAnimating = false;
	protected boolean mIsLoaded = false;
	protected boolean mIsActivated = false;
	protected boolean mIsErrorLoading = false;
	protected boolean mIsVoiceRunning = false;
	/**
	 * Set by zoomToFit; while true, onTouch consumes every event and reports ACTION_UP as
	 * onLongPressUp.
	 */
	protected boolean mIsScaleToFitActivated = false;

	protected boolean mShowComments;
	protected boolean mShowLikes;
	/**
	 * The pan direction is picked at random on the first zoomToFill; once mAnimiationDirectionSet
	 * is true, later calls keep the same direction.
	 */
	protected boolean mAnimatingLeftToRight = false;
	protected boolean mAnimiationDirectionSet = false;
	protected boolean mIsScaledToFill = true;

	/**
	 * mScale is the cover scale from zoomToFill. mScaleToFitScale comes from zoomToFit and is the
	 * start value of the animated zoom back to fill.
	 */
	protected float mScale;
	protected float mScaleToFitScale;

	protected PlaylistManager mPlaylistManager;
	protected PhotoAPIManager mPhotoApiManager;
	protected PhotoDetailsView mPhotoDetailsView;
	protected LinearLayout mToggledView;

	protected OnPhotoViewTouchListener mPhotoViewTouchListener;
	protected PhotoDetailsView.OnPauseListener mOnPauseListener;

	/**
	 * Drawable's intrinsic size and this view's size minus the image view's padding, refreshed by
	 * setImageVars before each zoom.
	 */
	protected int mImageWidth;
	protected int mImageHeight;
	protected int mFrameWidth;
	protected int mFrameHeight;

	protected int mPhotoIndex;

	/**
	 * Position and scale captured by zoomToFit just before it resets the image; they are the start
	 * values of the animated fit.
	 */
	protected float mPreScaleToFitX;
	protected float mPreScaleToFitY;
	protected float mPreScaleToFitScale;

	protected FaceDetector.Face[] mFaceList;
	protected int numFacesDetected;
	protected int MAX_NUM_FACES = 5;
	protected boolean mFaceDetectionAttempted = false;

	/**
	 * Optional outside listener, told about load success or a non-default error after this view
	 * has handled it.
	 */
	protected NetworkImageView.OnImageLoadListener mImageViewLoadListener;

	public PhotoView(PhotoApp app, OnPhotoViewTouchListener photoViewTouchListener, PhotoDetailsView.OnPauseListener onPauseListener) {
		// Delegates using the shared PhotoAPIManager instance for this app.
		this(app, PhotoAPIManager.getInstance(app), photoViewTouchListener, onPauseListener);
	}

	public PhotoView(PhotoApp app, PhotoAPIManager photoAPIManager, OnPhotoViewTouchListener photoViewTouchListener, PhotoDetailsView.OnPauseListener onPauseListener) {
		// The PhotoApp must also be a Context, because it is cast to one here; init runs before
		// anything below so the inflated child views exist.
		super((Context) app);
		init(app);
		mPhotoApiManager = photoAPIManager;

		mPhotoViewTouchListener = photoViewTouchListener;
		mOnPauseListener = onPauseListener;

		mPlaylistManager = PlaylistManager.getInstance(app);

		// On devices without a hardware menu key, the layout's details_padding view is made
		// visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (!ViewConfiguration.get(getContext()).hasPermanentMenuKey()) {
				View detailsPadding = findViewById(R.id.details_padding);
				detailsPadding.setVisibility(VISIBLE);
			}
		}

		// The view handles its own touches and passes them to BetterGestureDetector, which calls
		// back into PhotoGestureDetector with the configured timeouts.
		setOnTouchListener(this);

		final PhotoGestureDetector photoGestureDetector = new PhotoGestureDetector(this);
		final BetterGestureDetector.ConfigurationParams btrConfig = new BetterGestureDetector.ConfigurationParams(TAP_TIMEOUT, LONG_PRESS_TIMEOUT, DOUBLE_TAP_TIMEOUT);
		mGestureDetector = new BetterGestureDetector(getContext(), photoGestureDetector, btrConfig);
	}

	/**
	 * Fades the overlay out over 400 ms while the background fades to 0.6 when the details pref is
	 * on, or to fully transparent otherwise. Fill-after keeps the end alpha, and each listener
	 * hides mToggledView when its fade ends.
	 */
	public void fadeHUD() {
		mToggledView.clearAnimation();
		// set up the animation
		final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(400);
		alphaAnimation.setAnimationListener(new AlphaAnimiationListener(this));
		// start the animation
		mToggledView.startAnimation(alphaAnimation);

		// gray out the background
		mDetailBgView.clearAnimation();
		final float endAlpha = DayFramePrefsUtil.getShowSlideshowDetailsPref(getContext()) ? 0.6f : 0;
		final AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, endAlpha);
		alphaAnimation2.setFillAfter(true);
		alphaAnimation2.setDuration(400);
		alphaAnimation2.setAnimationListener(new AlphaAnimiationListener(this));
		PhotoView.this.mDetailBgView.startAnimation(alphaAnimation2);
	}

	protected CastManager getCastManager() {
		return DayFrameAppImpl.getStaticCastManager(getContext());
	}

	public VolleyError getError() {
		return mError;
	}

	/**
	 * Inflates R.layout.view_photo into this view and caches its children. It also chooses which
	 * overlay the HUD toggles: the social bar when the slideshow details pref is on, otherwise the
	 * whole details view.
	 */
	protected void init(PhotoApp app) {
		mApp = new WeakReference<PhotoApp>(app);

		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_photo, this);

		mImage = (PhotoApiNetworkImageView) findViewById(R.id.image);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mImage.setOnImageLoadedListener(new PhotoLoadListener(this));

		mSocialView = (LinearLayout) findViewById(R.id.social);
		mPhotoDetailsView = (PhotoDetailsView) findViewById(R.id.details);

		if (DayFramePrefsUtil.getShowSlideshowDetailsPref(getContext())) {
			mToggledView = mSocialView;
		} else {
			mToggledView = mPhotoDetailsView;
		}

		mDetailBgView = (ImageView) findViewById(R.id.detailBg);
		mBigLike = (ImageView) findViewById(R.id.bigLike);
	}

	public boolean isErrorLoading() {
		return mIsErrorLoading;
	}

	public boolean isLoaded() {
		return mIsLoaded;
	}

	/**
	 * Fill mode comes from the selected playlist, but while a cast session is connected the local
	 * view always fits.
	 */
	protected boolean isZoomToFillScreen() {
		final CastManager castManager = getCastManager();
		L.d("castManager.isConnected(): %s", castManager.isConnected());
		if (!castManager.isConnected()) {
			return mPlaylistManager.getSelectedPlaylist().isZoomToFillScreen();
		} else {
			return false;
		}
	}

	/**
	 * If the image is already loaded, the current mode is applied now; if not, onLoaded starts
	 * panning later because mIsActivated is already true.
	 */
	public void onActivated() {
		mIsActivated = true;
		if (mIsLoaded) {
			if (isZoomToFillScreen()) {
				zoomToFill(false, false, true);
				startAnimation();
			} else {
				zoomToFit(false);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPhotoDetailsView != null) {
			mPhotoDetailsView.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Fill mode just ends the pan and leaves the image where it stopped; fit mode snaps back to
	 * fit without animation.
	 */
	public void onDeactivated() {
		L.d();
		mIsActivated = false;
		if (mIsLoaded) {
			if (isZoomToFillScreen()) {
				stopAnimiation(false);
			} else {
				zoomToFit(false);
			}
		}
	}

	/**
	 * Likes only when the photo allows likes and the user is signed in to the photo's source;
	 * otherwise a sign-in toast is shown and the attempt is logged.
	 */
	public void onDoubleTap() {
		if (mPhotoDetailsView == null || !mShowLikes) {
			// don't allow like if view not like-able
			return;
		}
		final boolean isAuthenticated = Photostream.isAuthenticated(mPhoto.source, mApp.get());
		if (isAuthenticated) {
			mPhotoDetailsView.like();
			showBigLikeAnimation();
			DayframeAnalyticsUtil.logSlideshowLike(true, mPhoto);
		} else {
			Util.makeToast(getContext(), R.string.not_signed_in, Toast.LENGTH_LONG);
			DayframeAnalyticsUtil.logSlideshowLikeNotSignedIn(mPhoto);
		}
	}

	/**
	 * Called by PhotoLoadListener after mIsLoaded is set. In fill mode the scale and pan are
	 * built, but they run only when the view is active. Otherwise mIsAnimating stays false so a
	 * later onActivated can start them.
	 */
	public void onLoaded() {
		L.d();
		if (isZoomToFillScreen()) {
			if (mIsActivated) {
				zoomToFill(true, false, true);
				startAnimation();
			} else {
				zoomToFill(true, false, false);
				mIsAnimating = false;
			}
		} else {
			zoomToFit(false);
		}
	}

	/**
	 * Returns true when the detector consumed the event. ACTION_DOWN always returns true so the
	 * rest of the gesture keeps arriving. ACTION_UP overrides the detector's result: it returns
	 * true only after zoomToFit has run. ACTION_CANCEL keeps the earlier value.
	 */
	public final boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			retVal = true;
		}

		if (mIsScaleToFitActivated) {
			retVal = true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			L.d("Down!");
			retVal = true;
			break;
		case MotionEvent.ACTION_UP:
			L.d("Up!");
			// Release after the view has switched to fit is reported to the host as the end of a
			// long press.
			if (mIsScaleToFitActivated) {
				if (mPhotoViewTouchListener != null) {
					mPhotoViewTouchListener.onLongPressUp();
				}
				retVal = true;
			} else {
				retVal = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			L.d("Cancel!");
			break;
		}
		return retVal;
	}

	/**
	 * Forced stop, since the fill-mode check in stopAnimiation might otherwise skip it. The image
	 * listener and URL are then cleared and the progress bar is shown, so the view can take
	 * another photo. If the app reference is gone, the image is left as it is.
	 */
	public void recycle() {
		stopAnimiation(true);

		if (mImage != null) {
			mImage.clearAnimation();
		}

		ObjectAnimator.clearAllAnimations();
		if (mAnimatorSet != null) {
			mAnimatorSet.removeAllListeners();
			mAnimatorSet = null;
		}

		final PhotoApp app = mApp.get();
		if (app == null) {
			return;
		}
		if (mImage != null) {
			mImage.setOnImageLoadedListener(null);
			mImage.invalidate();
			mImage.setImageUrl(null, ((DayFrameAppImpl) app).getImageLoader());
			setOnImageViewLoadListener(null);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reapplies the current mode without starting the pan.
	 */
	public void scale() {
		L.d();
		if (isZoomToFillScreen()) {
			zoomToFill(true, false, false);
		} else {
			zoomToFit(false);
		}
	}

	protected void setCommentBtn(boolean isLiked) {
	}

	public void setImageRes(int resourceId) {
		mImage.setImageResource(resourceId);
	}

	/**
	 * Example: a 1080x1920 view with no padding and an 800x600 drawable gives a 1080x1920 frame
	 * and an 800x600 image. If there is no drawable, the previous values stay in place.
	 */
	protected void setImageVars() {
		if (mImage == null) {
			L.w("Skipping, image view is null");
			return;
		}
		if (mImage.getDrawable() == null) {
			L.w("Skipping, drawable is null");
			return;
		}

		final int intrinsicImageWidth = mImage.getDrawable().getIntrinsicWidth();
		final int intrinsicImageHeight = mImage.getDrawable().getIntrinsicHeight();

		final int pl = Math.max(0, mImage.getPaddingLeft());
		final int pr = Math.max(0, mImage.getPaddingRight());
		final int pt = Math.max(0, mImage.getPaddingTop());
		final int pb = Math.max(0, mImage.getPaddingBottom());

		// Do all math with int.
		mImageWidth = intrinsicImageWidth;
		mImageHeight = intrinsicImageHeight;
		mFrameWidth = getWidth() - (pl + pr);
		mFrameHeight = getHeight() - (pt + pb);
	}

	public void setOnImageViewLoadListener(NetworkImageView.OnImageLoadListener imageViewLoadListener) {
		mImageViewLoadListener = imageViewLoadListener;
	}

	public void setPhoto(Context context, Photo photo, boolean isHighResEnabled) {
		// A null photo only flags an error; nothing is loaded and the details view is not
		// initialised.
		if (photo == null) {
			mIsErrorLoading = true;
			return;
		}

		mPhoto = photo;
		mContext = new WeakReference<Context>(context);
		// Cleared here and set again by the load listener that init attached to mImage.
		mIsLoaded = false;
		mShowComments = mPhoto.showComment;
		mShowLikes = mPhoto.showLike;

		final PhotoApp app = mApp.get();
		if (app == null) {
			return;
		}

		Image image = photo.getOptimalImage(context, isHighResEnabled);

		// If the photo has no suitable image, nothing is loaded and the details view keeps its
		// previous content.
		if (image == null) {
			return;
		}

		L.i("url: %s", image.url);
		L.i("dimens: %sx%s", image.width, image.height);

		// When the app is present, the loader also receives the photo source and API manager.
		if (mApp.get() != null) {
			mImage.setImageUrl(image.url, (DorrarixLocalEnabledImageLoader) ((DayFrameAppImpl) app).getImageLoader(), mPhoto.source, mPhotoApiManager);
		} else {
			mImage.setImageUrl(image.url, (DorrarixLocalEnabledImageLoader) ((DayFrameAppImpl) app).getImageLoader());
		}

		// No default placeholder while the new image loads.
		mImage.setDefaultImageResId(0);
		mPhotoDetailsView.init(mApp, mContext, mPhotoApiManager, mPhoto, mShowComments, mShowLikes, mOnPauseListener);
		mPhotoDetailsView.showDetails();
	}

	protected void showBigLikeAnimation() {
		// Runs only when the details view finds a like by the current user for this source.
		final Like like = mPhotoDetailsView.getUserLike(mPhoto.source);

		if (like != null) {
			L.d("like user firstName: %s", like.user.firstName);
			// Called right after like(), so the icon reflects whether the user's like is now in
			// the photo's list.
			final boolean isLiked = mPhotoDetailsView.isUserInList(mPhoto.likes.likeList, like);
			if (isLiked) {
				mBigLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_big_selected));
			} else {
				mBigLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_big));
			}

			final AnimationSet animationSet = new AnimationSet(true);

			final Animation animationFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_fade_in);
			final Animation animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_fade_out);
			// Fade in and fade out share one set; the 1500 ms offset holds the icon on screen, and
			// the listener shows it at the start and hides it at the end.
			animationFadeOut.setStartOffset(1500);

			animationSet.addAnimation(animationFadeIn);
			animationSet.addAnimation(animationFadeOut);

			animationSet.setAnimationListener(new LikeAnimiationListener(this));
			mBigLike.startAnimation(animationSet);

			// The same like state is sent to the cast manager.
			final CastManager castManager = getCastManager();
			castManager.like(isLiked);
		}
	}

	/**
	 * Runs the set that the last zoomToFill built. Each guard logs and returns without changing
	 * state, so a call made before the image loads is simply retried later by onLoaded or
	 * onActivated.
	 */
	public void startAnimation() {
		L.d("mPhoto.getPostUrl(): %s", mPhoto.getPostUrl());
		if (mIsAnimating) {
			L.w("Skipping, already started");
			return;
		}
		if (!isZoomToFillScreen()) {
			L.d("Skipping, zoom to fill not enabled");
			return;
		}
		if (!ANIMATIONS_ENABLED) {
			L.d("Skipping, animations not enabled");
			return;
		}
		if (mImage == null) {
			L.w("Skipping image view is null");
			return;
		}
		if (mImage.getDrawable() == null) {
			L.w("Skipping, drawable is null");
			return;
		}
		if (!mIsLoaded) {
			L.w("Delaying, image not loaded yet");
			return;
		}
		// Set before starting, so repeated calls from onActivated, onLoaded and toggleZoom do not
		// restart the pan.
		mIsAnimating = true;
		mAnimatorSet.start();
		mAnimationStartTime = System.currentTimeMillis();
		return;
	}

	/**
	 * Without force this does nothing in fit mode; recycle and zoomToFit pass true so the pan ends
	 * whatever the mode.
	 */
	public void stopAnimiation(final boolean force) {
		L.d("mPhoto.getPostUrl(): %s", mPhoto.getPostUrl());
		if (!force && !isZoomToFillScreen()) {
			L.d("Skipping, zoom to fill not enabled");
			return;
		}
		if (mAnimatorSet != null) {
			mAnimatorSet.end();
		}

		mIsAnimating = false;
		mAnimationStopTime = System.currentTimeMillis();
	}

	/**
	 * Shows or hides the overlay at once, and sets the background alpha with a zero-duration,
	 * fill-after animation.
	 */
	public void toggleSlideshowHUD(boolean show) {
		mToggledView.clearAnimation();
		mToggledView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

		final float endAlpha;

		if (DayFramePrefsUtil.getShowSlideshowDetailsPref(getContext())) {
			endAlpha = 0.6f;
		} else {
			endAlpha = 0;
		}

		final float targetAlpha;
		// Below Jelly Bean the shown alpha is 0.99 instead of 1.0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			targetAlpha = show ? 0.99f : endAlpha;
		} else {
			targetAlpha = show ? 1.0f : endAlpha;
		}
		mDetailBgView.clearAnimation();
		final AlphaAnimation alphaAnimation2 = new AlphaAnimation(targetAlpha, targetAlpha);
		alphaAnimation2.setFillAfter(true);
		alphaAnimation2.setDuration(0);
		mDetailBgView.startAnimation(alphaAnimation2);
	}

	public void toggleSocialView(boolean show) {
		mSocialView.clearAnimation();
		mSocialView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void toggleZoom() {
		L.d();
		final CastManager castManager = getCastManager();
		L.d("castManager.isConnected(): %s", castManager.isConnected());
		// Long-press handler: while casting it always fits; otherwise it flips the playlist's fill
		// setting and animates into the new mode.
		if (castManager.isConnected()) {
			zoomToFit(false);
		} else {
			final boolean zoomedIn = mPlaylistManager.toggleZoomToFillScreen();
			if (zoomedIn) {
				zoomToFill(true, true, true);
				startAnimation();
			} else {
				zoomToFit(true);
			}
		}

		// The host is told about the long press whichever branch ran.
		if (mPhotoViewTouchListener != null) {
			mPhotoViewTouchListener.onLongPressDown();
		}
	}

	/**
	 * @return true if zoom to fill
	 */
	protected boolean toggleZoomToFillScreen() {
		// Same branch as toggleZoom without changing the view: while casting it returns false and
		// leaves the playlist setting alone.
		final CastManager castManager = getCastManager();
		L.d("castManager.isConnected(): %s", castManager.isConnected());
		if (!castManager.isConnected()) {
			return mPlaylistManager.toggleZoomToFillScreen();
		} else {
			return false;
		}
	}

	/**
	 * Builds the cover scale and an endless pan. startPanning applies the scale, showZoomAnimation
	 * animates from the fit scale, and sequentialPlay puts scale and pan together into
	 * mAnimatorSet for startAnimation.
	 */
	protected void zoomToFill(boolean startPanning, boolean showZoomAnimation, boolean sequentialPlay) {
		L.d("mPhoto.getPostUrl(): %s", mPhoto.getPostUrl());

		// Replaced before the null checks, so an early return leaves a new empty set for
		// startAnimation.
		mAnimatorSet = new AnimatorSet();

		if (mImage == null) {
			L.w("Skipping mScale, image view is null");
			return;
		}
		if (mImage.getDrawable() == null) {
			L.w("Skipping mScale, drawable is null");
			return;
		}

		setImageVars();

		// Calculate translation for pan
		float translateY = 0;
		// The integer cross-multiplication compares aspect ratios. Example: an 800x1200 image in a
		// 1080x1920 frame gives 800*1920 = 1,536,000 > 1080*1200 = 1,296,000, so scale = 1920/1200
		// = 1.6, scaled width 1280, offScreen = -200 and translateX = -90.
		float translateX = 0;

		// zoom to cover all
		if (mImageWidth * mFrameHeight > mFrameWidth * mImageHeight) {
			// Fill the height of the screen
			mScale = (float) (mFrameHeight) / mImageHeight;
			final float offScreen = mFrameWidth - (mImageWidth * mScale);
			// pan it a bit over center
			final float speed = 0.45f;
			translateX = offScreen * speed;
		} else {
			// Fill the width
			mScale = (float) (mFrameWidth) / mImageWidth;
			final float offScreen = mFrameHeight - (mImageHeight * mScale);
			// pan it a bit over center
			final float speed = 0.48f;
			translateY = offScreen * speed;
		}

		// Adds 0.5 and truncates toward zero, so -90.0 becomes -89 and 90.4 becomes 90.
		final int roundedX = (int) (translateX + 0.5f);
		final int roundedY = (int) (translateY + 0.5f);

		// Calculate duration to minimize crazy fast pans or crazy slow pans
		final int pixelsPerMsDiv1000 = 100;
		// Duration is 100 ms per pixel of the larger offset, clamped to 5 to 75 s: 89 px gives
		// 8,900 ms, 30 px gives 5,000 and 1,000 px gives 75,000.
		int distance;
		if (Math.abs(roundedX) > Math.abs(roundedY)) {
			distance = Math.abs(roundedX);
		} else {
			distance = Math.abs(roundedY);
		}
		L.d("distance: %f", (float) (distance * pixelsPerMsDiv1000));
		final int minDuration = 5000;
		final int maxDuration = 75000;
		final int panDuration = Math.min(Math.max((distance * pixelsPerMsDiv1000), minDuration), maxDuration);

		L.d("panDuration: %d ", panDuration);

		float fromTranslateX;
		float fromTranslateY;

		float toTranslateX;
		float toTranslateY;

		// nextInt(3) yields 0, 1 or 2, so the first call picks left-to-right for 1 and 2, two
		// times in three.
		final Random r = new Random();
		final int n = 3;
		final int direction = r.nextInt(n);

		if (!ANIMATIONS_ENABLED) {
			fromTranslateX = 0;
			fromTranslateY = 0;

			toTranslateX = roundedX;
			toTranslateY = roundedY;

			mAnimatingLeftToRight = false;
			mAnimiationDirectionSet = false;
		} else {
			if (mAnimiationDirectionSet) {
				// keep going in same direction
			} else {
				mAnimatingLeftToRight = (direction > 0);
			}

			// One direction runs from -offset to +offset and the other from +offset to -offset;
			// either way each leg covers twice the offset.
			if (mAnimatingLeftToRight) {
				fromTranslateX = 0 - roundedX;
				fromTranslateY = 0 - roundedY;

				toTranslateX = roundedX;
				toTranslateY = roundedY;
				mAnimiationDirectionSet = true;
			} else {
				fromTranslateX = roundedX;
				fromTranslateY = roundedY;

				toTranslateX = 0 - roundedX;
				toTranslateY = 0 - roundedY;
				mAnimiationDirectionSet = true;
			}
		}

		final AnimatorSet panAnimatorSet = new AnimatorSet();

		final ObjectAnimator mXAnimator = ObjectAnimator.ofFloat(mImage, "translationX", fromTranslateX, toTranslateX);
		final ObjectAnimator mYAnimator = ObjectAnimator.ofFloat(mImage, "translationY", fromTranslateY, toTranslateY);

		// Both axes repeat forever in reverse, so the image swings between the two ends until the
		// set is ended.
		mXAnimator.setRepeatCount(Animation.INFINITE);
		mXAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mYAnimator.setRepeatCount(Animation.INFINITE);
		mYAnimator.setRepeatMode(ValueAnimator.REVERSE);

		panAnimatorSet.playTogether(mXAnimator, mYAnimator);
		panAnimatorSet.setDuration(panDuration);

		final AnimatorSet scaleAnimatorSet = new AnimatorSet();

		// With animation, the image scales from the fit scale to the cover scale and moves from
		// centre to the pan start over LONG_PRESS_RELEASE_SPEED ms. Otherwise zero-duration
		// animators snap it straight there.
		if (showZoomAnimation) {
			final int showZoomDuration = LONG_PRESS_RELEASE_SPEED;
			final ObjectAnimator mHScaleAnimator = ObjectAnimator.ofFloat(mImage, "scaleX", mScaleToFitScale, mScale);
			final ObjectAnimator mVScaleAnimator = ObjectAnimator.ofFloat(mImage, "scaleY", mScaleToFitScale, mScale);
			final ObjectAnimator mHPosAnimator = ObjectAnimator.ofFloat(mImage, "translationX", 0f, fromTranslateX);
			final ObjectAnimator mVPosAnimator = ObjectAnimator.ofFloat(mImage, "translationY", 0f, fromTranslateY);
			scaleAnimatorSet.playTogether(mHScaleAnimator, mVScaleAnimator, mHPosAnimator, mVPosAnimator);
			scaleAnimatorSet.setDuration(showZoomDuration);
		} else {
			final int showZoomDuration = 0;
			final ObjectAnimator mHScaleAnimator = ObjectAnimator.ofFloat(mImage, "scaleX", mScale, mScale);
			final ObjectAnimator mVScaleAnimator = ObjectAnimator.ofFloat(mImage, "scaleY", mScale, mScale);
			final ObjectAnimator mHPosAnimator = ObjectAnimator.ofFloat(mImage, "translationX", fromTranslateX, fromTranslateX);
			final ObjectAnimator mVPosAnimator = ObjectAnimator.ofFloat(mImage, "translationY", fromTranslateX, fromTranslateY);
			scaleAnimatorSet.playTogether(mHScaleAnimator, mVScaleAnimator, mHPosAnimator, mVPosAnimator);
			scaleAnimatorSet.setDuration(showZoomDuration);
		}

		if (!ANIMATIONS_ENABLED) {
			mAnimatorSet = null;
			if (startPanning) {
				scaleAnimatorSet.start();
			}
		} else {
			// Sequential play queues scale then pan for startAnimation; without startPanning only
			// the pan is queued and the scale is not reapplied.
			if (sequentialPlay) {
				if (startPanning) {
					mAnimatorSet.playSequentially(scaleAnimatorSet, panAnimatorSet);
				} else {
					mAnimatorSet.play(panAnimatorSet);
				}
			} else {
				// Here mAnimatorSet is only the pan, and the scale runs at once on its own so the
				// image is in place before startAnimation.
				mAnimatorSet = panAnimatorSet;
				if (startPanning) {
					// done simultaneously
					scaleAnimatorSet.start();
				}
			}
		}

		mIsScaledToFill = true;
	}

	/**
	 * Computes a fit scale and moves the image to it, either snapping or over
	 * LONG_PRESS_PRESS_SPEED ms, after ending any pan.
	 */
	protected void zoomToFit(boolean showZoomAnimation) {
		L.d("animate: %s", showZoomAnimation);
		mIsScaleToFitActivated = true;

		setImageVars();

		float startScaleX;
		float startScaleY;
		float startTranslationX;
		float startTranslationY;
		float endScaleX;
		float endScaleY;
		float endTranslationX;
		float endTranslationY;
		int duration = 0;

		ObjectAnimator mHScaleAnimator;
		ObjectAnimator mVScaleAnimator;
		ObjectAnimator mHPosAnimator;
		ObjectAnimator mVPosAnimator;

		mScaleToFitScale = 1.0F;

		L.d("image - image: %d x %d", mImageWidth, mImageHeight);
		L.d("frame - frame: %d x %d", mFrameWidth, mFrameHeight);

		// Example: an 800x600 image in a 1080x1920 frame is narrower, so the scale is 1080/800 =
		// 1.35; 1.35*600 = 810 is not over 1920, so 1.35 stands.
		if (mImageWidth >= mFrameWidth) {
			mScaleToFitScale = 1.0f;
		} else {
			mScaleToFitScale = (float) mFrameWidth / mImageWidth;
		}

		if (mScaleToFitScale * mImageHeight > mFrameHeight) {
			mScaleToFitScale = (float) mFrameHeight / mImageHeight;
		}

		L.d("mZoomToFitScale: %s", mScaleToFitScale);

		// From Honeycomb on, getX and getY include any current translation; older versions read
		// the layout position.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			mPreScaleToFitX = mImage.getX();
			mPreScaleToFitY = mImage.getY();
		} else {
			mPreScaleToFitX = mImage.getLeft();
			mPreScaleToFitY = mImage.getTop();
		}

		// The fill scale from the last zoomToFill is kept as the start of the animated shrink.
		mPreScaleToFitScale = mScale;

		if (showZoomAnimation) {
			startScaleX = mScale;
			startScaleY = mScale;
			endScaleX = mScaleToFitScale;
			endScaleY = mScaleToFitScale;

			startTranslationX = mPreScaleToFitX;
			startTranslationY = mPreScaleToFitY;
			endTranslationX = 0;
			endTranslationY = 0;

			duration = LONG_PRESS_PRESS_SPEED;
		} else {
			// set position to 0 position immediately
			startScaleX = mScaleToFitScale;
			startScaleY = mScaleToFitScale;
			endScaleX = mScaleToFitScale;
			endScaleY = mScaleToFitScale;

			startTranslationX = 0;
			startTranslationY = 0;
			endTranslationX = 0;
			endTranslationY = 0;
			duration = 0;
		}

		mHScaleAnimator = ObjectAnimator.ofFloat(mImage, "scaleX", startScaleX, endScaleX);
		mVScaleAnimator = ObjectAnimator.ofFloat(mImage, "scaleY", startScaleY, endScaleY);
		mHPosAnimator = ObjectAnimator.ofFloat(mImage, "translationX", startTranslationX, endTranslationX);
		mVPosAnimator = ObjectAnimator.ofFloat(mImage, "translationY", startTranslationY, endTranslationY);

		// Ends the pan before mAnimatorSet is replaced, so the endless pan animators stop and do
		// not keep moving the image against the new ones.
		stopAnimiation(true);

		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(mHScaleAnimator, mVScaleAnimator, mHPosAnimator, mVPosAnimator);
		mAnimatorSet.setDuration(duration).start();

		mIsScaledToFill = false;
	}

	/**
	 * Hides the outer view's toggled overlay when a fade ends, unless the weak reference to the
	 * view has been cleared.
	 */
	protected class AlphaAnimiationListener implements Animation.AnimationListener {
		WeakReference<PhotoView> mParent;

		public AlphaAnimiationListener(PhotoView photoView) {
			mParent = new WeakReference<PhotoView>(photoView);
		}

		public void onAnimationEnd(Animation animation) {
			final PhotoView photoView = mParent.get();
			if (photoView != null) {
				mToggledView.clearAnimation();
				mToggledView.setVisibility(View.INVISIBLE);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Shows the big like icon when its animation starts and hides it again when it ends.
	 */
	protected class LikeAnimiationListener implements Animation.AnimationListener {
		public LikeAnimiationListener(PhotoView photoView) {
		}

		public void onAnimationEnd(Animation animation) {
			mBigLike.clearAnimation();
			mBigLike.setVisibility(View.INVISIBLE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
			mBigLike.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Host callbacks: onLongPressDown comes from toggleZoom and onLongPressUp from ACTION_UP after
	 * fit; double tap and single tap come from the gesture detector.
	 */
	public interface OnPhotoViewTouchListener {
		public abstract void onDoubleTap();

		public abstract void onLongPressDown();

		public abstract void onLongPressUp();

		public abstract void onSingleTapConfirmed();
	}

	/**
	 * Static with a weak reference, so a pending image load does not keep the view alive.
	 */
	private static class PhotoLoadListener implements NetworkImageView.OnImageLoadListener {
		private final WeakReference<PhotoView> mmParent;

		public PhotoLoadListener(PhotoView photoView) {
			mmParent = new WeakReference<PhotoView>(photoView);
		}

		public void onError(VolleyError error) {
			final PhotoView parent = mmParent.get();
			if (parent != null) {
				parent.mError = error;
				// A DefaultImageError is only recorded; other errors mark the load as failed and
				// are forwarded.
				if (!(error instanceof DefaultImageError)) {
					parent.mIsLoaded = false;
					parent.mIsErrorLoading = true;
					if (parent.mImageViewLoadListener != null) {
						parent.mImageViewLoadListener.onError(error);
					}
				}
			}
		}

		public void onImageLoaded() {
			final PhotoView parent = mmParent.get();
			if (parent != null) {
				L.d("parent.mPhoto.getPostUrl(): %s", parent.mPhoto.getPostUrl());

				// Set before onLoaded because startAnimation skips the pan until the image is
				// loaded.
				parent.mIsLoaded = true;
				parent.mProgressBar.setVisibility(View.GONE);
				parent.onLoaded();
				if (parent.mImageViewLoadListener != null) {
					parent.mImageViewLoadListener.onImageLoaded();
				}
			}
		}

		public void onImageRemoved() {
			L.d();
		}
	}

	public static class PhotoGestureDetector extends BetterGestureDetector.SimpleOnGestureListener {
		WeakReference<PhotoView> mParent;

		public PhotoGestureDetector(PhotoView parent) {
			this.mParent = new WeakReference<PhotoView>(parent);
		}

		/**
		 * The host hears the double tap first, then the view tries to like the photo; the tap is
		 * always reported as consumed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			L.d();
			final PhotoView parent = mParent.get();
			if (parent == null) {
				return false;
			}

			if (parent.mPhotoViewTouchListener != null) {
				parent.mPhotoViewTouchListener.onDoubleTap();
			}

			parent.onDoubleTap();

			return true;
		}

		/**
		 * A long press switches between fill and fit through toggleZoom.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			L.d();
			final PhotoView parent = mParent.get();
			if (parent != null) {
				parent.toggleZoom();
			}
		}

		/**
		 * A single tap is consumed only when a host listener exists to receive it.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			L.d();

			final PhotoView parent = mParent.get();
			if (parent == null) {
				return false;
			}

			if (parent.mPhotoViewTouchListener != null) {
				parent.mPhotoViewTouchListener.onSingleTapConfirmed();
				return true;
			}

			return false;
		}
	}
}
