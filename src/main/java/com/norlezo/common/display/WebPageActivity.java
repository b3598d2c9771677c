/*
 * Shows a web page or an HTML string inside an HTML5WebView. onActivityCreated creates the web
 * view, puts its layout into the display container, and loads the Url argument, or the Html
 * argument when there is no Url. For URL loads a loading overlay is shown; pageLoaded hides it
 * when the view reports the page as loaded. onCreate starts an app reload when the manifest is
 * missing, and onPause blanks the page only when the fragment is being removed.
 */
package com.norlezo.common.display;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.view.HTML5WebView;

import org.apache.commons.lang3.StringUtils;

public class WebPageActivity extends Fragment implements GeolocationPermissions.Callback, HTML5WebView.PageResultListener
{
	private static final String TAG = "WebPageActivity";
	
	private NorleZoApp mApp;
    private ProgressDialog mLinkingDialog;
    private ProgressDialog mProgressDialog;
    private String userName = "YOUR_USERNAME";
    private String password = "YOUR_PASSWORD";
    private boolean isICircular = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)
    {
        View v = inflater.inflate(R.layout.display_web_page, container, false);
        
        return v;
    }
	
	/**
	 * Geolocation callback with an empty body.
	 */
	public void invoke(String origin, boolean allow, boolean remember)
	{
	}
	
	/**
	 * getView is null once the fragment's view is gone, so a late page-loaded call does nothing.
	 */
	public void pageLoaded()
	{
		if (getView() != null)
			getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState); 
        
        getArguments().getString("Title");
        String url = getArguments().getString("Url");
        String html = getArguments().getString("Html");
        
        final HTML5WebView webView = new HTML5WebView(getActivity());
        
        if ((url != null) && url.startsWith("http://www.weekly-ads.example"))
        {
        	isICircular = true;
        }
        
        webView.requestFocus(View.FOCUS_DOWN);
        // Gives the web view focus on press and release; returning false leaves the touch for the
        // web view to handle as usual.
        webView.setOnTouchListener(new View.OnTouchListener() 
        {
        	public boolean onTouch(View v, MotionEvent event) 
        	{
        		switch (event.getAction()) 
        		{
        			case MotionEvent.ACTION_DOWN:
        			case MotionEvent.ACTION_UP:

        				if (!v.hasFocus()) 
        				{
        					v.requestFocus();
        				}

        				break;
        		}

        		return false;
        	}
        });
        
        webView.setPageResultListener(this);
        
        final LinearLayout webViewContainer = (LinearLayout)getView().findViewById(R.id.webDisplayContainer);
        webViewContainer.addView(webView.getLayout(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
		// Url takes precedence when both arguments are given; with neither, nothing is loaded.
		if (StringUtils.isNotEmpty(url))
		{
			getView().findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
 		    webView.loadUrl(url);
        }
		else if (StringUtils.isNotEmpty(html))
        {
        	// The asset folder is the base URL, so relative references in the HTML resolve to the
        	// app's bundled assets.
        	webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
    }
	
	@Override
    public void onCreate(Bundle icicle)
	{
        super.onCreate(icicle);
        
    	mApp = (NorleZoApp) getActivity().getApplication();
        if (mApp.getAppManifest() == null)
        	((MainActivity)getActivity()).reload();
	}

	@Override
    public void onPause()
	{
		super.onPause();
		
		// Casts the first child of main_content to HTML5WebView, so that layout must keep the web
		// view at index 0.
		final FrameLayout webLayout = (FrameLayout)getView().findViewById(R.id.main_content);
        final HTML5WebView webView = (HTML5WebView)webLayout.getChildAt(0);
		
        // Only a display being removed blanks its page, which stops it. A temporary pause keeps
        // the page.
        if (isRemoving())
            webView.loadUrl("about:blank");
	}
		
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Grants geolocation to every origin without remembering the choice, and answers any storage
	 * quota request with a quota of 16777216 bytes.
	 */
	final class MyWebViewChromeClient extends WebChromeClient 
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) 
		{
			callback.invoke(origin, true, false);
	    }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(16777216L);
	    }
	}
}
