/*
 * A list of NSWidgetItem entries that can be filled from a JSON array or from XML elements, with
 * lookup by widget id. Both parsers append to the existing contents without clearing them. Each
 * item is built from the same five values: ID, Name, DisplayID, SponsorAssetID and SponsorLinkUrl.
 */
package com.norlezo.common.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class NSWidgets extends ArrayList<NSWidgetItem> {

	/**
	 * Scans the whole list, so with duplicate ids the last match is returned, and null is returned
	 * when nothing matches. An item with a null id throws NullPointerException.
	 */
	public NSWidgetItem findWidgetWithId(String nsWidgetId) {
		NSWidgetItem widget = null;
		for (int ctr = 0; ctr < size(); ctr++) {
			if (get(ctr).getId().equals(nsWidgetId)) {
				widget = get(ctr);
			}
		}

		return widget;
	}

	/**
	 * getString throws when a key is missing. The exception is caught and printed, items added
	 * before it stay in the list, and the method returns true either way.
	 */
	public boolean parseJSON(String jsonStr) {
		try {
			final JSONArray arrayOfWidgets = new JSONArray(jsonStr);
			final int arlength = arrayOfWidgets.length();
			for (int ctr = 0; ctr < arlength; ctr++) {
				final JSONObject jsonWidget = arrayOfWidgets.getJSONObject(ctr);
				final String id = jsonWidget.getString("ID");
				final String name = jsonWidget.getString("Name");
				final String sourceId = jsonWidget.getString("DisplayID");
				final String sponsorAssetId = jsonWidget.getString("SponsorAssetID");
				final String sponsorLink = jsonWidget.getString("SponsorLinkUrl");
				final NSWidgetItem widgetItem = new NSWidgetItem(id, name, sourceId, sponsorAssetId, sponsorLink);
				add(widgetItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Parse XML data into individual elements. Assumes xpp is at start tag
	 * 
	 * @param xpp
	 * @return parse success
	 * @throws Exception
	 */
	public boolean parse(XmlPullParser xpp) throws Exception {
		int eventType;
		String baseTag, tagName;

		baseTag = xpp.getName();

		// An exception from this first next() call is outside the try, so it propagates without
		// the log line below.
		xpp.next();
		try {
			for (eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {

				switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = xpp.getName();
						// Any tag whose name begins with "WidgetData" counts, for example
						// "WidgetDataItem". An attribute that is absent yields null, which is
						// stored in the item as is.
						if (tagName.startsWith("WidgetData")) {
							final String id = xpp.getAttributeValue(null, "ID");
							final String name = xpp.getAttributeValue(null, "Name");
							final String sourceId = xpp.getAttributeValue(null, "DisplayID");
							final String sponsorAssetId = xpp.getAttributeValue(null, "SponsorAssetID");
							final String sponsorLink = xpp.getAttributeValue(null, "SponsorLinkUrl");

							final NSWidgetItem widgetItem = new NSWidgetItem(id, name, sourceId, sponsorAssetId, sponsorLink);

							add(widgetItem);
						}

						break;

					case XmlPullParser.END_TAG:
						tagName = xpp.getName();

						if (tagName.equals(baseTag)) {
							return true;
						}

						break;
				}
			}
		} catch (Exception ex) {
			// Unlike parseJSON, the error is logged and rethrown, so callers must handle it. Items
			// added before the failure remain in the list.
			Log.e("NSWIDGET", "*** XML parse error: " + ex.toString());
			throw ex;
		}
		return true;
	}
}
