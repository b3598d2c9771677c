/*
 * Reports usage through one AppMeasurement instance, built in the constructor with the given
 * account and tracking server. Only onColdStart sends a hit, using a fixed launch page name and
 * event. The other callbacks clear the instance's variables and send nothing.
 */
package com.norlezo.common.model.impl;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.model.StatUsageTracker;
import com.omniture.AppMeasurement;

import java.util.Map;

public class OmnitureUsageTracker extends StatUsageTracker {
	private String account;
	private String server;
	private AppMeasurement s;
	
	public OmnitureUsageTracker(NorleZoApp app, String account, String server) {
		super(app);
		this.account = account;
		this.server = server;
		
		// Omniture Setup
		s = new AppMeasurement(app);
		s.trackingServer = this.server;
		s.account = this.account;
		// Debug tracking is switched on for every instance.
		s.debugTracking = true;
	}

	public void onColdStart(Map<String, String> params) {
		// Clearing first keeps values set for an earlier hit out of this one.
		s.clearVars();
		s.pageName="Android Launch";
		s.events="event5";
		s.track();
	}

	public void onPageView(Map<String, String> params) {
		s.clearVars();
	}

	public void onStoryView(Map<String, String> params) {
		s.clearVars();
	}

	public void onDisplayViewed(Map<String, String> params) {
		s.clearVars();
	}

	public void onAppResumed(Map<String, String> params) {
		s.clearVars();
	}

	public void onShare(String type, Map<String, String> params) {
		s.clearVars();
	}

	public void onMultiMediaPlayed(String type, Map<String, String> params) {
		s.clearVars();
	}

	public void onMiscViewed(String tagName, Map<String, String> params) {
		s.clearVars();
	}

	public void onDestroy(Map<String, String> params) {
		s.clearVars();
	}
}
