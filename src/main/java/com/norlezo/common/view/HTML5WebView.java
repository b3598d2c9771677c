/*
 * Builds a WebView that sits inside an inflated frame with a separate full-screen container, so a
 * video view can be shown in place of the page and then removed again. init runs from every
 * constructor. It wraps this view in mLayout, turns on JavaScript, storage, zoom and geolocation,
 * and installs the chrome and view clients. The chrome client controls when a custom view is shown
 * and hidden. mCustomView is the shared state that html5IsPlaying, stopPlayback, inCustomView and
 * the back key read. The view client sends special link schemes to page scripts, intents or in-app
 * displays, and loads every other URL here.
 */
package com.norlezo.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;

import java.util.HashMap;
import java.util.Map;

public class HTML5WebView extends WebView {

	static final String LOGTAG = "HTML5WebView";

	private Context mContext;
	private FrameLayout mContentView;
	private FrameLayout mBrowserFrameLayout;
	private FrameLayout mLayout;
	private NorleZoApp mApp;
	/**
	 * A single static set of params that fills the parent, used when the inflated browser frame is
	 * added to mLayout.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	private MyWebChromeClient mWebChromeClient;
	/**
	 * Non-null exactly while a custom view is shown: onShowCustomView sets it and onHideCustomView
	 * clears it.
	 */
	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	/**
	 * Callback saved from the latest onShowCustomView and invoked when that view is hidden, so its
	 * provider can release it.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	private PageResultListener pageResultListener;

	/**
	 * Optional listener, called from onPageFinished only when it is non-null.
	 */
	public void setPageResultListener(PageResultListener pageResultListener) {
		this.pageResultListener = pageResultListener;
	}

	/**
	 * Returns true only while a custom view is shown and the video found in it is a VideoView that
	 * reports playing. With no custom view, video is null, and null is not a VideoView, so the
	 * result is false.
	 */
	public boolean html5IsPlaying() {
		boolean retVal = false;
		// The video is the custom view itself (an rtsp link) or the focused child of its frame.
		View video = (this.mCustomView instanceof FrameLayout) ? ((FrameLayout) this.mCustomView).getFocusedChild() : this.mCustomView;
		if (video instanceof VideoView
				&& ((VideoView) video).isPlaying()) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Finds the VideoView the same way html5IsPlaying does, stops it and runs a script against the
	 * page's elements. It then hides the custom view, which returns at once if none is shown.
	 */
	public void stopPlayback() {
		View video = (this.mCustomView instanceof FrameLayout) ? ((FrameLayout) this.mCustomView).getFocusedChild() : this.mCustomView;
		if (video instanceof VideoView) {
			((VideoView) video)
					.stopPlayback();
			this.loadUrl("javascript:document.getElementById('blah').style.backgroundColor='#00FF00';document.getElementById('iframeId').contentWindow.Video.reset();");
		}
		this.mWebChromeClient.onHideCustomView();
	}

	/**
	 * The context must be an Activity whose application is a NorleZoApp, or the casts throw
	 * ClassCastException.
	 */
	public void init(Context context) {
		this.mContext = context;
		this.mApp = (NorleZoApp)((Activity)context).getApplication();
        Activity a = (Activity) mContext;

		// mLayout is the root that callers put on screen through getLayout. This view ends up
		// nested inside its main_content frame.
		mLayout = new FrameLayout(context);

        // Layout for web view + custom view container.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(R.layout.custom_screen, null);
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);

		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		// Configure the webview
		mWebChromeClient = new MyWebChromeClient();
		// Both clients are inner classes and read mContext, mCustomViewContainer and the other
		// outer fields assigned above.
		this.setWebChromeClient(mWebChromeClient);
		this.setWebViewClient(new MyWebViewClient());
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setPluginsEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setGeolocationEnabled(true);

        s.setSaveFormData(true);
    	s.setSavePassword(false);
    	s.setDatabaseEnabled(true);
    	s.setDomStorageEnabled(true);
    	// Caps the app cache at 1024*1024*8 = 8,388,608 bytes.
    	s.setAppCacheMaxSize(1024*1024*8);

    	s.setLoadWithOverviewMode(true);
    	s.setUseWideViewPort(true);
    	s.setSupportZoom(true);
    	s.setBuiltInZoomControls(true);

    	// Web databases are kept in the app-private "database" directory, which getDir creates if
    	// it is missing.
    	s.setDatabasePath(context.getDir("database", Context.MODE_PRIVATE).getPath());

        // getWebView later reads child 0 of main_content and expects to find this view there.
        mContentView.addView(this);
	}

