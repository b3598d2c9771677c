/*
 * Adapts the StatUsageTracker callbacks to the Census analytics client and reports only the cold
 * start. When onColdStart runs, the c2 value and secret code given at construction are passed to
 * Census.notifyStart together with the application context. Every other callback ignores its
 * arguments and does nothing.
 */
package com.norlezo.common.model.impl;

import android.content.Context;

import com.comscore.analytics.Census;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.model.StatUsageTracker;

import java.util.Map;

public class ComScoreUsageTracker extends StatUsageTracker {
	private String c2Value;
	private String secretCode;
	private Context context;

	public ComScoreUsageTracker(NorleZoApp app, String c2Value, String secretCode) {
		super(app);
		this.c2Value = c2Value;
		this.secretCode = secretCode;
	}
	
	public void onColdStart(Map<String, String> params) {
		// Census is reached through its singleton, so each cold start notifies the same instance.
		Census.getInstance().notifyStart(app.getApplicationContext(), c2Value, secretCode);
	}

	public void onPageView(Map<String, String> params) {
	}

	public void onStoryView(Map<String, String> params) {
	}

	public void onDisplayViewed(Map<String, String> params) {

	}

	public void onAppResumed(Map<String, String> params) {

	}

	public void onShare(String type, Map<String, String> params) {

	}

	public void onMultiMediaPlayed(String type, Map<String, String> params) {

	}

	public void onMiscViewed(String tagName, Map<String, String> params) {

	}

	public void onDestroy(Map<String, String> params) {

	}
}
