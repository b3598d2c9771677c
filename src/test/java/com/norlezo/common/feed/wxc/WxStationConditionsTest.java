/*
 * Robolectric test that positions an XmlPullParser on a reporting-station element with a city and
 * wind direction but no speed. It hands the parser to WxStationConditions.parse and checks that
 * the formatted wind reads Calm.
 */
package com.norlezo.common.feed.wxc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;

/**
 * A station's wind as the weather screens show it.
 */
@RunWith(RobolectricTestRunner.class)
public class WxStationConditionsTest {

	@Test
	public void windWithoutASpeedIsCalm() throws Exception {
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(new StringReader("<reporting-station code=\"KICT\"><city>Wichita</city>"
				+ "<wind-direction>NW</wind-direction><wind-direction-degrees>310</wind-direction-degrees>"
				+ "</reporting-station>"));
		// Moves from the document start to the reporting-station start tag before parsing.
		xpp.nextTag();
		WxStationConditions conditions = new WxStationConditions();
		conditions.parse(xpp);
		assertEquals("Wichita", conditions.getCity());
		assertEquals("Calm", conditions.getFormattedWind());
	}
}
