/*
 * Robolectric tests of web pages against the stub server: a WebPage display opened from the Local
 * menu, and StandaloneWebActivity started by an intent. The shadow WebView only records what it
 * was told to load, so the tests compare its last loaded URL or data and drive the page's
 * WebViewClient by hand, calling shouldOverrideUrlLoading to check how each kind of link is routed
 * and onPageFinished to check that the loading cover goes away. Helpers such as launch, tapIcon,
 * waitForTop and waitFor come from the statically imported JobSupport.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.display.MenuActivity;
import com.norlezo.common.display.StandaloneWebActivity;
import com.norlezo.common.display.WebPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.norlezo.kwch.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J23 web pages: a manifest WebPage display opened from a menu, its link handling (in-app
 * display links, a link to a missing display, mail links, plain links), and the standalone web
 * screen started by its intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageJobTest {

    /**
     * Each expected page URL is this prefix plus a page name, and the URLs are compared as exact
     * strings.
     */
    private static final String PAGES = "http://feeds.alerts-host.example/web/";

    @Before
    public void startServer() {
        StubServer.start();
    }

    @Test
    public void webPageFromMenuAndItsLinks() throws Exception {
        LaunchActivity activity = launch();
        tapIcon(activity, "Local");
        // Menu row 7 is "Storm Safety", the last of the More Weather children.
        tapRow((ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list), 7);
        View page = waitForTop(activity, WebPageActivity.class).getView();
        assertEquals("Storm Safety", navTitle(activity));
        WebView web = webView(page);
        // The page must be requested at once, with the loading cover still showing until it
        // finishes.
        assertLoadedThenShown(web, page.findViewById(R.id.loadingContainer), PAGES + "storm-safety.html");

        // The user leaves the screen for a moment and comes back to the same page.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pausing and then resuming the launch activity must leave the WebView on the same URL.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        assertEquals(PAGES + "storm-safety.html", Shadows.shadowOf(web).getLastLoadedUrl());

        // Plain links load in place; mail links start a send.
        WebViewClient links = web.getWebViewClient();
        // The return value is not checked here; the plain link must end up loaded in the same
        // WebView.
        links.shouldOverrideUrlLoading(web, PAGES + "station-info.html");
        assertEquals(PAGES + "station-info.html", Shadows.shadowOf(web).getLastLoadedUrl());
        // A mailto link must not load; instead it starts an ACTION_SEND whose EXTRA_EMAIL array
        // holds the address.
        links.shouldOverrideUrlLoading(web, "mailto:news@station.example");
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("news@station.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // An app link to a display the manifest lacks is refused; one to a known display opens it.
        links.shouldOverrideUrlLoading(web, "app://display?id=nosuch");
        // A link to an id the manifest lacks opens an error dialog and leaves the current page on
        // top.
        AlertDialog dialog = shownDialog();
        assertEquals("Display not found", dialogTitle(dialog));
        // Closed before the next link, so shownDialog and the next display are not confused with
        // this one.
        dialog.dismiss();
        pauseBetweenTaps();
        links.shouldOverrideUrlLoading(web, "app://display?id=station_info");
        // The known display opens as a new WebPage display on top, so page is taken again from the
        // new fragment.
        page = waitForTop(activity, WebPageActivity.class).getView();
        assertEquals("Station Info", navTitle(activity));
        assertEquals(PAGES + "station-info.html", Shadows.shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void standaloneWebScreenByIntent() throws Exception {
        // As a story's video link starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandaloneWebActivity.class);
        intent.putExtra("Url", PAGES + "station-info.html");
        intent.putExtra("Title", "Video Playback");
        intent.putExtra("Orientation", "landscape");
        // setup() runs the activity through create, start and resume.
        StandaloneWebActivity activity = Robolectric.buildActivity(StandaloneWebActivity.class, intent).setup().get();
        // The "landscape" extra is turned into the landscape orientation request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The page loads once the activity's load task is done.
        final WebView web = webView(activity.findViewById(android.R.id.content));
        // The URL is loaded by a background task, so the test polls for it before checking the
        // cover.
        waitFor("page load", new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        assertLoadedThenShown(web, activity.findViewById(R.id.loadingContainer), PAGES + "station-info.html");
    }

    @Test
    public void standaloneHtmlMailLinkStartsASend() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandaloneWebActivity.class);
        // With an Html extra in place of a Url, the page is loaded from data, so the wait below
        // checks loadDataWithBaseURL rather than loadUrl.
        intent.putExtra("Html", "<a href=\"mailto:news@station.example\">Mail us</a>");
        StandaloneWebActivity activity = Robolectric.buildActivity(StandaloneWebActivity.class, intent).setup().get();
        final WebView web = webView(activity.findViewById(android.R.id.content));
        waitFor("page load", new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });

        // True means the client handled the link itself and the WebView does not navigate.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:news@station.example"));
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("news@station.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** The url is loading under the loading cover, which goes once the page is finished. */
    private static void assertLoadedThenShown(WebView web, View loading, String url) {
        // The order matters: the cover must be visible before the finished callback and gone after
        // it.
        assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Called by hand because the shadow WebView never finishes loading a page on its own.
        web.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
