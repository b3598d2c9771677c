/*
 * mOcean client built on HttpAdRequest. The resolver calls parse with the parser on a Network
 * element to pick up the site and zone ids from its Key children. retrieveAd then builds the query
 * from those ids, the optional zone override, the location and the device data, and sends it to
 * the fixed host. Success follows the inherited content-length rule, and getAdContent returns the
 * body wrapped in a margin-free page.
 */
package com.norlezo.common.feed.manifest.ads.impl;

import android.content.Context;
import android.util.Log;

import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.model.Location;
import com.norlezo.common.network.DataSource;

import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class MOceanAdRequest extends HttpAdRequest implements AdNetwork {

	/**
	 * Both stay null if the manifest lacks the matching Key, and then go into the parameter map as
	 * null values.
	 */
	private String siteID, zoneID;
	private String lat, lon;
	public static final String TAG = "MOCEANADS";
	public static final String MOCEAN_HOST = "http://ads.mocean.mobi/ad";
	public static final String MOCEAN_SITEID_IDENTIFIER = "AndroidSiteID";
	public static final String MOCEAN_ZONEID_IDENTIFIER = "AndroidZoneID";
	public static final String MOCEAN_TYPE_ID = "mOcean";
	private String networkId, networkName;

	public MOceanAdRequest(String id, DataSource dataSource, Context context, DeviceInfo deviceInfo) {
		super(dataSource, context, deviceInfo);
		setAdHost(MOCEAN_HOST);
		networkId = id;
		setNetworkName(MOCEAN_TYPE_ID);
	}

	public String getNetworkName() {
		return networkName;
	}

	protected void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkId() {
		return networkId;
	}

	public String getNetworkType() {
		// For example, this returns "mOcean > Http Ad Request".
		return MOCEAN_TYPE_ID + " > " + super.getNetworkType();
	}

	/**
	 * parse specific tag elements for 2 possible values: MOCEAN_SITEID_IDENTIFIER and MOCEAN_ZONEID_IDENTIFIER. SiteID and ZoneID are used to query the Mocean server for ad content
	 * 
	 * @param XmlPullParser
	 * @return boolean. returns true if the parsing was successful
	 */
	public boolean parse(XmlPullParser xpp) {
		String baseTag = null;
		boolean done = false;
		int eventType = 0;
		boolean ok = true;
		String nameVal;

		try {
			baseTag = xpp.getName();
			xpp.next();
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("Key")) {
						nameVal = xpp.getAttributeValue(null, "Name");
						if (MOCEAN_SITEID_IDENTIFIER.equals(nameVal)) {
							// nextText leaves the parser on the Key end tag, which the loop then
							// ignores because it is not the base tag.
							siteID = xpp.nextText();
						} else if (MOCEAN_ZONEID_IDENTIFIER.equals(nameVal)) {
							zoneID = xpp.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String tagName = xpp.getName();
					if (tagName.equals(baseTag)) {
						done = true;
					}
					break;
				}

				// Skipping next() after the base end tag leaves the parser on it. The caller's own
				// next() then moves past this element without skipping a sibling.
				if (!done) {
					eventType = xpp.next();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			ok = false;
		}

		return ok;
	}

	/**
	 * Retrieves an ad from the Mocean ad network
	 * 
	 * @param String
	 * @param Location
	 * @param boolean use zone. If this is false, the zone passed in by the function argument is not used; instead use the zone in the ad manifest This boolean provides the caller with the
	 *        ability to specify the specific zone
	 * @return boolean. returns true if the retrieval was successful
	 */
	public boolean retrieveAd(String zone, Location loc, boolean useZone) {
		boolean ok;

		if (useZone) {
			// The override persists: later calls with useZone false still send this zone, not the
			// manifest one.
			zoneID = zone;
		}

		if (loc != null) {
			lat = String.valueOf(loc.getLatitude());
			lon = String.valueOf(loc.getLongitude());
		} else {
			// Clearing both keeps the previous request's coordinates out of this one.
			lat = lon = null;
		}

		setParameters();
		ok = super.retrieveAd();

		return ok;
	}

	private boolean pauseFail() {
		long currDate = new Date().getTime();
		long delta = 0;

		do {
			delta = new Date().getTime() - currDate;
		} while (delta < 5000);

		return false;
	}

	/**
	 * Sets the parameters that will be used to build the URL. These parameters are in addition to the ad URL returned from the Mocean server (see Mocean parameters documentation)
	 */
	private void setParameters() {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("site", siteID);
		params.put("zone", zoneID);
		params.put("key", "1"); // site key parameter: hard code it to 1
		params.put("min_size_y", "50"); // minimum ad height
		params.put("min_size_x", "320");// minimum ad width
		params.put("size_x", "320"); // ad width
		params.put("size_y", "50"); // ad height
		params.put("count", "1");// how many ads we request
		params.put("premium", "1");// request premium ads
		params.put("paramBG", "#000000");// background color

		params.put("timeout", "3000");// timeout in millisecond

		// The device id and user agent captured at construction go with every request.
		params.put("udid", getUdidStr());
		params.put("ua", getHttpUserAgentStr());

		if ((lat != null) && (lon != null)) {
			params.put("lat", lat);
			params.put("lon", lon);
		}

		// Replaces the whole map on each request, so nothing from earlier requests or earlier
		// addParameter calls carries over.
		setParameters(params);
	}

	public String getAdContent() {
		// true selects the wrapped HTML page instead of the raw body.
		return super.getAdContent(true);
	}
}
