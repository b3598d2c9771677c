/*
 * Drives HTML5WebView's own WebViewClient with URLs, then reads what it did from the activity's
 * queue of started intents and from the custom video view.
 */
package com.norlezo.common.view;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.norlezo.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links the web view handles itself: click-to-call dials the link's number, an rtsp link plays
 * in a video view of its own that can be seen playing and stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class HTML5WebViewTest {

	private Activity activity;
	private HTML5WebView webView;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new HTML5WebView(activity);
	}

	@Test
	public void clickToCallDialsTheNumberWhereverItStands() {
		// The number is found whether n comes first or last, and a parameter without a value does
		// not stop it.
		assertEquals("tel:3165551212", tap("http://ads.example/click2call_lp?n=3165551212&zone=7"));
		assertEquals("tel:3165551212", tap("http://ads.example/click2call_lp?zone=7&track&n=3165551212"));
	}

	@Test
	public void rtspVideoIsSeenPlayingAndStops() {
		tap("rtsp://media.example/live.sdp");
		assertTrue(webView.inCustomView());
		// The video view is the first child of the fullscreen container in the web view's layout.
		VideoView video = (VideoView) ((ViewGroup) webView.getLayout().findViewById(R.id.fullscreen_custom_content)).getChildAt(0);
		assertTrue(webView.html5IsPlaying());

		webView.stopPlayback();
		// stopPlayback both stops the video and leaves the custom view.
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertFalse(webView.inCustomView());
	}

	/** The link as the user taps it; returns the data of the activity it starts, if any. */
	private String tap(String url) {
		// Calls shouldOverrideUrlLoading as WebView would on a tap, then takes the intent it
		// started, or null if it started none.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}
}
