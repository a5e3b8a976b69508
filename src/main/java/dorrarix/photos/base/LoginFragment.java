/*
 * Provides a base fragment for sign-in inside a WebView. When the activity is created, it clears
 * cookies and calls the subclass's prepareUrl on a background thread to get a start URL. Back on
 * the UI thread, it loads that URL in a JavaScript-enabled WebView behind a loading dialog.
 * BaseWebViewClient watches each page start, and the first URL beginning with the redirect URI
 * stops loading and is passed once to processFinalUrl. ChromeClient drives the progress bar and
 * closes the dialog at 100 percent. mListener is told of a prepareUrl failure, and the init
 * listener is told whether the WebView was set up.
 */
package dorrarix.photos.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import dorrarix.photos.R;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public abstract class LoginFragment extends Fragment
{
   public interface LoginListener
   {
      void onComplete(Bundle values);

      void onFailure(Exception ex);
   }

   public interface FragmentLifecycleListener
   {
      void onResume();
   }

   public interface DialogInitializedListener
   {
      void onSuccess();

      void onFailure();
   }

   protected WebView mWebView;
   /**
    * This is the prefix that marks the end of the login flow. init does nothing while it is null.
    */
   protected String mRedirectUri;
   protected ProgressBar mProgressBar;
   protected ProgressDialog mLoading;
   protected LoginListener mListener;
   protected DialogInitializedListener mInitListener;
   protected FragmentLifecycleListener mCycleListener;

   /**
    * Fragments re-created by the system use this constructor, which leaves the redirect URI and
    * all listeners null.
    */
   public LoginFragment()
   {
      super();
   }

   public LoginFragment(String redirectUrl, LoginListener listener)
   {
      super();
      mRedirectUri = redirectUrl;
      mListener = listener;
   }

   public LoginFragment(String redirectUrl, LoginListener listener, DialogInitializedListener initListener)
   {
      super();
      mRedirectUri = redirectUrl;
      mListener = listener;
      mInitListener = initListener;
   }
   /**
    * Dismisses the dialog only if it is showing. Any exception from dismissing it is logged
    * instead of thrown.
    */
   public void dismissSpinnerDialog(ProgressDialog progressDialog)
   {
      try{
         if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
         }
      }catch(Exception e){
         ExceptionLogger.log(e);
      }
   }

   /**
    * the source for this webview
    */
   protected abstract PhotoSource getSource();

   /**
    * prepareUrl runs on a new thread, so subclasses may do slow work in it. Failures and results
    * are posted back to the main thread before they touch listeners or views.
    */
   public void init(final DialogInitializedListener initListener)
   {
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            final String afterOverrideConditionedUrl;
            try
            {
               afterOverrideConditionedUrl = prepareUrl();
            }
            catch (Exception ex)
            {
               // On failure the exception is logged twice when there is no listener: once in the
               // else branch and again below. The listener is told on the main thread.
               if (mListener != null)
               {
                  new Handler(Looper.getMainLooper()).post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        mListener.onFailure(ex);
                     }
                  });
               }
               else
               {
                  ExceptionLogger.log("redirectUri", mRedirectUri);
                  ExceptionLogger.log(ex);
               }

               ExceptionLogger.log(ex);
               return;
            }

            // If the URL is null, the fragment is detached or the redirect URI is null, nothing is
            // set up and neither initListener callback fires.
            if (afterOverrideConditionedUrl != null && getActivity() != null
                     && mRedirectUri != null)
            {
               getActivity().runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // A non-null but empty URL passes the outer check and lands here. For
                     // example, prepareUrl returning "" leads to initListener.onFailure().
                     if (afterOverrideConditionedUrl != null
                              && afterOverrideConditionedUrl.length() > 0)
                     {
                        setUpWebView(afterOverrideConditionedUrl);
                        if(initListener != null){
                           initListener.onSuccess();
                        }
                     }
                     else
                     {
                        if(initListener != null){
                           initListener.onFailure();
                        }
                     }
                  }
               });
            }
         }
      }).start();
   }

   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // The instance is kept across configuration changes. This method still runs for each new
      // host activity, so cookies are cleared and init runs again into the newly inflated WebView.
      setRetainInstance(true);

      // The sync manager is created before any CookieManager call, as older platform versions
      // require. Removing all cookies stops an earlier session's cookies from being sent to the
      // login page.
      CookieSyncManager.createInstance(getActivity());
      CookieManager.getInstance().removeAllCookie();
      init(mInitListener);
   }

   @Override
   public void onConfigurationChanged(Configuration config)
   {
      super.onConfigurationChanged(config);
      L.d();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState)
   {
      // The view is inflated without attaching it to the parent; the fragment manager adds it.
      View view = inflater.inflate(R.layout.fragment_login, parent, false);

      mWebView = (WebView)view.findViewById(R.id.webView);
      mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);

      return view;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // The dialog is dismissed here so it does not stay attached to a window that is going away.
      if (mLoading != null && mLoading.isShowing())
      {
         mLoading.dismiss();
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (mCycleListener != null)
      {
         mCycleListener.onResume();
      }
   }

   /**
    * make an override url
    */
   protected abstract String prepareUrl() throws Exception;

   /**
    * take the final url from the webview
    * 
    * @param finalUrl
    */
   protected abstract void processFinalUrl(String finalUrl);

   public void setLifeCycleListener(FragmentLifecycleListener lifeCycleListener)
   {
      mCycleListener = lifeCycleListener;
   }

   @SuppressLint("SetJavaScriptEnabled")
   protected void setUpWebView(String afterOverrideConditionedUrl)
   {
      mWebView.setVerticalScrollBarEnabled(false);
      mWebView.setHorizontalScrollBarEnabled(false);
      mWebView.setWebViewClient(new BaseWebViewClient());
      mWebView.setWebChromeClient(new ChromeClient());
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.loadUrl(afterOverrideConditionedUrl);
      // Sets the page's initial zoom to 85 percent.
      mWebView.setInitialScale(85);

      // On platform versions below 11, each press and release gives the WebView focus. Returning
      // false lets the WebView still handle the touch itself.
      if (Build.VERSION.SDK_INT < 11)
      {
         mWebView.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
               switch (event.getAction())
               {
                  case MotionEvent.ACTION_DOWN:
                  case MotionEvent.ACTION_UP:
                     view.requestFocus();
                     break;
               }
               return false;
            }
         });
      }

      // The dialog is shown after loading starts. ChromeClient dismisses it when progress reaches
      // 100.
      showLoadingDialog();
   }

   /**
    * Builds a message from the loading string and the source's display name. Cancelling the dialog
    * sends a back press to the activity. Any failure, such as a missing activity, is logged
    * together with whether the activity was null.
    */
   protected void showLoadingDialog()
   {
      try
      {
         mLoading = new ProgressDialog(getActivity());
         mLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
         mLoading.setMessage(getResources().getString(R.string.loading) + " "
                  + getSource().getName(getActivity()) + "...");
         mLoading.setCancelable(true);
         mLoading.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               L.d();
               getActivity().onBackPressed();
            }
         });
         mLoading.show();
      }
      catch (Exception e)
      {
         ExceptionLogger.log("actvity null: " + (getActivity() == null));
         ExceptionLogger.log(e);
      }
   }

   public class BaseWebViewClient extends WebViewClient
   {
      /**
       * This flag makes processFinalUrl run only once per client, even if redirect pages start
       * several times. setUpWebView installs a new client each time, which resets it.
       */
      protected boolean isUrlFound = false;

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         L.d("url: %s", url);
         if (url != null && !url.toString().startsWith(mRedirectUri))
         {
            super.onPageStarted(view, url, favicon);
         }
         if (url != null && url.toString().startsWith(mRedirectUri))
         {
            mWebView.stopLoading();
            if (isUrlFound == false)
            {
               processFinalUrl(url);
            }
            isUrlFound = true;
         }
      }
   }

   public class ChromeClient extends WebChromeClient
   {
      public void onProgressChanged(WebView view, int progress)
      {
         super.onProgressChanged(view, progress);
         mProgressBar.setProgress(progress);
         // Full progress closes the loading dialog; the progress bar stays at 100.
         if (progress == 100 && mLoading != null)
         {
            mLoading.dismiss();
         }
      }
   }
}
