/*
 * Forwards StatUsageTracker callbacks to FlurryAgent as named events. onColdStart opens the
 * session with the key given at construction and logs a new-session event, and onDestroy ends that
 * session, so the events sent between the two fall inside it. Share and media callbacks map known
 * type strings to event names and drop any other type. onMiscViewed uses the caller's tag as the
 * event name.
 */
package com.norlezo.common.model.impl;

import com.flurry.android.FlurryAgent;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.model.StatUsageTracker;

import java.util.Map;

public class FlurryUsageTracker extends StatUsageTracker {
	private String flurryKey;
	
	public static final String DISPLAY_VIEW_TAG = "Display View";
	public static final String NEW_SESSION_TAG = "New Session";
	public static final String APP_RESUMED_TAG = "Resume Session";
	public static final String STORY_SHARE_TAG = "Story Shared";
	public static final String AUDIO_PLAYED_TAG = "Audio Played";
	public static final String VIDEO_PLAYED_TAG = "Video Played";
	
	public FlurryUsageTracker(NorleZoApp app, String flurryKey) {
		super(app);
		this.flurryKey = flurryKey;
	}

	@Override
	public void onColdStart(Map<String, String> params) {
		FlurryAgent.onStartSession(app.getApplicationContext(), flurryKey);
		FlurryAgent.onEvent(NEW_SESSION_TAG);
	}

	@Override
	public void onPageView(Map<String, String> params) {
		FlurryAgent.onPageView();
	}

	@Override
	public void onStoryView(Map<String, String> params) {
		
	}

	@Override
	public void onDisplayViewed(Map<String, String> params) {
		FlurryAgent.onEvent(DISPLAY_VIEW_TAG, params);
		// A display view also counts as a page view; null is passed because onPageView ignores its
		// params.
		onPageView(null);
	}

	@Override
	public void onAppResumed(Map<String, String> params) {
		FlurryAgent.onEvent(APP_RESUMED_TAG);
	}

	@Override
	public void onShare(String type, Map<String, String> params) {
		// Only these two type strings are logged; any other type, including null, sends nothing.
		if( "STORY_SHARED".equals(type)) {
			FlurryAgent.onEvent(STORY_SHARE_TAG, params);
		} else if( "APP_SHARED".equals(type)) {
			FlurryAgent.onEvent("App Shared", params);
		}
		
	}

	@Override
	public void onMultiMediaPlayed(String type, Map<String, String> params) {
		// Media events follow the same rule: only the audio and video type strings produce an
		// event, each carrying the caller's params.
		if( "AUDIO_PLAYED".equals(type)) {
			FlurryAgent.onEvent(AUDIO_PLAYED_TAG, params);
		} else if( "VIDEO_PLAYED".equals(type)) {
			FlurryAgent.onEvent(VIDEO_PLAYED_TAG, params);
		}
		
	}

	@Override
	public void onMiscViewed(String tagName, Map<String, String> params) {
		FlurryAgent.onEvent(tagName, params);
	}

	@Override
	public void onDestroy(Map<String, String> params) {
		FlurryAgent.onEndSession(app.getApplicationContext());
	}
}
