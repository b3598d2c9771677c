/*
 * Robolectric tests of the home-screen widgets against the stub server: the configure screen that
 * placing a widget opens, and NSTempWidget.UpdateService, which the widget's alarm starts to draw
 * it. The @Before method makes the shadow widget manager build a new View on every update, which
 * is what update() relies on: it starts the service and polls until getViewFor returns a different
 * object. Taps on a drawn widget are read from the application's started intents and, where they
 * open the app, fed into a fresh LaunchActivity so the display they reach can be checked.
 */
package com.norlezo.kwch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.BelviLiaActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.model.DBWidgetItem;
import com.norlezo.common.network.NSDatabase;
import com.norlezo.common.view.IconView;
import com.norlezo.common.view.TabBarWidget;
import com.norlezo.widget.NSAppWidgetConfigure;
import com.norlezo.widget.NSTempWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home-screen widgets: the configure screen (J26), and the update service the widget's alarm
 * starts with its taps into the app (J27), against the server replacement.
 * MainActivity is never destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobTest {

    /**
     * Set in startServer before every test.
     */
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void startServer() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // With recreation on, each update yields a new View instance, so a changed reference
        // proves a redraw.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void configureRefusesNoChoiceThenPlacesTheChosenWidgetUntilItIsRemoved() throws Exception {
        // Creates a widget id bound to NSTempWidget with the news layout, as the launcher would.
        int widgetId = widgets.createWidget(NSTempWidget.class, R.layout.widget_news);
        NSAppWidgetConfigure activity = configure(widgetId);
        View submit = activity.findViewById(R.id.submit_btn);
        RadioGroup choices = (RadioGroup) activity.findViewById(R.id.radio_group);
        // Three choices: two from the manifest's widgets plus Weather.
        assertEquals(3, choices.getChildCount());
        assertEquals("Top Stories", ((RadioButton) choices.getChildAt(0)).getText().toString());
        assertEquals("Sections", ((RadioButton) choices.getChildAt(1)).getText().toString());
        assertEquals("Weather", ((RadioButton) choices.getChildAt(2)).getText().toString());

        // Submitting with nothing chosen must show an error dialog and keep the screen open.
        submit.performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error configuring widget", String.valueOf(shadowOf(error).getTitle()));
        assertEquals("Please choose a widget to add.", String.valueOf(shadowOf(error).getMessage()));
        assertFalse(activity.isFinishing());
        error.dismiss();

        // Chooses "Sections".
        choices.getChildAt(1).performClick();
        submit.performClick();
        assertTrue(activity.isFinishing());
        // The result carries RESULT_OK and the same widget id, so the placed widget is kept.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Reads the database directly to check that one row was stored for the chosen widget.
        NSDatabase db = new NSDatabase(activity);
        ArrayList<DBWidgetItem> rows = db.retrieveAllAppWidgets();
        db.closeAll();
        assertEquals(1, rows.size());
        assertEquals("w_sections", rows.get(0).getNsWidgetId());

        // The alarm, every two minutes, draws the Sections stories: 3 sports and 2 politics
        // (the MultiCat's load counts).
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Placing the widget schedules a repeating alarm every 2 * 60 * 1000 = 120000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(2 * 60 * 1000, alarm.interval);
        // Replays the alarm's own saved intent, so the update runs with exactly the extras the
        // configure screen stored.
        View widget = update(shadowOf(alarm.operation).getSavedIntent(), widgetId);
        assertEquals(5, ((ViewGroup) widget.findViewById(R.id.story_flipper)).getChildCount());

        // Removing the widget from the home screen ends its updates and its database row.
        new NSTempWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Both the alarm and the database row must be gone afterward.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        db = new NSDatabase(activity);
        assertTrue(db.retrieveAllAppWidgets().isEmpty());
        db.closeAll();
    }

    @Test
    public void newsWidgetShowsTheStoriesAndAStoryTapOpensThatStory() throws Exception {
        int widgetId = widgets.createWidget(NSTempWidget.class, R.layout.widget_news);
        // Draws the news widget with the w_news item, as its alarm would.
        ViewGroup stories = (ViewGroup) update(widgetId, "NEWS", "w_news").findViewById(R.id.story_flipper);
        assertEquals(4, stories.getChildCount());
        View second = stories.getChildAt(1);
        // The second story, at index 1, is the one tapped below.
        assertEquals("City council approves next year's budget", JobSupport.text(second, R.id.story_text));
        assertFalse(JobSupport.text(second, R.id.story_timestamp).isEmpty());

        // The tap starts an intent on the application whose action names the story's index.
        second.performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("StoryItem_1", tap.getAction());
        // The tap's intent opens the app, which must show that story.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
        String html = JobSupport.html(JobSupport.waitForStoryPage(story, 1, "City council"));
        // The apostrophe appears HTML-escaped as &#39;.
        assertTrue(html.contains("<h1>City council approves next year&#39;s budget</h1>"));
        assertTrue(html.contains("By Marcus Lee"));
        // The navigation index is 1-based, so story index 1 shows as "2".
        assertEquals("2", JobSupport.text(activity.getWindow().getDecorView(), R.id.navTextCurrentIdx));
    }

    @Test
    public void weatherWidgetShowsTheFirstCityAndItsTapsOpenSponsorAndWeather() throws Exception {
        int widgetId = widgets.createWidget(NSTempWidget.class, R.layout.widget_weather);
        // The threads the update's requests are made on.
        final Set<Thread> requesters = Collections.synchronizedSet(new HashSet<Thread>());
        CookieHandler cookies = CookieHandler.getDefault();
        // java.net.HttpURLConnection asks the default CookieHandler before each request, so get
        // records which thread sends it; returning an empty map adds no cookies.
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                requesters.add(Thread.currentThread());
                return Collections.emptyMap();
            }

            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        View widget;
        // The finally block puts the saved handler back even if the update fails, so later tests
        // see it.
        try {
            widget = update(widgetId, "WEATHER_WIDGET", "w_weather");
        } finally {
            CookieHandler.setDefault(cookies);
        }
        assertFalse(requesters.isEmpty());
        // At least one request must have been made, and none on the main looper's thread.
        assertFalse("requests on the main thread", requesters.contains(Looper.getMainLooper().getThread()));
        assertEquals("Wichita, KS", JobSupport.text(widget, R.id.locationName));
        // The widget's temperature ends in "°" (U+00B0), unlike the "˚" in the in-app lists.
        assertTrue(JobSupport.text(widget, R.id.currentTemp).endsWith("\u00B0"));
        assertEquals("1 ALERTS", JobSupport.text(widget, R.id.alert_icon));

        // The sponsor area opens an ACTION_VIEW on the manifest's sponsor link for w_weather.
        widget.findViewById(R.id.sponsorContainer).performClick();
        Intent sponsor = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sponsor.getAction());
        assertEquals(((NorleZoApp) app).getAppManifest().getAppWidgets().findWidgetWithId("w_weather").getSponsorLink(),
                sponsor.getDataString());

        // A tap elsewhere on the widget opens the app on the weather display.
        widget.performClick();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        assertEquals("weather", JobSupport.waitForTop(activity, BelviLiaActivity.class).getArguments().getString("DisplayID"));
    }

    @Test
    public void newsWidgetLaunchUnderScrollingTabsSelectsTheDisplaysTab() throws Exception {
        // the tab limit as a manifest whose NavStyle is not FixedTabBar leaves it: every display a tab
        Field tabLimit = MainActivity.class.getDeclaredField("TAB_BAR_MAX_ITEMS");
        tabLimit.setAccessible(true);
        tabLimit.setInt(null, -1);
        try {
            // The same intent a news widget tap sends, aimed at the weather display.
            Intent tap = new Intent(app, LaunchActivity.class).setAction("NEWS").putExtra("WIDGET_TYPE", "NEWS")
                    .putExtra("NEWS_DISPLAY_ID", "weather");
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
            JobSupport.waitForTop(activity, BelviLiaActivity.class);
            ArrayList<String> selected = new ArrayList<String>();
            // Collects the labels of the selected tabs in the first TabBarWidget under the main
            // tab bar; only the weather display's tab may be selected.
            for (IconView tab : JobSupport.views(activity.findViewById(R.id.main_tabbar), TabBarWidget.class).get(0).getIconViews()) {
                if (tab.isSelected()) {
                    selected.add(tab.getLabel());
                }
            }
            assertEquals(Arrays.asList("Weather"), selected);
        } finally {
            // Writes 4 back so -1 does not stay in the static field for later tests.
            tabLimit.setInt(null, 4);
        }
    }

    @Test
    public void updateWithoutAWidgetIdOrRestartedWithoutAnIntentDrawsNothing() throws Exception {
        int widgetId = widgets.createWidget(NSTempWidget.class, R.layout.widget_news);
        // Carries everything the update needs except the "WidgetId" extra.
        Intent intent = new Intent(app, NSTempWidget.UpdateService.class)
                .putExtra("AppID", 63).putExtra("WIDGET_TYPE", "NEWS").putExtra("WIDGET_TYPE_ID", "w_news");
        NSTempWidget.UpdateService service = startUpdate(intent);
        // The update initializes the app, then stops for want of a widget id.
        JobSupport.waitFor("app initialized", new Callable<Boolean>() {
            public Boolean call() {
                return ((NorleZoApp) app).getDataSource() != null;
            }
        });
        synchronized (service) { // held by an update while it runs
            // Taken under the service's lock, so any update still running has finished; the news
            // flipper must still be empty.
            assertEquals(0, ((ViewGroup) widgets.getViewFor(widgetId).findViewById(R.id.story_flipper)).getChildCount());
        }

        // The system restarts the service with no intent after its process was killed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(0, ((ViewGroup) widgets.getViewFor(widgetId).findViewById(R.id.story_flipper)).getChildCount());
    }

    @Test
    public void configureOffersNothingAndClosesOnOkWhenTheStationHasNoWidgets() throws Exception {
        int widgetId = widgets.createWidget(NSTempWidget.class, R.layout.widget_news);
        NSAppWidgetConfigure activity = configure(widgetId);
        View submit = activity.findViewById(R.id.submit_btn);
        // The choices built again from a station manifest with no widgets and no weather.
        NorleZoApp norleZo = (NorleZoApp) app;
        // Clears the manifest's widgets and removes the "BelviLia" setting, so neither a widget
        // nor the Weather choice is offered.
        norleZo.getAppManifest().getAppWidgets().clear();
        norleZo.getAppManifest().getSettings().remove("BelviLia");
        ((RadioGroup) activity.findViewById(R.id.radio_group)).removeAllViews();
        activity.buildRadioButtons();
        assertEquals(0, ((RadioGroup) activity.findViewById(R.id.radio_group)).getChildCount());
        assertEquals("No widgets are currently available for this station", JobSupport.text(activity.getWindow().getDecorView(), R.id.label));
        // With no choices, the submit button reads "Ok", and pressing it finishes with
        // RESULT_CANCELED.
        assertEquals("Ok", ((Button) submit).getText().toString());

        submit.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Starts the update as the widget's alarm does. */
    /** The configure screen that placing the widget opens, once it shows its choices. */
    private NSAppWidgetConfigure configure(int widgetId) throws Exception {
        // The launcher passes only the widget id.
        Intent placing = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        NSAppWidgetConfigure activity = Robolectric.buildActivity(NSAppWidgetConfigure.class, placing).setup().get();
        final View submit = activity.findViewById(R.id.submit_btn);
        // The choices load asynchronously; the submit button shows only once they are ready.
        JobSupport.waitFor("widget choices", new Callable<Boolean>() {
            public Boolean call() {
                return submit.getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    private NSTempWidget.UpdateService startUpdate(Intent intent) {
        // Creates the service and delivers one start with flags 0 and startId 1; drawing continues
        // in the background, so callers must wait for it.
        return Robolectric.buildService(NSTempWidget.UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the update as the widget's alarm does; returns the widget as the home screen shows it once drawn. */
    private View update(int widgetId, String type, String widgetItemId) throws Exception {
        // Builds the intent the configure screen stores for the alarm, including the widget id the
        // update needs.
        return update(new Intent(app, NSTempWidget.UpdateService.class).putExtra("AppID", 63).putExtra("WIDGET_TYPE", type)
                .putExtra("WIDGET_TYPE_ID", widgetItemId).putExtra("WidgetId", widgetId), widgetId);
    }

    private View update(Intent intent, final int widgetId) throws Exception {
        // Captured before the start, so the wait below can tell when a new view has replaced it.
        final View before = widgets.getViewFor(widgetId);
        startUpdate(intent);
        JobSupport.waitFor("widget drawn", new Callable<Boolean>() {
            public Boolean call() {
                return widgets.getViewFor(widgetId) != before;
            }
        });
        // Returns the current view, which is the one the completed update drew.
        return widgets.getViewFor(widgetId);
    }
}
