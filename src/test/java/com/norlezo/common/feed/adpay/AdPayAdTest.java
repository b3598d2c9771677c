/*
 * Robolectric tests that parse one in-memory AdPay feed of two ads and read it back through the
 * AdPayAd getters and the NorleZoApp.IShareableItem view. The first ad fills every child element.
 * The second has only a title, a tease and content, so it shows that missing children come back
 * null rather than carrying over the first ad's values.
 */
package com.norlezo.common.feed.adpay;

import com.norlezo.common.app.NorleZoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Ads read from an AdPay feed: each ad element's children, absent ones null, and the fields the
 * share button reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPayAdTest {

	/**
	 * The AdContent CDATA must come back as raw markup, and the &amp; in ImageUrl must be decoded
	 * to a plain &, as the assertions expect.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<feed paper=\"p1\" category=\"autos\" start=\"0\" count=\"50\" total=\"2\">\n"
			+ "<ad>\n<AdID>a101</AdID>\n<Category>autos</Category>\n"
			+ "<AdTitle>2009 pickup truck</AdTitle>\n<AdTease>$14,500 OBO</AdTease>\n"
			+ "<AdContent><![CDATA[<p>Call after 5 p.m.</p>]]></AdContent>\n"
			+ "<ImageUrl>http://feeds.alerts-host.example/img/ad-pickup.png?w=240&amp;h=180</ImageUrl>\n"
			+ "<UserPhone>316-555-0142</UserPhone>\n<UserEmail>seller101@example.org</UserEmail>\n"
			+ "<ItemLatitude>37.6872</ItemLatitude>\n<ItemLongitude>-97.3301</ItemLongitude>\n"
			+ "<City>Wichita</City>\n<Link>http://feeds.alerts-host.example/web/ad-a101.html</Link>\n</ad>\n"
			+ "<ad>\n<AdTitle>Oak dining table</AdTitle>\n<AdTease>$300</AdTease>\n"
			+ "<AdContent><![CDATA[<p>Solid oak.</p>]]></AdContent>\n</ad>\n"
			+ "</feed>\n";

	/**
	 * Shared by every test. It fails at once if the feed is not read or the ad count is not 2, so
	 * the get(0) and get(1) calls find an ad.
	 */
	private AdPayFeed parse() throws Exception {
		AdPayFeed feed = AdPayFeed.parse(new ByteArrayInputStream(FEED.getBytes("UTF-8")));
		assertNotNull(feed);
		assertEquals(2, feed.getAds().size());
		return feed;
	}

	@Test
	public void adFieldsAreRead() throws Exception {
		AdPayAd ad = parse().getAds().get(0);
		assertEquals("2009 pickup truck", ad.getAdTitle());
		assertEquals("$14,500 OBO", ad.getAdTease());
		assertEquals("<p>Call after 5 p.m.</p>", ad.getAdContent());
		assertEquals("http://feeds.alerts-host.example/img/ad-pickup.png?w=240&h=180", ad.getImageUrl());
		assertEquals("316-555-0142", ad.getUserPhone());
		assertEquals("seller101@example.org", ad.getUserEmail());
		// Compared as doubles within 1e-9; the second test expects null from the same getters, so
		// they return a boxed number.
		assertEquals(37.6872, ad.getItemLatitude(), 1e-9);
		assertEquals(-97.3301, ad.getItemLongitude(), 1e-9);
	}

	@Test
	public void absentFieldsAreNullAndAdsStaySeparate() throws Exception {
		AdPayAd ad = parse().getAds().get(1);
		assertEquals("Oak dining table", ad.getAdTitle());
		assertNull(ad.getImageUrl());
		assertNull(ad.getUserPhone());
		assertNull(ad.getUserEmail());
		assertNull(ad.getItemLatitude());
		assertNull(ad.getItemLongitude());
		// The cast reaches getLink through the share interface; the Link element is absent from
		// this ad.
		assertNull(((NorleZoApp.IShareableItem) ad).getLink());
	}

	@Test
	public void shareFieldsComeFromTheAd() throws Exception {
		NorleZoApp.IShareableItem item = parse().getAds().get(0);
		// The share title, description and image URL come from AdTitle, AdTease and ImageUrl; an
		// ad has no media URL.
		assertEquals("2009 pickup truck", item.getTitle());
		assertEquals("$14,500 OBO", item.getDescription());
		assertEquals("http://feeds.alerts-host.example/web/ad-a101.html", item.getLink());
		assertEquals("http://feeds.alerts-host.example/img/ad-pickup.png?w=240&h=180", item.getImageURL());
		assertNull(item.getMediaURL());
	}
}
