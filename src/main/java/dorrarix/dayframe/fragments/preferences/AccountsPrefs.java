/*
 * Builds the account settings screen: one row per photo service (Instagram, Facebook, Tumblr,
 * Flickr, Twitter, 500px, Google Plus, Dropbox) plus a checkbox for adding default streams.
 * initPrefs runs whenever the fragment's activity is created and on every resume. It reads each
 * service's sign-in state from Photostream and either shows the signed-in user with a sign-out
 * hint or leaves the layout's own text. Tapping a signed-in row asks for confirmation, strips that
 * service's streams from playlists, logs out and resets the labels by hand. Tapping a signed-out
 * row calls authorizeUser, which sends Facebook to its SDK, Google Plus to a login dialog and
 * every other service to LoginActivity; the screen is refreshed on success callbacks or on the
 * next resume.
 */
package dorrarix.dayframe.fragments.preferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.LoginActivity;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookPhotostream;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPhotostream;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotostream;
import dorrarix.dayframe.model.photostreams.twitter.TwitterPhotostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

/**
 * Preferences screen for signing in to and out of photo accounts.
 */
public class AccountsPrefs extends PrefsCoreDetailFragment {

    /**
     * Request code sent with the LoginActivity launch in authorizeUser, so the result coming back
     * can be matched to that launch.
     */
    protected final static int REQUEST_LOGIN_CODE = 2;

    /**
     * Facebook API client taken from the app-wide PhotoAPIManager in onCreate; authorizeUser uses
     * it for Facebook sign-in, and onCreate always runs before any row exists to be tapped.
     */
    protected FacebookPhotos mFacebookPhotos;

    /**
     * The split flag is passed unchanged to PrefsCoreDetailFragment.
     */
    public AccountsPrefs(boolean split) {
        super(split);
    }

    /**
     * Android needs a public no-argument constructor to recreate a fragment after process death;
     * this one uses false for the base class flag.
     */
    public AccountsPrefs() {
        super(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be a PhotoApp, or the cast throws ClassCastException.
        mFacebookPhotos = PhotoAPIManager.getInstance((PhotoApp)getActivity().getApplication()).getFacebook();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_prefs_accounts, container, false);
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initPrefs looks up views with getView(), which is only non-null after onCreateView, so
        // it cannot run from onCreate.
        initPrefs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume, so rows show sign-ins finished in LoginActivity. Each
        // setOn...Listener call replaces the earlier listener, so repeated runs do not stack
        // handlers.
        initPrefs();
    }

