/*
 * Drives the app's navigation against a stub server. The tests cover the tab bar, the More screen
 * as an icon grid or as a list, nested menus, the nav back button and the back key. Each test
 * launches the app and taps icons or rows through JobSupport, then checks which display is on top
 * and what title the nav bar shows. Manifest settings are changed in memory before the screen that
 * reads them is opened. iconLabels collects the visible IconView labels in layout order, which
 * lets whole tab bars and grids be compared as lists.
 */
package com.norlezo.kwch;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.norlezo.kwch.JobSupport.*;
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

    /**
     * Runs before every test, so each launch talks to a freshly started stub server.
     */
    @Before
    public void startServer() {
        StubServer.start();
    }

    /**
     * The tab bar lists four displays plus More, and the More grid holds the remaining 15. The
     * back button's visibility tracks whether the top display is the root.
     */
    @Test
    public void tabsMoreGridIconGridMenuAndBack() throws Exception {
        LaunchActivity activity = launch();
        View backButton = activity.findViewById(R.id.nav_back_btn);
        // The first four displays are tabs, the rest are under More.
        assertEquals(Arrays.asList("News", "Weather", "Sections", "Local", "More"), iconLabels(activity.findViewById(R.id.main_tabbar)));
        assertEquals("News", navTitle(activity));

        tapIcon(activity, "More");
        AppMoreActivity more = waitForTop(activity, AppMoreActivity.class);
        assertEquals("More", navTitle(activity));
        assertEquals(Arrays.asList("Photos", "Skyline Cam", "More News", "Listen Live", "Watch Live", "Alerts",
                "Find a City", "Send It To 12", "Feedback", "App Info", "Station Info", "Classifieds", "For Sale",
                "Election 2030", "Deals"), iconLabels(more.getView()));
        assertEquals(View.GONE, backButton.getVisibility());

        // A Menu with DisplayMode IconGridView shows its children as a grid; a second tap within
        // a second is dropped.
        IconView appInfo = shownIcon(more.getView(), "App Info");
        tap(shownIcon(more.getView(), "More News"));
        tap(appInfo);
        AppMoreActivity menuGrid = waitForTop(activity, AppMoreActivity.class);
        assertNotSame(more, menuGrid);
        assertEquals("More News", navTitle(activity));
        assertEquals(Arrays.asList("Politics", "Sports Scores", "Newscasts"), iconLabels(menuGrid.getView()));
        assertEquals(View.VISIBLE, backButton.getVisibility());

        tapIcon(activity, "Newscasts");
        assertEquals("video", waitForTop(activity, StoryListActivity.class).getArguments().getString("ChannelID"));
        assertEquals("Newscasts", navTitle(activity));

        // Two nav back taps unwind Newscasts and then More News, leaving More as root with the
        // back button hidden again.
        tap(backButton);
        waitForTop(activity, AppMoreActivity.class);
        assertEquals("More News", navTitle(activity));
        tap(backButton);
        waitForTop(activity, AppMoreActivity.class);
        assertEquals("More", navTitle(activity));
        assertEquals(View.GONE, backButton.getVisibility());

        // The nav button never pops the root; the back key there closes the app.
        backButton.performClick();
        assertEquals("More", navTitle(activity));
        assertFalse(activity.isFinishing());
        pressBackKey(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * The Local menu mixes section headers with rows. The test checks the current-temperature
     * text, every row's header and item text, the Edit button, a story row, the back key, a city
     * row and the Edit Locations screen.
     */
    @Test
    public void menuWithWeatherSectionsAndBackKey() throws Exception {
        LaunchActivity activity = launch();
        tapIcon(activity, "Local");
        final ListView menu = (ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list);
        assertEquals("Local", navTitle(activity));

        // Current conditions come from the weather server.
        waitFor("current temperature", new Callable<Boolean>() {
            public Boolean call() {
                // Row 2 is the first city. Its temperature must be an optional minus sign, digits
                // and the ring character, as in "-4˚".
                return rowText(menu, 2, R.id.item_temperature).matches("-?\\d+\u02DA");
            }
        });
        // menu is final so that the Callable can use it, while list is reassigned once the Menu
        // display returns after the back key.
        ListView list = menu;
        List<Location> locations = ((NorleZoApp) activity.getApplication()).getLocations();
        // These are parallel arrays over the 8 rows. A null entry means that row is expected to
        // have no such text. Rows 2–4 are the first three saved locations in order.
        String[] headers = {"Send Us Your Video", "Current Weather", null, null, null, "More Weather", null, null};
        String[] rows = {null, null, locations.get(0).getFormattedName(), locations.get(1).getFormattedName(),
                locations.get(2).getFormattedName(), null, "Video", "Storm Safety"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(headers[i], rowText(list, i, R.id.header_text));
            assertEquals(rows[i], rowText(list, i, R.id.item_text));
        }
        // The Edit button sits on the Current Weather header at row 1, and is tapped further down.
        assertEquals("Edit", rowText(list, 1, R.id.header_more_btn));

        tapRow(list, 6);
        waitForTop(activity, StoryListActivity.class);
        assertEquals("Video", navTitle(activity));
        pressBackKey(activity);
        // The list is looked up again from the MenuActivity now on top after the back key.
        list = (ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list);
        assertEquals("Local", navTitle(activity));
        assertFalse(activity.isFinishing());

        // A city row opens the radar on that city; the Edit button opens Edit Locations.
        tapRow(list, 2);
        Intent radar = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WxCRadarActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals(locations.get(0).getLocationID(), radar.getStringExtra("LocationID"));
        pauseBetweenTaps();
        tap(row(list, 1).findViewById(R.id.header_more_btn));
        waitForTop(activity, ManageLocationsActivity.class);
        assertEquals("Edit Locations", navTitle(activity));
    }

    /**
     * Only the in-memory manifest is changed, before More is opened. The 15 rows follow the grid's
     * order, so Station Info is at index 10, as it was the eleventh icon.
     */
    @Test
    public void moreAsListWhenManifestSaysListView() throws Exception {
        LaunchActivity activity = launch();
        ((NorleZoApp) activity.getApplication()).getAppManifest().getSettings().get("Misc").put("MoreDisplayMode", "ListView");
        tapIcon(activity, "More");
        ListView list = (ListView) waitForTop(activity, MenuActivity.class).getView().findViewById(R.id.menu_item_list);
        assertEquals("More", navTitle(activity));
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Station Info", rowText(list, 10, R.id.item_text));

        tapRow(list, 10);
        waitForTop(activity, WebPageActivity.class);
        assertEquals("Station Info", navTitle(activity));
    }

    /**
     * The root display stays AdPayClassifiedsActivity with its title unchanged. The tap only
     * brings up the dialog and pushes nothing.
     */
    @Test
    public void screenWithoutClassIsNotSupported() throws Exception {
        LaunchActivity activity = launch();
        // With upload enabled the classifieds show the add button; its screen has no class.
        ((NorleZoApp) activity.getApplication()).getAppManifest().getSettings().get("AdPay").put("EnableUpload", "true");
        openFromMore(activity, "For Sale", AdPayClassifiedsActivity.class);
        View add = activity.findViewById(R.id.add_btn);
        assertEquals(View.VISIBLE, add.getVisibility());

        pauseBetweenTaps();
        tap(add);
        assertEquals("Screen not supported", dialogTitle(shownDialog()));
        assertTrue(StartExample.rootDisplay(activity) instanceof AdPayClassifiedsActivity);
        assertEquals("For Sale", navTitle(activity));
    }

    /** The labels of the visible icons under a view, in order. */
    private static List<String> iconLabels(View root) {
        List<String> labels = new ArrayList<String>();
        for (IconView icon : views(root, IconView.class)) {
            // Icons that are not VISIBLE are left out, so the lists compared by the tests contain
            // only what is on screen.
            if (icon.getVisibility() == View.VISIBLE) {
                labels.add(icon.getLabel());
            }
        }
        return labels;
    }
}
