package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.AdPayClassifiedsActivity;
import com.norlezo.common.display.AppMoreActivity;
import com.norlezo.common.display.ManageLocationsActivity;
import com.norlezo.common.display.MenuActivity;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.display.WebPageActivity;
import com.norlezo.common.display.WxCRadarActivity;
import com.norlezo.common.model.Location;
import com.norlezo.common.view.IconView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static com.norlezo.kwch.T1Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * J2 navigation: tab bar, More icon grid, a Menu shown as an icon grid, a Menu with the weather
 * and UGC sections, nav back button and back key; then More as a list and an unsupported screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationJobTest {

    @Before
    public void startServer() {
        StubServer.start();
    }

    @Test
    public void tabsMoreGridIconGridMenuAndBack() throws Exception {
        LaunchActivity activity = launch();
        View backButton = activity.findViewById(R.id.nav_back_btn);
        // The first four displays are tabs, the rest are under More.
        assertEquals(Arrays.asList("News", "Weather", "Sections", "Local", "More"), labels(tabs(activity)));
        assertEquals("News", title(activity));

        tap(icon(tabs(activity), "More"));
        AppMoreActivity more = waitForTop(activity, AppMoreActivity.class);
        assertEquals("More", title(activity));
        List<IconView> moreIcons = icons(more.getView());
        assertEquals(Arrays.asList("Photos", "Skyline Cam", "More News", "Listen Live", "Watch Live", "Alerts",
                "Find a City", "Send It To 12", "Feedback", "App Info", "Station Info", "Classifieds", "For Sale",
                "Election 2030"), labels(moreIcons));
        assertEquals(View.GONE, backButton.getVisibility());

        // A Menu with DisplayMode IconGridView shows its children as a grid; a second tap within
        // a second is dropped.
        tap(icon(moreIcons, "More News"));
        tap(icon(moreIcons, "App Info"));
        AppMoreActivity menuGrid = waitForTop(activity, AppMoreActivity.class);
        assertNotSame(more, menuGrid);
        assertEquals("More News", title(activity));
        assertEquals(Arrays.asList("Politics", "Sports Scores", "Newscasts"), labels(icons(menuGrid.getView())));
        assertEquals(View.VISIBLE, backButton.getVisibility());

        pastTapGuard();
        tap(icon(icons(menuGrid.getView()), "Newscasts"));
        assertEquals("video", waitForTop(activity, StoryListActivity.class).getArguments().getString("ChannelID"));
        assertEquals("Newscasts", title(activity));

        tap(backButton);
        waitForTop(activity, AppMoreActivity.class);
        assertEquals("More News", title(activity));
        tap(backButton);
        waitForTop(activity, AppMoreActivity.class);
        assertEquals("More", title(activity));
        assertEquals(View.GONE, backButton.getVisibility());

        // The nav button never pops the root; the back key there closes the app.
        backButton.performClick();
        assertEquals("More", title(activity));
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuWithWeatherSectionsAndBackKey() throws Exception {
        LaunchActivity activity = launch();
        tap(icon(tabs(activity), "Local"));
        ListView list = (ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list);
        assertEquals("Local", title(activity));

        // Current conditions come from the weather server.
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; !rowText(list, 2, R.id.item_temperature).matches("-?\\d+\u02DA")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(rowText(list, 2, R.id.item_temperature).matches("-?\\d+\u02DA"));
        List<Location> locations = ((NorleZoApp) activity.getApplication()).getLocations();
        String[] headers = {"Send Us Your Video", "Current Weather", null, null, null, "More Weather", null, null};
        String[] rows = {null, null, locations.get(0).getFormattedName(), locations.get(1).getFormattedName(),
                locations.get(2).getFormattedName(), null, "Video", "Storm Safety"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(headers[i], rowText(list, i, R.id.header_text));
            assertEquals(rows[i], rowText(list, i, R.id.item_text));
        }
        assertEquals("Edit", rowText(list, 1, R.id.header_more_btn));

        tapRow(list, 6);
        waitForTop(activity, StoryListActivity.class);
        assertEquals("Video", title(activity));
        back(activity);
        list = (ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list);
        assertEquals("Local", title(activity));
        assertFalse(activity.isFinishing());

        // A city row opens the radar on that city; the Edit button opens Edit Locations.
        tapRow(list, 2);
        Intent radar = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WxCRadarActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals(locations.get(0).getLocationID(), radar.getStringExtra("LocationID"));
        pastTapGuard();
        tap(row(list, 1).findViewById(R.id.header_more_btn));
        waitForTop(activity, ManageLocationsActivity.class);
        assertEquals("Edit Locations", title(activity));
    }

    @Test
    public void moreAsListWhenManifestSaysListView() throws Exception {
        LaunchActivity activity = launch();
        ((NorleZoApp) activity.getApplication()).getAppManifest().getSettings().get("Misc").put("MoreDisplayMode", "ListView");
        tap(icon(tabs(activity), "More"));
        ListView list = (ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list);
        assertEquals("More", title(activity));
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("Station Info", rowText(list, 10, R.id.item_text));

        tapRow(list, 10);
        waitForTop(activity, WebPageActivity.class);
        assertEquals("Station Info", title(activity));
    }

    @Test
    public void screenWithoutClassIsNotSupported() throws Exception {
        LaunchActivity activity = launch();
        // With upload enabled the classifieds show the add button; its screen has no class.
        ((NorleZoApp) activity.getApplication()).getAppManifest().getSettings().get("AdPay").put("EnableUpload", "true");
        tap(icon(tabs(activity), "More"));
        tap(icon(icons(waitForTop(activity, AppMoreActivity.class).getView()), "For Sale"));
        waitForTop(activity, AdPayClassifiedsActivity.class);
        View add = activity.findViewById(R.id.add_btn);
        assertEquals(View.VISIBLE, add.getVisibility());

        pastTapGuard();
        tap(add);
        AlertDialog dialog = shownDialog();
        assertEquals("Screen not supported", String.valueOf(Shadows.shadowOf(dialog).getTitle()));
        assertTrue(StartExample.rootDisplay(activity) instanceof AdPayClassifiedsActivity);
        assertEquals("For Sale", title(activity));
    }
}
