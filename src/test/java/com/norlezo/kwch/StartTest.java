/*
 * Runs the app's launch under Robolectric, with a local stub HTTP server started before each test
 * to answer the manifest request. The first test stops the lifecycle after onCreate to check the
 * loading state, then finishes the lifecycle and waits for the root display to match the
 * manifest's first display. The second launches an activity whose manifest request fails and
 * expects an error dialog with no manifest kept. The third lowers the installed version code so
 * the version check fires, and uses a subclass whose onDestroy only records what happened so the
 * test can still assert afterwards.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.feed.manifest.ManifestDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start (J1): splash and "Updating..." while the manifest loads from the server replacement,
 * then the tab bar with the manifest's first display; and the Network Error when no manifest can
 * be had. No activity is destroyed (MainActivity's onDestroy exits the process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void startServer() {
        // Runs before every test: both the manifest request and the feeds it points to go to this
        // server, so it must be up before any activity is built.
        StubServer.start();
    }

    @Test
    public void startShowsSplashThenTabBarWithFirstDisplay() throws Exception {
        // Only onCreate runs here, so the assertions below see the state while the manifest load
        // is still under way; the rest of the lifecycle is driven later.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).create();
        LaunchActivity activity = controller.get();

        // The load has begun: splash over the app and the progress dialog.
        View splash = activity.findViewById(com.norlezo.common.R.id.main_splash_img);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ProgressDialog progress = null;
        // Scans every dialog shown so far and keeps the last ProgressDialog; other kinds are
        // skipped, and if none is found progress stays null and the next assertion fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertNotNull("progress dialog shown", progress);
        // The shadow returns the message as a CharSequence; String.valueOf turns it into a String
        // for the comparison.
        assertEquals("Updating...", String.valueOf(Shadows.shadowOf(progress).getMessage()));

        // The remaining lifecycle steps are what let loading finish; the helper then idles until
        // the first display appears or the timeout passes, returning false on timeout.
        controller.start().postCreate(null).resume().visible();
        assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));

        // The manifest came from the server replacement and its first display is the root.
        NorleZoApp app = (NorleZoApp) activity.getApplication();
        assertNotNull(app.getAppManifest());
        // The root fragment's DisplayID argument must equal the ID of display index 0, which ties
        // what is on screen to the manifest entry.
        ManifestDisplay first = app.getAppManifest().getDisplays().get(0);
        Fragment root = StartExample.rootDisplay(activity);
        assertTrue(root instanceof StoryListActivity);
        assertEquals(first.getDisplayID(), root.getArguments().getString("DisplayID"));

        // The same splash view looked up before loading is now GONE, and the tab bar is found by
        // its tag inside the main_tabbar frame.
        assertEquals(View.GONE, splash.getVisibility());
        ViewGroup tabBarFrame = (ViewGroup) activity.findViewById(com.norlezo.common.R.id.main_tabbar);
        assertNotNull(tabBarFrame.findViewWithTag("NSTABBAR"));
        // progress is the dialog captured during onCreate, so this checks that the very dialog
        // shown at start was dismissed.
        assertTrue(!progress.isShowing());
    }

    @Test
    public void unknownAppShowsNetworkError() throws Exception {
        // MainActivity itself runs as app id "2", which the server replacement has no manifest
        // for, so the manifest request fails.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // waitForDialog returns the AlertDialog with this title once it shows; only the start of
        // its message is checked.
        AlertDialog error = JobSupport.waitForDialog("Network Error");
        assertTrue(JobSupport.dialogMessage(error).startsWith("Unable to initialize Pressroom One."));
        assertNotNull(activity.getApplication());
        // The failed request leaves the application's manifest null.
        assertEquals(null, ((NorleZoApp) activity.getApplication()).getAppManifest());
    }

    /** The app, its end noted (with the activity it had started by then) instead of ending the process. */
    public static class EndNotingActivity extends LaunchActivity {
        /**
         * Set only by onDestroy below, so it stays false until the activity is actually ended.
         */
        boolean ended;
        /**
         * Captured at the moment of the end, so it shows what was started before onDestroy ran
         * rather than after.
         */
        Intent startedBeforeEnd;

        @Override
        public void onDestroy() {
            ended = true;
            // peek leaves the intent in the queue and returns the most recent started activity, or
            // null if none was started.
            startedBeforeEnd = Shadows.shadowOf(this).peekNextStartedActivity();
        }
    }

    @Test
    public void upgradeFromUnsupportedVersionOpensTheStoreBeforeTheAppEnds() throws Exception {
        // the installed version is below the manifest's MinimumVersionCode
        Application app = RuntimeEnvironment.getApplication();
        // Changed on the shadow's package info before the activity is built, so the version check
        // reads a code of 0, below any positive minimum in the manifest.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        EndNotingActivity activity = Robolectric.buildActivity(EndNotingActivity.class).setup().get();
        AlertDialog dialog = JobSupport.waitForDialog("Unsupported version detected");

        // The neutral button is the dialog choice that opens the store and then ends the app;
        // idling the main looper runs whatever the click posted, including onDestroy.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.ended);
        assertNotNull("store opened before the end", activity.startedBeforeEnd);
        // The started intent's data must be exactly the store URL the application reports.
        assertEquals(((NorleZoApp) app).getAppStoreUrl(), activity.startedBeforeEnd.getDataString());
    }
}
