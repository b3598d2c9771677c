/*
 * Drives the whole app, started by JobSupport.launch, through the AdPay displays with feeds from
 * StubServer, and checks rows, arguments, intents and dialogs. Displays load asynchronously, so
 * tests wait with JobSupport.waitFor, waitForRows and waitForTop instead of reading views at once.
 * Two tests put their own handler on the AdPay feed path and restore the ContentServer in finally,
 * so later tests get the usual feeds. Helpers at the end open the classifieds menu or its first
 * ad, type searches, and wait for a new classifieds display.
 */
package com.norlezo.kwch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.norlezo.common.R;
import com.norlezo.common.display.AdPayAdActivity;
import com.norlezo.common.display.AdPayClassifiedsActivity;
import com.norlezo.common.display.AdPayMapActivity;
import com.norlezo.common.display.AdPayMenuActivity;
import com.norlezo.common.display.StoryListActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import stubserver.ContentServer;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * AdPay classifieds (J19): a category list and the keyword search; the AdPay menu (J20): one
 * section per category with its first two ads, More opens the category, its search runs over all
 * categories, and a category whose feed fails gets no section; a search left while it loads
 * ends quietly; an ad (J21): its page, call,
 * e-mail and the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdPayJobTest {

	@Test
	public void classifiedsListAndKeywordSearch() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		AdPayClassifiedsActivity forSale = JobSupport.openFromMore(activity, "For Sale", AdPayClassifiedsActivity.class);
		// Waits until the list has loaded rows; the feed holds two.
		ListView list = JobSupport.waitForRows((ListView) forSale.getView().findViewById(android.R.id.list), 1);
		// rowTexts reads the given view id in each row, in list order.
		assertEquals(Arrays.asList("Red mountain bike", "Oak dining table with six chairs"), JobSupport.rowTexts(list, R.id.item_title));
		assertEquals(Arrays.asList("$180, 21 speed, like new", "$300, pick up only"), JobSupport.rowTexts(list, R.id.item_tease));

		// blank terms start no search
		JobSupport.pauseBetweenTaps();
		search(forSale, "   ");
		JobSupport.pauseBetweenTaps();
		// The root display is still the same one, so no search display was opened.
		assertSame(forSale, StartExample.rootDisplay(activity));

		// "red bike" is searched as "red near bike" in the display's category
		search(forSale, "red bike");
		// A search opens a new classifieds display; the helper waits until it replaces the old one
		// and has its view.
		AdPayClassifiedsActivity found = waitForOtherClassifieds(activity, forSale);
		// The terms are kept as typed in the new display's arguments.
		assertEquals("red bike", found.getArguments().getString("SearchTerms"));
		list = JobSupport.waitForRows((ListView) found.getView().findViewById(android.R.id.list), 1);
		assertEquals(Arrays.asList("Red mountain bike"), JobSupport.rowTexts(list, R.id.item_title));

		// nothing found: the "no items" text instead of rows
		JobSupport.pauseBetweenTaps();
		search(found, "sailboat");
		final AdPayClassifiedsActivity none = waitForOtherClassifieds(activity, found);
		// With no results, the no-items view is shown and the list stays empty.
		JobSupport.waitFor("no items text", new Callable<Boolean>() {
			public Boolean call() {
				return none.getView().findViewById(R.id.no_items_available).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, ((ListView) none.getView().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void menuShowsCategorySectionsMoreAndSearch() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		AdPayMenuActivity menu = openClassifiedsMenu(activity);
		// Six rows: two headers, each followed by two ads.
		ListView list = JobSupport.waitForRows((ListView) menu.getView().findViewById(android.R.id.list), 6);
		// header rows carry the category name; Cars has three ads, so it shows two and a More button
		assertEquals(Arrays.asList("Cars", null, null, "Homes", null, null), JobSupport.rowTexts(list, R.id.header_text));
		assertEquals(Arrays.asList(null, "2009 pickup truck, low miles", "Family sedan, great on gas",
				null, "3 bedroom ranch home for sale", "Apartment for rent near downtown"), JobSupport.rowTexts(list, R.id.item_title));
		View carsHeader = JobSupport.row(list, 0);
		assertEquals(View.VISIBLE, carsHeader.findViewById(R.id.header_more_btn).getVisibility());
		assertEquals(View.GONE, JobSupport.row(list, 3).findViewById(R.id.header_more_btn).getVisibility());

		JobSupport.pauseBetweenTaps();
		carsHeader.findViewById(R.id.header_more_btn).performClick();
		AdPayClassifiedsActivity cars = JobSupport.waitForTop(activity, AdPayClassifiedsActivity.class);
		// More opens the category by its id, and that display lists all three cars, not just the
		// two the menu shows.
		assertEquals("cars", cars.getArguments().getString("DisplayID"));
		ListView carList = JobSupport.waitForRows((ListView) cars.getView().findViewById(android.R.id.list), 3);
		assertEquals(3, carList.getAdapter().getCount());

		// the menu's search runs over every category
		activity.findViewById(R.id.nav_back_btn).performClick();
		JobSupport.waitForTop(activity, AdPayMenuActivity.class);
		JobSupport.pauseBetweenTaps();
		search(menu, "wichita");
		AdPayClassifiedsActivity found = JobSupport.waitForTop(activity, AdPayClassifiedsActivity.class);
		// No category id is passed, so the search covers every category; the results come from
		// Cars, Homes and For Sale.
		assertNull(found.getArguments().getString("SearchCategoryID"));
		ListView foundList = JobSupport.waitForRows((ListView) found.getView().findViewById(android.R.id.list), 3);
		assertEquals(Arrays.asList("2009 pickup truck, low miles", "3 bedroom ranch home for sale", "Red mountain bike"),
				JobSupport.rowTexts(foundList, R.id.item_title));
	}

	@Test
	public void adPageCallEmailAndMap() throws Exception {
		final AdPayAdActivity ad = openFirstAd(true);
		Activity activity = ad.getActivity();
		JobSupport.waitFor("ad page", new Callable<Boolean>() {
			public Boolean call() {
				// The ad page is HTML that loads later, so the test waits for the description to
				// appear.
				return JobSupport.html(ad.getView()).contains("Red 2009 pickup, 68,000 miles");
			}
		});
		assertTrue(JobSupport.html(ad.getView()).contains("2009 pickup truck, low miles"));
		// The index counts from 1, and the total covers all three Cars ads.
		assertEquals("1", JobSupport.text(ad.getView(), R.id.navTextCurrentIdx));
		assertEquals("3", JobSupport.text(ad.getView(), R.id.navTextTotalStories));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.branding_share_btn).getVisibility());

		ShadowActivity shadow = Shadows.shadowOf(activity);
		ad.getView().findViewById(R.id.call_btn).performClick();
		// Call starts a dial intent with the ad's number; it does not place the call.
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:316-555-0142", dial.getDataString());

		ad.getView().findViewById(R.id.email_btn).performClick();
		// E-mail goes through a chooser, so the send intent is read from its EXTRA_INTENT.
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"seller101@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("2009 pickup truck, low miles", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		ad.getView().findViewById(R.id.map_btn).performClick();
		Intent mapIntent = shadow.getNextStartedActivity();
		assertEquals(AdPayMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		// Robolectric records started activities without running them, so the map activity is
		// built here from the recorded intent.
		AdPayMapActivity map = Robolectric.buildActivity(AdPayMapActivity.class, mapIntent).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		GeoPoint center = mapView.getMapCenter();
		// The center is in micro-degrees, so 37.6872 becomes 37687200, with 1 allowed for
		// rounding.
		assertEquals(37687200, center.getLatitudeE6(), 1);
		assertEquals(-97330100, center.getLongitudeE6(), 1);
		String desc = String.valueOf(((TextView) map.findViewById(R.id.adpay_ad_desc_txt)).getText());
		// The description starts with the title on a line of its own and contains the ad text.
		assertTrue(desc, desc.trim().startsWith("2009 pickup truck, low miles\n") && desc.contains("Red 2009 pickup, 68,000 miles"));

		// the next ad has a phone but no e-mail address and no place
		ad.getView().findViewById(R.id.rightArrowContainer).performClick();
		assertEquals("2", JobSupport.text(ad.getView(), R.id.navTextCurrentIdx));
		assertEquals(View.VISIBLE, ad.getView().findViewById(R.id.call_btn).getVisibility());
		assertEquals(View.GONE, ad.getView().findViewById(R.id.email_btn).getVisibility());
		assertEquals(View.GONE, ad.getView().findViewById(R.id.map_btn).getVisibility());

		// no dialer on the device
		Shadows.shadowOf(activity.getApplication()).checkActivities(true);
		ad.getView().findViewById(R.id.call_btn).performClick();
		ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Call Phone Number", String.valueOf(dialog.getTitle()));
		assertEquals("Sorry, this phone number cannot be called.", String.valueOf(dialog.getMessage()));
	}

	@Test
	public void noCallOrEmailWithoutTelephony() throws Exception {
		// The first ad, which had call, e-mail and map buttons with telephony, shows only the map
		// without it.
		AdPayAdActivity ad = openFirstAd(false);
		assertEquals(View.GONE, ad.getView().findViewById(R.id.call_btn).getVisibility());
		assertEquals(View.GONE, ad.getView().findViewById(R.id.email_btn).getVisibility());
		assertEquals(View.VISIBLE, ad.getView().findViewById(R.id.map_btn).getVisibility());
	}

	@Test
	public void searchLeftWhileLoadingEndsQuietly() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		// Serves the usual feeds; the handler below delays each AdPay answer by 1.5 seconds and
		// then passes the exchange to it.
		final ContentServer content = new ContentServer();
		// the search is slow to answer
		StubServer.register("feeds.alerts-host.example", "/adpay/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// An interrupted sleep still goes on to answer.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				content.handle(exchange);
			}
		});
		try {
			// Waits for the start display before pushing displays on top of it.
			JobSupport.waitForTop(activity, StoryListActivity.class);
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("SearchTerms", "sailboat");
			activity.pushDisplayType("AdPayClassifieds", params, null, false, true);
			AdPayClassifiedsActivity nothingFound = JobSupport.waitForTop(activity, AdPayClassifiedsActivity.class);
			// another display takes its place (it stays on the back stack) before the answer comes
			params.put("SearchTerms", "wichita");
			activity.pushDisplayType("AdPayClassifieds", params, null, false, true);
			final AdPayClassifiedsActivity found = JobSupport.waitForTop(activity, AdPayClassifiedsActivity.class);
			// The first display no longer has a view when its answer arrives. That answer only has
			// to end without error, while the second display still gets its three rows.
			assertNull(nothingFound.getView());
			JobSupport.waitForRows((ListView) found.getView().findViewById(android.R.id.list), 3);
		} finally {
			// Puts the ContentServer back on the path so later tests get prompt answers.
			StubServer.register("feeds.alerts-host.example", "/adpay/", content);
		}
	}

	@Test
	public void menuRowAfterACategoryWhoseFeedFailedOpensItsAd() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		final ContentServer content = new ContentServer();
		StubServer.register("feeds.alerts-host.example", "/adpay/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// getRawQuery gives null for a request without a query, and String.valueOf turns
				// that into "null" so contains does not throw.
				if (String.valueOf(exchange.getRequestURI().getRawQuery()).contains("cat=autos")) {
					// The cat=autos feed fails with 503, and the menu then shows only the Homes
					// section.
					StubServer.send(exchange, 503, "text/plain", "Service Unavailable");
				} else {
					content.handle(exchange);
				}
			}
		});
		try {
			AdPayMenuActivity menu = openClassifiedsMenu(activity);
			ListView list = JobSupport.waitForRows((ListView) menu.getView().findViewById(android.R.id.list), 3);
			assertEquals(Arrays.asList("Homes", null, null), JobSupport.rowTexts(list, R.id.header_text));
			// Row 2 is the second Homes ad. Its index "1" shows that ads are counted within the
			// shown section, not shifted by the missing one.
			JobSupport.tapRow(list, 2);
			AdPayAdActivity ad = JobSupport.waitForTop(activity, AdPayAdActivity.class);
			assertEquals("1", ad.getArguments().getString("AdPayAdIndex"));
		} finally {
			StubServer.register("feeds.alerts-host.example", "/adpay/", content);
		}
	}

	private static AdPayMenuActivity openClassifiedsMenu(LaunchActivity activity) throws Exception {
		return JobSupport.openFromMore(activity, "Classifieds", AdPayMenuActivity.class);
	}

	/** The app started on a phone with or without telephony, and the menu's first ad opened. */
	private static AdPayAdActivity openFirstAd(boolean telephony) throws Exception {
		LaunchActivity activity = JobSupport.launch();
		// Telephony is set before the menu and the ad open, so the ad sees it when it is built.
		Shadows.shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.telephony", telephony);
		AdPayMenuActivity menu = openClassifiedsMenu(activity);
		// Row 1 is the first ad, under the Cars header.
		JobSupport.tapRow(JobSupport.waitForRows((ListView) menu.getView().findViewById(android.R.id.list), 6), 1);
		return JobSupport.waitForTop(activity, AdPayAdActivity.class);
	}

	/** Types the terms into the display's search box and presses the keyboard's search key. */
	private static void search(android.support.v4.app.Fragment display, String terms) {
		EditText box = (EditText) display.getView().findViewById(R.id.search_text);
		// The display must offer a visible search box.
		assertEquals(View.VISIBLE, box.getVisibility());
		JobSupport.search(box, terms);
	}

	private static AdPayClassifiedsActivity waitForOtherClassifieds(final LaunchActivity activity,
			final AdPayClassifiedsActivity old) throws Exception {
		JobSupport.waitFor("search results", new Callable<Boolean>() {
			public Boolean call() {
				// The helper needs both a different display and its created view, because callers
				// look up views in it right away.
				return StartExample.rootDisplay(activity) != old && StartExample.rootDisplay(activity).getView() != null;
			}
		});
		AdPayClassifiedsActivity found = (AdPayClassifiedsActivity) StartExample.rootDisplay(activity);
		assertNotSame(old, found);
		return found;
	}
}
