/*
 * Checks the rate-the-app prompt through the preferences file "NorleZoPrefs", which the app reads
 * and writes. Each test seeds the rate_app_ keys, starts the app with launchSeen or JobSupport's
 * launch, and then reads shownDialog and the keys written back. The prompt is expected only when
 * rate_app_lastRun lies more than seven days back, the open count reaches 7 with this start, and
 * neither a future rate_app_laterDelay nor rate_app_prompted holds it back. Buttons are pressed
 * through click, which idles the main looper so that the toasts, intents and preference writes are
 * done before the assertions read them.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norlezo.common.app.NorleZoApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.norlezo.kwch.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J25 rate-the-app prompt at the end of the start, once 7 days have passed since it was first
 * counted and on the 7th open: Rate Now, Remind me later, No Thanks; and what keeps it back
 * (first start, too few opens, a pending reminder, an earlier answer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatePromptJobTest {

    /**
     * One day in milliseconds (86,400,000), kept as a long so that sums such as 7 * DAY - 60000
     * are worked out in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * This is the same file the app uses, so values seeded here are what the start reads, and its
     * writes are what the assertions see.
     */
    private SharedPreferences prefs;

    @Before
    public void startServer() {
        // The server is started in every test before any launch, so the start never runs without
        // it.
        StubServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NorleZoPrefs", 0);
    }

    @Test
    public void duePromptRateNowOpensStore() throws Exception {
        // Eight days back and 6 earlier opens make this start the 7th open past the seven-day
        // mark, so the prompt is due.
        LaunchActivity activity = launchSeen(8 * DAY, 6);
        AlertDialog prompt = shownDialog();
        assertEquals("Please Rate", dialogTitle(prompt));
        // The app's name is matched loosely by .+; only the text around it is fixed.
        assertTrue(dialogMessage(prompt).matches("If you like .+, please rate it\\. Thank you!"));
        assertEquals("Remind me later", String.valueOf(prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText()));
        assertEquals("No Thanks", String.valueOf(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));

        // Rate Now must start an ACTION_VIEW to NorleZoApp's store URL and store "true" as a
        // string, which is the same value No Thanks leaves.
        click(prompt, DialogInterface.BUTTON_POSITIVE, "Rate Now");
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(((NorleZoApp) activity.getApplication()).getAppStoreUrl(), store.getDataString());
        assertEquals("true", prefs.getString("rate_app_prompted", null));
    }

    @Test
    public void remindMeLaterWaitsSevenDays() throws Exception {
        launchSeen(8 * DAY, 6);
        click(shownDialog(), DialogInterface.BUTTON_NEUTRAL, "Remind me later");
        assertEquals("You will be prompted again in 7 Day(s)", ShadowToast.getTextOfLatestToast());
        // laterDelay is stored as an absolute time, so subtracting now gives what is left. For
        // example, set 7 days ahead and read 5 ms later leaves 7 days minus 5 ms, which is inside
        // the one-minute window.
        long delay = prefs.getLong("rate_app_laterDelay", -1) - System.currentTimeMillis();
        assertTrue(delay > 7 * DAY - 60000 && delay <= 7 * DAY);
        // A reminder leaves rate_app_prompted unset, so the prompt can come back once the delay
        // has passed.
        assertNull(prefs.getString("rate_app_prompted", null));
    }

    @Test
    public void noThanksNeverAsksAgain() throws Exception {
        LaunchActivity activity = launchSeen(8 * DAY, 6);
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE, "No Thanks");
        assertEquals("true", prefs.getString("rate_app_prompted", null));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstStartOnlyCounts() throws Exception {
        // The time is taken before the launch so that lastRun can be bounded on both sides.
        long before = System.currentTimeMillis();
        launch();
        assertNull(shownDialog());
        long lastRun = prefs.getLong("rate_app_lastRun", -1);
        assertTrue(lastRun >= before && lastRun <= System.currentTimeMillis());
        // A first start writes an open count of 1 and shows nothing.
        assertEquals(1, prefs.getInt("rate_app_numOffsetUnits", 0));
    }

    @Test
    public void tooFewOpensKeepPromptBack() throws Exception {
        launchSeen(8 * DAY, 4);
        assertNull(shownDialog());
        // Four seeded opens plus this start give 5, which is below 7.
        assertEquals(5, prefs.getInt("rate_app_numOffsetUnits", 0));
    }

    @Test
    public void pendingReminderKeepsPromptBack() throws Exception {
        // The reminder is one day in the future, so it is still pending even though the other
        // conditions are met.
        prefs.edit().putLong("rate_app_laterDelay", System.currentTimeMillis() + DAY).commit();
        launchSeen(8 * DAY, 6);
        assertNull(shownDialog());
    }

    @Test
    public void answeredPromptIsNotShownAgain() throws Exception {
        prefs.edit().putString("rate_app_prompted", "true").commit();
        launchSeen(8 * DAY, 6);
        assertNull(shownDialog());
        // Once the prompt is answered, the open count stays at the seeded 6 and is not advanced.
        assertEquals(6, prefs.getInt("rate_app_numOffsetUnits", 0));
    }

    /** Starts the app when the prompt was first counted some time ago, with a number of opens since. */
    private LaunchActivity launchSeen(long ago, int opens) throws Exception {
        // Both keys go in one synchronous commit, so they are on file before the app starts.
        prefs.edit().putLong("rate_app_lastRun", System.currentTimeMillis() - ago).putInt("rate_app_numOffsetUnits", opens).commit();
        return launch();
    }

    /**
     * Checks the button's label first, so a click cannot land on the wrong button by mistake, then
     * requires the dialog to be closed after the looper has run.
     */
    private static void click(AlertDialog prompt, int button, String label) {
        assertEquals(label, String.valueOf(prompt.getButton(button).getText()));
        prompt.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!prompt.isShowing());
    }
}