    /**
     * Wires every row on the screen. Labels are written only when a service is authenticated;
     * signed-out rows keep the layout's text or the text set by a logout handler. getUser is
     * dereferenced whenever isAuthenticated is true, so every listed service must return a
     * non-null User once signed in.
     */
    protected void initPrefs() {
        LinearLayout addDefaultStreamsPref = (LinearLayout) getView().findViewById(R.id.addDefaultStreamsPref);

        CheckBox addDefaultStreamsCheck = (CheckBox) getView().findViewById(R.id.addDefaultStreamsCheck);
        // The stored preference is applied before the new listener is attached on the next line.
        addDefaultStreamsCheck.setChecked(DayFramePrefsUtil.getAddDefaultStreamsPref(getActivity().getApplicationContext()));
        addDefaultStreamsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAddDefaultStreamsPrefCheck(isChecked);
            }
        });

        LinearLayout instagramAccount = (LinearLayout) getView().findViewById(R.id.instagramAccount);
        final TextView instagramUser = (TextView) getView().findViewById(R.id.instagramUser);
        final TextView instagramSummary = (TextView) getView().findViewById(R.id.instagramSummary);
        // A signed-in row shows the account's username and swaps the summary to the sign-out hint.
        if (isAuthenticated(PhotoSource.Instagram))
        {
            instagramUser.setText(getUser(PhotoSource.Instagram).username);
            instagramSummary.setText(getString(R.string.tap_to_sign_out));
        }
        // The click handler checks sign-in state again at tap time, not at bind time, so one
        // handler serves both signing in and signing out.
        instagramAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.Instagram)) {
                    // Sign-out happens only from the dialog's callback, so dismissing the dialog
                    // leaves the account untouched.
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // removeStreams runs before logOut changes the account's stored state,
                            // and it must finish before the labels are reset.
                            removeStreams(PhotoSource.Instagram);
                            InstagramPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            // Labels are reset here by hand because initPrefs never writes
                            // signed-out text; without this the old username would stay until the
                            // view was rebuilt.
                            instagramUser.setText(getString(R.string.sign_in));
                            instagramSummary.setText(getString(R.string.instagram));
                        }
                    });
                } else {
                    // Sign-in may finish elsewhere (LoginActivity, the Facebook SDK or a dialog);
                    // the row is updated by the matching callback or by initPrefs on resume.
                    authorizeUser(PhotoSource.Instagram);
                }
            }
        });

        LinearLayout facebookAccount = (LinearLayout) getView().findViewById(R.id.facebookAccount);
        final TextView facebookUser = (TextView) getView().findViewById(R.id.facebookUser);
        final TextView facebookSummary = (TextView) getView().findViewById(R.id.facebookSummary);
        if (isAuthenticated(PhotoSource.Facebook))
        {
            facebookUser.setText(getUser(PhotoSource.Facebook).username);
            facebookSummary.setText(getString(R.string.tap_to_sign_out));
        }
        facebookAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.Facebook)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Facebook);
                            FacebookPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            facebookUser.setText(getString(R.string.sign_in));
                            facebookSummary.setText(getString(R.string.facebook));
                        }
                    });
                } else {
                    // Facebook goes through the SDK client rather than LoginActivity; see
                    // authorizeUser.
                    authorizeUser(PhotoSource.Facebook);
                }
            }
        });

        LinearLayout tumblrAccount = (LinearLayout) getView().findViewById(R.id.tumblrAccount);
        final TextView tumblrUser = (TextView) getView().findViewById(R.id.tumblrUser);
        final TextView tumblrSummary = (TextView) getView().findViewById(R.id.tumblrSummary);
        if (isAuthenticated(PhotoSource.Tumblr))
        {
            tumblrUser.setText(getUser(PhotoSource.Tumblr).username);
            tumblrSummary.setText(getString(R.string.tap_to_sign_out));
        }
        tumblrAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.Tumblr)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Tumblr);
                            TumblrPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            tumblrUser.setText(getString(R.string.sign_in));
                            tumblrSummary.setText(getString(R.string.tumblr));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Tumblr);
                }
            }
        });

        LinearLayout flickrAccount = (LinearLayout) getView().findViewById(R.id.flickrAccount);
        final TextView flickrUser = (TextView) getView().findViewById(R.id.flickrUser);
        final TextView flickrSummary = (TextView) getView().findViewById(R.id.flickrSummary);
        if (isAuthenticated(PhotoSource.Flickr))
        {
            flickrUser.setText(getUser(PhotoSource.Flickr).username);
            flickrSummary.setText(getString(R.string.tap_to_sign_out));
        }
        flickrAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.Flickr)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Flickr);
                            FlickrPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            flickrUser.setText(getString(R.string.sign_in));
                            flickrSummary.setText(getString(R.string.flickr));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Flickr);
                }
            }
        });

        LinearLayout twitterAccount = (LinearLayout) getView().findViewById(R.id.twitterAccount);
        final TextView twitterUser = (TextView) getView().findViewById(R.id.twitterUser);
        final TextView twitterSummary = (TextView) getView().findViewById(R.id.twitterSummary);
        if (isAuthenticated(PhotoSource.Twitter))
        {
            twitterUser.setText(getUser(PhotoSource.Twitter).username);
            twitterSummary.setText(getString(R.string.tap_to_sign_out));
        }
        twitterAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.Twitter)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Twitter);
                            // Same sign-out order as the other rows: streams first, then logout,
                            // then labels.
                            TwitterPhotostream.logOut((PhotoApp) getActivity().getApplication());
                            twitterUser.setText(getString(R.string.sign_in));
                            twitterSummary.setText(getString(R.string.twitter));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Twitter);
                }
            }
        });

        LinearLayout fiveHundredPxAccount = (LinearLayout) getView().findViewById(R.id.fiveHundredPxAccount);
        final TextView fiveHundredPxUser = (TextView) getView().findViewById(R.id.fiveHundredPxUser);
        final TextView fiveHundredPxSummary = (TextView) getView().findViewById(R.id.fiveHundredPxSummary);
        if (isAuthenticated(PhotoSource.FiveHundredPx))
        {
            fiveHundredPxUser.setText(getUser(PhotoSource.FiveHundredPx).username);
            fiveHundredPxSummary.setText(getString(R.string.tap_to_sign_out));
        }
        fiveHundredPxAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.FiveHundredPx)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.FiveHundredPx);
                            FiveHundredPxPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            fiveHundredPxUser.setText(getString(R.string.sign_in));
                            fiveHundredPxSummary.setText(getString(R.string.fivehundredpx));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.FiveHundredPx);
                }
            }
        });

        LinearLayout googlePlusAccount = (LinearLayout) getView().findViewById(R.id.googlePlusAccount);
        final TextView googlePlusUser = (TextView) getView().findViewById(R.id.googlePlusUser);
        final TextView googlePlusSummary = (TextView) getView().findViewById(R.id.googlePlusSummary);
        if (isAuthenticated(PhotoSource.GooglePlus))
        {
            // Google Plus, like Dropbox below, shows the account's fullName instead of its
            // username.
            googlePlusUser.setText(getUser(PhotoSource.GooglePlus).fullName);
            googlePlusSummary.setText(getString(R.string.tap_to_sign_out));
        }
        googlePlusAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.GooglePlus)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.GooglePlus);
                            GooglePlusPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            googlePlusUser.setText(getString(R.string.sign_in));
                            googlePlusSummary.setText(getString(R.string.google_plus));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.GooglePlus);
                }
            }
        });

        LinearLayout dropBoxAccount = (LinearLayout) getView().findViewById(R.id.dropBoxAccount);
        final TextView dropboxUser = (TextView) getView().findViewById(R.id.dropBoxUser);
        final TextView dropboxSummary = (TextView) getView().findViewById(R.id.dropboxSummary);
        if (isAuthenticated(PhotoSource.Dropbox))
        {
            // Dropbox shows fullName rather than username, the same as Google Plus.
            dropboxUser.setText(getUser(PhotoSource.Dropbox).fullName);
            dropboxSummary.setText(getString(R.string.tap_to_sign_out));
        }
        dropBoxAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isAuthenticated(PhotoSource.Dropbox)) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Dropbox);
                            DropboxPhotostream.logOut(((PhotoApp) getActivity().getApplication()));
                            dropboxUser.setText(getString(R.string.sign_in));
                            dropboxSummary.setText(getString(R.string.dropbox));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Dropbox);
                }
            }
        });
    }
    
    /**
     * Sends a sign-in request to one of three paths. Facebook uses mFacebookPhotos with a
     * FacebookAuthListener. Google Plus shows an in-app login dialog reported to mAuthListener.
     * Any source not matched earlier goes to LoginActivity for a result. Folder and Gallery match
     * their own branches and do nothing.
     */
    protected void authorizeUser(final PhotoSource source) {
        if (PhotoSource.Folder.equals(source)) {

        } else if (PhotoSource.Gallery.equals(source)) {

        } else if (PhotoSource.Facebook.equals(source)) {
            // The listener holds the fragment only through a weak reference, so a pending Facebook
            // login does not keep a destroyed fragment in memory.
            mFacebookPhotos.authorizeUser(getActivity(),  new FacebookAuthListener(this));
        } else if (PhotoSource.GooglePlus.equals(source)) {
            // Here the application context is cast to PhotoApp, while the rest of the class uses
            // getApplication(); both must be the PhotoApp instance.
            PhotoApp app = (PhotoApp) getActivity().getApplicationContext();
            GooglePlusPhotos googlePlusPhotos = PhotoAPIManager.getInstance(app).getGooglePlus();
            // If the needed permissions are missing, only the request is made and no dialog is
            // shown; the user must tap the row again after granting.
            if (!getDfActivity().checkInitPermissions()) {
                getDfActivity().requestPermission();
            } else {
                // Success goes to mAuthListener, which fills in the Google Plus row and loads its
                // default streams.
                showAlertDialog(googlePlusPhotos.createLoginDialog(getActivity(), null, mAuthListener));
            }
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // LoginActivity reads the source under the "Source" key as the PhotoSource's code, not
            // the enum itself.
            intent.putExtra("Source", source.getCode());
            startActivityForResult(intent, REQUEST_LOGIN_CODE);
        }
    }

    /**
     * Maps each service to the static getUser of its Photostream class. Sources with no account,
     * such as Folder or Gallery, return null, so callers check isAuthenticated first.
     */
    protected User getUser(PhotoSource source) {
        if (PhotoSource.Instagram.equals(source)) {
            return InstagramPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.Facebook.equals(source)) {
            return FacebookPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.Twitter.equals(source)) {
            return TwitterPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.Flickr.equals(source)) {
            return FlickrPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.Tumblr.equals(source)) {
            return TumblrPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.FiveHundredPx.equals(source)) {
            return FiveHundredPxPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.GooglePlus.equals(source)) {
            return GooglePlusPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else
        if (PhotoSource.Dropbox.equals(source)) {
            return DropboxPhotostream.getUser((PhotoApp) getActivity().getApplication());
        } else {
            return null;
        }
    }

    protected boolean isAuthenticated(PhotoSource source) {
        // All sign-in checks in this screen pass through here, so they share Photostream's view of
        // each source's state.
        return Photostream.isAuthenticated(source, ((PhotoApp) getActivity().getApplication()));
    }

    /**
     * Saves the add-default-streams choice and then sends a local broadcast, so other components
     * react only after the new value is stored.
     */
    protected void setAddDefaultStreamsPrefCheck(boolean isChecked) {
        L.d("isChecked:%s", isChecked);
        DayFramePrefsUtil.setAddDefaultStreamsPref(getActivity().getApplicationContext(), isChecked);

        // Notify listeners of default stream change
        Util.announceLocalIntent(getActivity(), "dorrarix.dayframe.PRIME_STATE_CHANGED");
    }

    /**
     * Clears a service's streams in two steps. First, every playlist drops streams from that
     * source. Then a fresh photostream for the source gives its authorised default streams, and
     * any of those now inactive are removed.
     */
    protected void removeStreams(PhotoSource source){
        // Clean all playlists of any streams from the account being removed
        PlaylistManager mPlaylistManager = PlaylistManager.getInstance((PhotoApp) getActivity().getApplication());
        // This step sits outside the try, so a failure here stops the logout in the dialog handler
        // from running.
        mPlaylistManager.removeStreamsFromAllPlaylist(source);
        // Remove the account's default streams that are now inactive
        try {
            mPlaylistManager.removeInactiveStreams(PhotostreamFactory.createPhotostream((PhotoApp) getActivity().getApplication(), source).getAuthDefaultStreams((PhotoApp) getActivity().getApplication()));
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Listener for the Google Plus login dialog only. On failure it records the error and shows
     * errorMsg to the user. On success it updates just the Google Plus row instead of rebuilding
     * the whole screen.
     */
    protected AuthorizeListener mAuthListener = new AuthorizeListener() {

        @Override public void onFailure(int errorCode, String errorMsg, Exception e) {
            Crashlytics.logException(e);
            Crashlytics.log(errorMsg);
            e.printStackTrace();
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
        }

        @Override public void onSuccess(boolean isPrimaryAuth) {
            // Checks authentication again before touching the row; if the state does not show a
            // signed-in account, success changes nothing on screen.
            if (isAuthenticated(PhotoSource.GooglePlus)) {
                User user = getUser(PhotoSource.GooglePlus);
                TextView googlePlusUser = (TextView) getView().findViewById(R.id.googlePlusUser);
                googlePlusUser.setText(user.fullName);
                TextView googlePlusSummary = (TextView) getView().findViewById(R.id.googlePlusSummary);
                googlePlusSummary.setText(getText(R.string.tap_to_sign_out));
                // Default streams for Google Plus are loaded only after the row shows the
                // signed-in user.
                DayFrameUtil.loadDefaultStreams(getDfActivity().getApp(), PhotoSource.GooglePlus);
            }

        }
    };

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Static, so it keeps no hidden reference to the fragment. The parent is held weakly, and a
     * callback after the fragment is gone is dropped, as the existing comment notes.
     */
    protected static class FacebookAuthListener implements AuthorizeListener
    {
        protected WeakReference<AccountsPrefs> mmParent;

        public FacebookAuthListener(final AccountsPrefs parent) {
            mmParent = new WeakReference<AccountsPrefs>(parent);
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, Exception e) {
            // A Facebook login failure is only logged; unlike the Google Plus listener it shows
            // nothing to the user.
            ExceptionLogger.log(e);
        }

        @Override
        public void onSuccess(final boolean isPrimaryAuth) {
            final AccountsPrefs parent = mmParent.get();
            // A null parent or activity means the fragment has already been collected or detached,
            // so the success is dropped; default streams are then not loaded here.
            final Activity activity = null != parent ? parent.getActivity() : null;
            if (null != activity) {
                // The callback may come from a thread other than the UI thread, and view updates
                // in initPrefs must run on the UI thread.
                activity.runOnUiThread(new Runnable() { public void run() {
                    // Checked again inside the Runnable because the fragment can detach between
                    // posting and running; getView() would then be null in initPrefs.
                    if (null == parent.getActivity()) {
                        return;
                    }
                    L.d("Fb AuthCompleted");
                    DayFrameUtil.loadDefaultStreams(parent.getDfActivity().getApp(), PhotoSource.Facebook);
                    // Rebuilds every row, which shows the new Facebook user and attaches fresh
                    // click handlers.
                    parent.initPrefs();
                }});
            }
        }
    }
    @Override
    public void scrollToTop() {
        super.scrollToTop();
        ScrollView myView = (ScrollView)getView().findViewById(R.id.fragment_my_accounts);
        // The null check covers a layout without the fragment_my_accounts view, which would leave
        // nothing to scroll.
        if (null != myView) {
            // Smooth scroll to x=0, y=0, the top of the list of accounts.
            myView.smoothScrollTo(0, 0);
        }
    }
}
