// Stand-in for the Google Maps v1 add-on's MapActivity, written for this project from its callers.
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	// Cleared by reflection in WxCRadarActivity.onDestroy.
	private Object mMap;

	protected abstract boolean isRouteDisplayed();
}
