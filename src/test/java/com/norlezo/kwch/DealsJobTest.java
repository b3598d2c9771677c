package com.norlezo.kwch;

import android.widget.Button;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.DealsLocationsActivity;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.feed.manifest.ManifestDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Deals locations (J22). The app reaches this picker only from the Edit Location button of a
 * Deals display (MainActivity.onEditLocationClicked: the picker is pushed by type with the Deals
 * display as parent and its DisplayID). This commit has no screen for the Deals type, so the test
 * stands in for it: it registers as the deals-locations handler and makes that same push.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealsJobTest {

	@Test
	public void pickingALocationSetsTheDealsZone() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		final boolean[] selected = new boolean[1];
		app.setDealsLocationsHandler(new NorleZoApp.IDealsLocationsHandler() {
			public void onDealsLocationsSelected() {
				selected[0] = true;
			}
		});

		ManifestDisplay deals = app.getAppManifest().findDisplayID("deals");
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("FlurryEventName", deals.getName());
		parameters.put("DisplayName", "Edit Locations");
		parameters.put("DisplayID", deals.getDisplayID());
		JobSupport.pauseBetweenTaps();
		app.getDisplayManager().pushDisplayType("DealsLocations", parameters, deals);

		DealsLocationsActivity picker = JobSupport.waitForTop(activity, DealsLocationsActivity.class);
		ListView list = JobSupport.waitForRows((ListView) picker.getView().findViewById(R.id.deals_item_list), 1);
		assertEquals(Arrays.asList("Wichita", "Hutchinson", "Salina", "Derby", "Dodge City"),
				JobSupport.rowTexts(list, R.id.deals_location_text));

		JobSupport.tapRow(list, 2);
		assertEquals("Salina", app.getDealsAdZone());
		assertTrue(selected[0]);
		assertEquals("Salina", ((Button) activity.findViewById(R.id.nav_editlocation_btn)).getText().toString());
		JobSupport.waitForTop(activity, StoryListActivity.class);
	}
}
