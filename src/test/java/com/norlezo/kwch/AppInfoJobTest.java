/*
 * Robolectric tests of the App Info display, reached through the More grid with the stub server
 * started before each test. One test opens the How to Advertise page and checks its HTML against
 * the manifest's Ads settings. It then confirms Refresh Data and waits for a full reload that
 * replaces the manifest object and rebuilds the first tab. Another test declines the options
 * menu's refresh and then closes the activity. The last removes the Ads group from the live
 * manifest and expects the Version page to be refused with an error dialog.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.AppInfoActivity;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.display.WebPageActivity;
import com.norlezo.common.feed.manifest.AppManifest;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.view.TabBarWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubserver.StubServer;

import static com.norlezo.kwch.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * J24 app info: the info rows, a page filled from the manifest, Refresh Data from the list (full
 * reload), the options menu's Refresh Data (declined) and Close, and the error when the manifest
 * lacks a settings group the pages are filled from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppInfoJobTest {

    @Before
    public void startServer() {
        // Called before every test, so launch and the page loads have a server to reach.
        StubServer.start();
    }

    @Test
    public void infoPageAndRefreshData() throws Exception {
        LaunchActivity activity = launch();
        NorleZoApp app = (NorleZoApp) activity.getApplication();
        ListView list = openAppInfo(activity);
        assertEquals("App Info", navTitle(activity));
        String[] rows = {"What is Sample Media?", "How to Advertise", "Terms of Use", "Privacy Policy", "Feedback",
                "Version", "Refresh Data"};
        assertEquals(Arrays.asList(rows), rowTexts(list, R.id.item_text));

        // The second row is How to Advertise. Its HTML is built from the manifest's Ads settings,
        // as the next lines check.
        tapRow(list, 1);
        View page = waitForTop(activity, WebPageActivity.class).getView();
        assertEquals("How to Advertise", navTitle(activity));
        String html = html(page);
        MapBuilder ads = app.getAppManifest().getSettings().get("Ads");
        // Passing html as the assertion message shows the whole page if the check fails.
        assertTrue(html, html.contains("<p>" + ads.get("HowToAdvertiseText") + "</p>"));
        assertTrue(html, html.contains("href=\"mailto:" + ads.get("HowToAdvertiseEmail") + "\""));
        pressBackKey(activity);
        // After Back, the list is looked up again from the display now on top rather than reused.
        list = (ListView) waitForTop(activity, AppInfoActivity.class).getView().findViewById(R.id.item_list);

        // The seventh row is Refresh Data, which asks for confirmation first.
        tapRow(list, 6);
        AlertDialog confirm = shownDialog();
        assertEquals("Are you sure you want to refresh the application data?", dialogMessage(confirm));
        // Kept so that assertNotSame can prove the reload installed a new manifest.
        AppManifest before = app.getAppManifest();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm, which brings up the progress dialog.
        ShadowLooper.idleMainLooper();
        // The manifest loads again ("Updating..."), then the first tab shows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
        assertNotSame(before, app.getAppManifest());
        assertTrue(StartExample.rootDisplay(activity) instanceof StoryListActivity);
        assertEquals("News", navTitle(activity));
        // the tab bar built again takes the place of the one there
        assertEquals(1, views(activity.findViewById(R.id.main_tabbar), TabBarWidget.class).size());
    }

    @Test
    public void optionsMenuRefreshDeclinedAndClose() throws Exception {
        LaunchActivity activity = launch();
        // The menu's reload asks with a longer message that also warns about the cache.
        Shadows.shadowOf(activity).clickMenuItem(R.id.reload);
        AlertDialog confirm = shownDialog();
        assertEquals("Refresh Data", dialogTitle(confirm));
        assertEquals("Are you sure you want to refresh the application data? This will clear cache and reload data.",
                dialogMessage(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The splash image stays hidden after a declined refresh, so nothing restarted.
        assertEquals(View.GONE, activity.findViewById(R.id.main_splash_img).getVisibility());
        assertFalse(activity.isFinishing());

        Shadows.shadowOf(activity).clickMenuItem(R.id.close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageWithoutItsSettingsGroupIsRefused() throws Exception {
        // Removing Ads from the loaded manifest's settings, before the list opens, leaves the
        // pages filled from that group with nothing to read.
        LaunchActivity activity = launch();
        ((NorleZoApp) activity.getApplication()).getAppManifest().getSettings().remove("Ads");
        ListView list = openAppInfo(activity);
        // The sixth row, Version, draws on Ads, so it is refused with an error dialog naming the
        // page.
        tapRow(list, 5);
        AlertDialog error = shownDialog();
        assertEquals("Error", dialogTitle(error));
        assertEquals("Unable to load web page: Version", dialogMessage(error));
        // After idling, App Info is still the root display: the refusal opened no page.
        ShadowLooper.idleMainLooper();
        assertTrue(StartExample.rootDisplay(activity) instanceof AppInfoActivity);
    }

    /** More, then the App Info icon; returns the info list. */
    private static ListView openAppInfo(LaunchActivity activity) throws Exception {
        // The info rows live in R.id.item_list of the App Info display.
        return (ListView) openFromMore(activity, "App Info", AppInfoActivity.class).getView().findViewById(R.id.item_list);
    }
}
