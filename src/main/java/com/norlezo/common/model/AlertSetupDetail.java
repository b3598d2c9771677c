/*
 * Holds one alert source setting: an id, a feed name, a type, a condition and an enabled flag. It
 * is built either through the constructor and setters or by the package-private parse, which reads
 * child elements of one XML element by name.
 */
package com.norlezo.common.model;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class AlertSetupDetail {

	private String TAG = "ALERTSETUP";

	private String id;

	private String alertFeed;

	private String type;

	private String condition;

	private boolean alertsEnabled;

	public AlertSetupDetail() {}

	public AlertSetupDetail(String id, String alertFeed, String type, String condition, boolean alertsEnabled) {
		this.id = id;
		this.alertFeed = alertFeed;
		this.type = type;
		this.condition = condition;
		this.alertsEnabled = alertsEnabled;
	}

	public String getAlertFeed() {
		return alertFeed;
	}

	public void setAlertFeed(String alertFeed) {
		this.alertFeed = alertFeed;
	}

	public boolean isAlertsEnabled() {
		return alertsEnabled;
	}

	public void setAlertsEnabled(boolean alertsEnabled) {
		this.alertsEnabled = alertsEnabled;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Call with the parser on the element's start tag. Unknown children are skipped without
	 * logging. The method returns false only when an exception is caught and logged under TAG, and
	 * true otherwise, including at end of document.
	 */
	boolean parse(XmlPullParser xpp) {
		boolean retVal = true;
		try {
			int eventType;
			String baseTag, tagName;

			baseTag = xpp.getName();

			xpp.next();

			for (eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {

				switch (eventType) {

					case XmlPullParser.START_TAG:
						tagName = xpp.getName();

						if (tagName.equals("AlertSourceID")) {
							id = xpp.nextText();
						} else if (tagName.equals("Name")) {
							alertFeed = xpp.nextText();
						} else if (tagName.equals("Selected")) {
							// Only "true", in any letter case, enables alerts; any other text,
							// including "1", leaves the flag false.
							alertsEnabled = Boolean.valueOf(xpp.nextText());
						} else if (tagName.equals("Type")) {
							type = xpp.nextText();
						} else if (tagName.equals("Condition")) {
							condition = xpp.nextText();
						}

						break;

					case XmlPullParser.END_TAG:
						tagName = xpp.getName();

						// The first end tag named like the starting element ends the parse,
						// leaving the parser on that tag.
						if (tagName.equals(baseTag)) {
							return retVal;
						}

						break;

					default:
						break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			retVal = false;
		}

		return retVal;
	}

}
