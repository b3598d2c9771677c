/*
 * Shows one web page or HTML snippet full screen in an HTML5WebView, driven by Intent extras.
 * onCreate adds the view to the layout, optionally forces landscape, and starts
 * LoadWebViewContent. That task's background step does no work, so the real loading happens in
 * onPostExecute on the main thread after onCreate returns. A "Url" extra takes precedence over an
 * "Html" extra, and the loading overlay stays shown while a URL loads until the pageLoaded
 * callback hides it. onPause blanks the page when the activity is finishing, and onDestroy cancels
 * the task if it has not finished.
 */
package com.norlezo.common.display;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norlezo.common.R;
import com.norlezo.common.view.HTML5WebView;

public class StandaloneWebActivity extends Activity implements HTML5WebView.PageResultListener {

    private static final String TAG = "StandaloneWebActivity";

    private Intent mIntent;

    private HTML5WebView webView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.display_web_page);

        mIntent = getIntent();

        webView = new HTML5WebView(this);
        // Registering this activity lets HTML5WebView call pageLoaded, which hides the loading
        // overlay.
        webView.setPageResultListener(this);
        LinearLayout webViewContainer = (LinearLayout) findViewById(R.id.webDisplayContainer);
        webViewContainer.addView(webView.getLayout(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));


        String orientation = mIntent.getStringExtra("Orientation");
        // Only the value "landscape", in any letter case, changes orientation. Any other value, or
        // no extra at all, keeps the default.
        if (orientation != null && orientation.equalsIgnoreCase("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // load this content asynchronously...
        loadWebViewContent = new LoadWebViewContent();
        loadWebViewContent.execute();
    }

    // blank the page when the activity is finishing
    @Override
    protected void onPause() {
        super.onPause();
        // Loading about:blank unloads the current page only when the activity is going away, not
        // on an ordinary pause.
        if (this.isFinishing() && (webView != null)) {
            webView.loadUrl("about:blank");
        }
    }

    private LoadWebViewContent loadWebViewContent;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadWebViewContent != null) {
            // Cancelling an unfinished task means onPostExecute is not called, so it never touches
            // the views of a destroyed activity.
            if (loadWebViewContent.getStatus() != AsyncTask.Status.FINISHED) {
                loadWebViewContent.cancel(true);
            }
        }
    }

    public void pageLoaded() {

        View loadingContainer = this.findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);
    }

    private class LoadWebViewContent extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // The background step only returns a fixed 1; its purpose is to run onPostExecute
            // later.
            Integer retVal = new Integer(1);

            return retVal;
        }

        @Override
        protected void onPostExecute(Integer i) {

            String title = mIntent.getStringExtra("Title");
            String url = mIntent.getStringExtra("Url");
            // For a URL, the overlay stays visible until pageLoaded hides it.
            if (url != null) {
                View loadingContainer = StandaloneWebActivity.this.findViewById(R.id.loadingContainer);
                loadingContainer.setVisibility(View.VISIBLE);

                webView.loadUrl(url);
            } else {
                String html = mIntent.getStringExtra("Html");
                if (html != null) {

                    View loadingContainer = StandaloneWebActivity.this.findViewById(R.id.loadingContainer);
                    loadingContainer.setVisibility(View.VISIBLE);

                    // For HTML content every link is handled here, and returning true stops the
                    // WebView's default handling. Mailto links open an ACTION_SEND intent with the
                    // address as its recipient, and any other URL loads in the same view.
                    webView.setWebViewClient(new WebViewClient() {

                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            if (url.startsWith("mailto:")) {
                                String emailAddress = url.replaceFirst("mailto:", "").trim();
                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("plain/text").putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
                                startActivity(i);
                            } else {
                                view.loadUrl(url);
                            }

                            return true;
                        }
                    });

                    // Using the asset folder as the base URL lets relative links and images in the
                    // HTML resolve to files bundled in the app's assets.
                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);


                    // The overlay is hidden right after the HTML is handed over, without waiting
                    // for pageLoaded.
                    loadingContainer = StandaloneWebActivity.this.findViewById(R.id.loadingContainer);
                    loadingContainer.setVisibility(View.GONE);
                }
            }
        }

    }

}