	/**
	 * Every constructor calls init, so each one has the same Activity requirement.
	 */
	public HTML5WebView(Context context) {
		super(context);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	/**
	 * Looks up main_content inside mLayout and returns its first child, cast to HTML5WebView.
	 */
	public HTML5WebView getWebView() {
		return (HTML5WebView) ((FrameLayout)mLayout.findViewById(R.id.main_content)).getChildAt(0);
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	/**
	 * Back goes to the previous page only while no custom view is shown and there is history. In
	 * every other case, including Back during full-screen video, the key falls through to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mCustomView == null && canGoBack()) {
				goBack();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Also acts as the OnPreparedListener for VideoViews found in a shown custom view, so playback
     * starts and the loading view hides once the media is ready.
     */
    private class MyWebChromeClient extends WebChromeClient implements android.media.MediaPlayer.OnPreparedListener {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        /**
         * Registered only when the custom view is a FrameLayout whose focused child is a
         * VideoView. It needs mVideoProgressView to have been inflated by
         * getVideoLoadingProgressView.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
                ((VideoView)((FrameLayout)mCustomView).getFocusedChild()).start();
                mVideoProgressView.setVisibility(View.GONE);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            HTML5WebView.this.setVisibility(View.GONE);

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The new view goes into the full-screen container, and its callback is kept for
            // onHideCustomView.
            mCustomViewContainer.addView(view);
            mCustomView = view;
            // Only a FrameLayout with a focused VideoView gets this client as its prepared
            // listener. The bare VideoView that shouldOverrideUrlLoading passes for rtsp links was
            // already started there.
            if(mCustomView != null && mCustomView instanceof FrameLayout && ((FrameLayout)mCustomView).getFocusedChild() instanceof VideoView){
            	((VideoView) ((FrameLayout)mCustomView).getFocusedChild()).setOnPreparedListener(this);
            }
            mCustomViewCallback = callback;

            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Undoes onShowCustomView in this order: it removes the view, clears mCustomView so the
         * back key and inCustomView see normal browsing, hides the container, calls the stored
         * callback and shows the page again. When no view is shown it returns at once, so a second
         * call changes nothing.
         */
        @Override
        public void onHideCustomView() {

            if (mCustomView == null) {
                return;
            } else {
                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // For rtsp links the stored callback is MyWebViewClient, whose onCustomViewHidden
                // has an empty body.
                mCustomViewCallback.onCustomViewHidden();

                HTML5WebView.this.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            if (mDefaultVideoPoster == null) {
            }
            return mDefaultVideoPoster;
        }

        /**
         * Inflated once, on the first request, and reused after that. onPrepared hides this same
         * view when the video is ready.
         */
        @Override
        public View getVideoLoadingProgressView()
        {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        /**
         * Each page title becomes the title of the hosting Activity.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        /**
         * The window progress feature runs from 0 to 10000, so the WebView's 0–100 value is
         * multiplied by 100. For example, 50 gives 5000.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }
    
        /**
         * Asks the user once for each request. Every answer calls back with retain set to false,
         * so the choice is not remembered and the next request prompts again. Cancelling the
         * dialog counts as a denial.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
          AlertDialog.Builder b = new AlertDialog.Builder(mContext);
          b.setTitle("Location");
          b.setMessage(origin + " wants to use your location.");
          b.setCancelable(true);
          b.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  callback.invoke(origin, true, false);
              }
          });
          b.setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  callback.invoke(origin, false, false);
              }
          });
          b.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                  callback.invoke(origin, false, false);
              }
          });
          b.show();
        }

        
    }

	/**
	 * Also serves as the CustomViewCallback for the rtsp VideoViews it shows.
	 */
	private class MyWebViewClient extends WebViewClient implements WebChromeClient.CustomViewCallback
	{

	    @Override
	    public void onCustomViewHidden() {
	    }

		/**
		 * Notifies pageResultListener after each page finishes, once the default handling has run.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (pageResultListener != null) {
				pageResultListener.pageLoaded();
			}
		}

		/**
		 * Handles video control, in-app display, mail, phone and market links;
		 * any other URL is loaded in this view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The checks run in this order and the first match wins. For example, a "playvideo:"
			// URL that also contains "rtsp" only runs the play script.
			if(url.startsWith("playvideo:")) {
				view.loadUrl("javascript:document.getElementById('blah').style.backgroundColor='#FF0000';document.getElementById('iframeId').contentWindow.Video.play();");
			} else if(url.startsWith("reloadvideo:")) {
				view.loadUrl("javascript:document.getElementById('blah').style.backgroundColor='#0000FF';document.getElementById('iframeId').contentWindow.Video.reset();");
			}else if(url.contains("rtsp")){
				VideoView videoView = new VideoView(mContext);
				videoView.setVideoURI(Uri.parse(url));
				videoView.start();
				((HTML5WebView)view).mWebChromeClient.onShowCustomView(videoView, this);
			}else if(url != null && url.startsWith("app:")){
                // The display id is everything after the first "id=". For "app:x?id=42", indexOf
                // gives 6 and substring(9) gives "42". If "id=" is missing, indexOf returns -1 and
                // the substring starts at index 2.
                int startPos = url.indexOf("id=");
                String displayId = url.substring(startPos + 3);
                // Pushes the display only when the app manifest knows this id. Otherwise it shows
                // an alert.
                if(mApp.getAppManifest().findDisplayID(displayId) != null) {
                    mApp.getDisplayManager().pushDisplay(displayId, false, null, true);
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                    b.setTitle("Display not found");
                    b.setCancelable(true);
                    b.setMessage("The display that was linked to was not found in the app.");
                    b.setPositiveButton("Ok", null);
                    b.show();
                }
            }else if(url.startsWith("mailto:")){
                // Everything after the first "mailto:" becomes one EXTRA_EMAIL entry, so
                // comma-separated addresses stay in a single string.
                String addresses = url.replaceFirst("mailto:", "").trim();
               
                Intent intent = new Intent(Intent.ACTION_SEND);
                 intent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] {addresses});
                 mContext.startActivity(intent);
               
            } else if(url.startsWith("tel:")){
               
                // Hands the tel: URI to whichever activity views it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ((Activity)mContext).startActivity(intent);
               
            } else if(url.contains("/click2call_lp")) {
                // The query's parameters follow "?" and are joined by "&"; one may lack "=" and a value.
                String[] params = url.split("[?&]");
                Map<String, String> map = new HashMap<String, String>();
                for (String param : params)
                {
                    // A limit of 2 keeps any "=" inside the value. For example, "n=1=2" gives the
                    // name "n" and the value "1=2".
                    String[] pair = param.split("=", 2);
                    String name = pair[0];
                    String value = (pair.length > 1) ? pair[1] : "";
                    // If a name appears twice, the later value replaces the earlier one in the
                    // map.
                    map.put(name, value);
                }
                String number = map.get("n");
               
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
                mContext.startActivity(intent);
            } else if(url.toLowerCase().startsWith("market:")) {

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {
				// Every other URL loads in the view that asked for it, so navigation stays inside
				// this WebView.
				view.loadUrl(url);
			}
			// Always returns true, because every branch above has already acted on the URL and the
			// WebView should not load it again.
			return true;
		}

	}

	/**
	 * Implemented by callers that want to know when each page has finished loading.
	 */
	public interface PageResultListener{
		public void pageLoaded();
	}
}
