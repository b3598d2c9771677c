/*
 * Robolectric test that turns off every provider of the shadowed LocationManager, forces location
 * services on in Configuration, and checks that GetFix leaves the app's fix null without throwing.
 * The finally block restores the static lbsEnabled, so later tests see its earlier value even if
 * GetFix throws.
 */
package com.belvilia.myweather;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MyWxMobileAppTest {

	/** Location services on in the config, but no provider on in the device: no fix, no crash. */
	@Test
	public void getFixWithNoProviderEnabledAsksForNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Shadows.shadowOf(lm).setProviderEnabled(provider, false);
		}
		boolean lbs = Configuration.lbsEnabled;
		Configuration.lbsEnabled = true;
		try {
			MyWxMobileApp.GetInstance().GetFix(activity);
		} finally {
			Configuration.lbsEnabled = lbs;
		}
		assertNull(MyWxMobileApp.GetInstance().fix);
	}
}
