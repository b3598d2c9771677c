/*
 * Checks that the trackers named in the manifest's Tracking settings write the expected log lines
 * for a cold start, each display viewed, the Alerts screen and a resume. The test runs the full
 * lifecycle, waits for the first display, then reads the keys from the loaded manifest so the
 * expected lines are built from the same settings the app used. Log lines are counted with count,
 * which takes INFO lines under one tag whose message starts with the given text; checking for
 * exactly 1 catches duplicate events as well as missing ones. The stub server is started before
 * each test so the manifest can be loaded.
 */
package com.norlezo.kwch;

import android.util.Log;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.util.MapBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Usage tracking (J29): the trackers named in the manifest's Tracking settings (Flurry, comScore,
 * Omniture stand-ins, which write log lines) hear the cold start, each display viewed, the
 * Alerts screen and a resume. MainActivity is never destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingJobTest {

    @Before
    public void startServer() {
        // The manifest, with its Tracking settings, comes from this server, so it has to be
        // running before the activity is set up.
        StubServer.start();
    }

    @Test
    public void trackersFromTheManifestHearStartDisplaysAlertsAndResume() throws Exception {
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        assertTrue(StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));

        // Cold start: one line from each tracker, with the keys from the manifest.
        MapBuilder tracking = ((NorleZoApp) activity.getApplication()).getAppManifest().getSettings().get("Tracking");
        // The session start line carries the key from the manifest, followed by a separate
        // new-session event.
        assertEquals(1, count("FlurryAgent", "onStartSession " + tracking.get("FlurryKey")));
        assertEquals(1, count("FlurryAgent", "onEvent New Session"));
        assertEquals(1, count("Census", "notifyStart c2=" + tracking.get("ComScoreC2") + " secret=" + tracking.get("ComScoreSecret")));
        assertEquals(1, count("AppMeasurement", "track trackingServer=" + tracking.get("OmnitureServer")
                + " account=" + tracking.get("OmnitureAccount") + " pageName=Android Launch events=event5"));
        // The first display viewed logs its breadcrumbs, ID, name and type in one event line.
        assertEquals(1, count("FlurryAgent",
                "onEvent Display View {Breadcrumbs=News, DisplayID=news, DisplayName=News, DisplayType=StoryList}"));

        JobSupport.tapIcon(activity, "Weather");
        // Lets 1100 ms pass after the tap before the Weather display's event is counted.
        JobSupport.idleFor(1100);
        assertEquals(1, count("FlurryAgent",
                "onEvent Display View {Breadcrumbs=Weather, DisplayID=weather, DisplayName=Weather, DisplayType=BelviLia}"));

        JobSupport.tapIcon(activity, "More");
        JobSupport.tapIcon(activity, "Alerts");
        // Waits for the event to appear, then requires exactly one so that a duplicate would fail.
        JobSupport.waitFor("the Alerts event", new Callable<Boolean>() {
            public Boolean call() {
                return count("FlurryAgent", "onEvent Alerts") > 0;
            }
        });
        assertEquals(1, count("FlurryAgent", "onEvent Alerts"));

        // No resume event exists before the pause, so the single one after it comes from this
        // resume.
        assertEquals(0, count("FlurryAgent", "onEvent Resume Session"));
        controller.pause().resume();
        assertEquals(1, count("FlurryAgent", "onEvent Resume Session"));
        // Only the cold start sends an Omniture hit.
        assertEquals(1, count("AppMeasurement", "track "));
    }

    /** Log lines of the tag that start with the text. */
    private static int count(String tag, String text) {
        // getLogsForTag returns only this tag's entries; the matching is a prefix match, so extra
        // text after the given text still counts.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.INFO && item.msg.startsWith(text)) {
                count++;
            }
        }
        return count;
    }
}
