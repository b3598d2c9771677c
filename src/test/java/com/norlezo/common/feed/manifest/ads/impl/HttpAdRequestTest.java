/*
 * Robolectric tests of HttpAdRequest that use a DataSource whose requestAd is overridden to return
 * a fixed status and body, so no network is used. One test checks that, in HTTP_500_FAIL_TYPE
 * mode, a 500 answer gives no ad while a 200 answer does. The other renders an ad into a WebView
 * and drives its WebViewClient with click-to-call, mailto and tel links.
 */
package com.norlezo.common.feed.manifest.ads.impl;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.norlezo.common.feed.manifest.ads.AdResponse;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.network.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HTML ads: an error status in the HTTP status mode, and the links an ad's page can hold.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAdRequestTest {

	private static HttpAdRequest request(final int status, final String body) {
		// Because requestAd is overridden, every ad URL gets the same status and body, and the
		// length argument is the body's character count.
		DataSource answer = new DataSource(null) {
			@Override
			public AdResponse requestAd(String adUrl) {
				return new AdResponse(status, body, body.length());
			}
		};
		return new HttpAdRequest(answer, RuntimeEnvironment.getApplication(), new DeviceInfo());
	}

	@Test
	public void anErrorStatusIsNoAdInTheHttpStatusMode() {
		HttpAdRequest request = request(500, "Internal Server Error");
		request.setFailType(HttpAdRequest.HTTP_500_FAIL_TYPE);
		assertFalse(request.retrieveAd("http://ads.example/ad", new HashMap<String, String>()));
		request = request(200, "<a href=\"http://ads.example/click\">ad</a>");
		request.setFailType(HttpAdRequest.HTTP_500_FAIL_TYPE);
		assertTrue(request.retrieveAd("http://ads.example/ad", new HashMap<String, String>()));
	}

	@Test
	public void clickToCallDialsTheNumberAndLinksWithoutAnAppAreIgnored() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView view = (WebView) request(200, "ad").renderAdContent(activity, "<a href=\"tel:3165550142\">call</a>");
		// the number first after the path, then a parameter without a value
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://ads.example/click2call_lp?n=3165550142&track"));
		// The click-to-call link must start an ACTION_VIEW intent for the tel: number taken from
		// its n parameter.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:3165550142", dial.getDataString());

		// no e-mail or phone app on this device
		shadowOf(activity.getApplication()).checkActivities(true);
		// With activity checking on, starting an intent that no activity resolves would throw, so
		// these true results show the client consumed the links without starting anything
		// unresolvable.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:sales@station.example"));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:3165550142"));
	}
}
