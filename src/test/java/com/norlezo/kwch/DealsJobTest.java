/*
 * Robolectric tests of the deals display and its location picker, driven through JobSupport. One
 * test checks the full deal list, then picks a location. It waits for the list to narrow to that
 * location's deals and for the nav button to show its name. The other replaces the deals feed
 * handler with a 503 answer. It checks that the picker lists nothing, both when opened normally
 * and when restored before the manifest loads. A finally block restores the content handler so
 * later tests get the feed.
 */
package com.norlezo.kwch;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.DealsActivity;
import com.norlezo.common.display.DealsLocationsActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ContentServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * Deals (J22): More > Deals lists every deal of the deals feed; the nav bar's Edit Location opens
 * the locations picker (the feed's categories), and a pick lists only that location's deals, with
 * the location on the button. Without the deals feed, or restored before the manifest loads, the
 * picker lists no locations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealsJobTest {

	@Test
	public void pickingALocationListsItsDeals() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		final DealsActivity deals = JobSupport.openFromMore(activity, "Deals", DealsActivity.class);
		// Waits for all six rows before their titles are read.
		ListView list = JobSupport.waitForRows((ListView) deals.getView().findViewById(R.id.deals_item_list), 6);
		assertEquals(Arrays.asList("Two lunch plates for $12", "Oil change $19.95", "Half off a family fun pass",
				"$10 for $20 of groceries", "Buy one pizza, get one free", "A month of yoga for $25"),
				JobSupport.rowTexts(list, R.id.item_title));
		// Checks the tease text of the first row only.
		assertEquals("Any two lunch plates at the Old Town grill, weekdays 11 a.m. to 2 p.m.", JobSupport.rowText(list, 0, R.id.item_tease));

		Button editLocation = (Button) activity.findViewById(R.id.nav_editlocation_btn);
		assertEquals(View.VISIBLE, editLocation.getVisibility());
		JobSupport.pauseBetweenTaps();
		// The nav bar's Edit Location button is tapped after a pause that separates it from the
		// tap that opened Deals.
		JobSupport.tap(editLocation);
		DealsLocationsActivity picker = JobSupport.waitForTop(activity, DealsLocationsActivity.class);
		ListView locations = JobSupport.waitForRows((ListView) picker.getView().findViewById(R.id.deals_item_list), 1);
		assertEquals(Arrays.asList("Wichita", "Hutchinson", "Salina", "Derby", "Dodge City"),
				JobSupport.rowTexts(locations, R.id.deals_location_text));

		// The third location is Salina. Picking it sets the app's deals ad zone at once, before
		// the deals list reloads.
		JobSupport.tapRow(locations, 2);
		assertEquals("Salina", ((NorleZoApp) activity.getApplication()).getDealsAdZone());
		JobSupport.waitForTop(activity, DealsActivity.class);
		final List<String> salina = Arrays.asList("$10 for $20 of groceries", "Buy one pizza, get one free");
		// The list refreshes asynchronously, so it is polled until the adapter shows exactly
		// Salina's two deals.
		JobSupport.waitFor("Salina's deals", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ListView shown = (ListView) deals.getView().findViewById(R.id.deals_item_list);
				return shown.getAdapter() != null && salina.equals(JobSupport.rowTexts(shown, R.id.item_title));
			}
		});
		// The button's text becomes the picked location's name and stays visible.
		assertEquals("Salina", editLocation.getText().toString());
		assertEquals(View.VISIBLE, editLocation.getVisibility());
	}

	@Test
	public void withoutTheDealsFeedThePickerListsNoLocations() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		// For this test only, the deals feed answers 503, so the picker has no categories to show.
		StubServer.register("feeds.alerts-host.example", "/deals/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StubServer.send(exchange, 503, "text/plain", "Service Unavailable");
			}
		});
		try {
			JobSupport.openFromMore(activity, "Deals", DealsActivity.class);
			JobSupport.pauseBetweenTaps();
			JobSupport.tap(activity.findViewById(R.id.nav_editlocation_btn));
			DealsLocationsActivity picker = JobSupport.waitForTop(activity, DealsLocationsActivity.class);
			// The adapter exists but holds no locations.
			assertEquals(0, ((ListView) picker.getView().findViewById(R.id.deals_item_list)).getAdapter().getCount());

			// the picker restored while the manifest is still to be loaded
			picker = JobSupport.restoreBeforeManifest(activity, new DealsLocationsActivity(), "deals");
			// The restored picker also shows an empty adapter.
			assertEquals(0, ((ListView) picker.getView().findViewById(R.id.deals_item_list)).getAdapter().getCount());
			// the reload the picker asked for ends within this test
			JobSupport.waitForLoad(activity);
			// The extra idling lets callbacks posted by that reload run before the handler is put
			// back.
			JobSupport.idleFor(500);
		} finally {
			// Restores the normal feed handler even if an assertion fails, so later tests see the
			// deals again.
			StubServer.register("feeds.alerts-host.example", "/deals/", new ContentServer());
		}
	}
}
