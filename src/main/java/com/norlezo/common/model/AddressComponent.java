/*
 * Holds one address part, a type plus long and short names, read from an XML element through a
 * pull parser. parse expects the parser on the element's start tag and reads child elements until
 * the matching end tag.
 */
package com.norlezo.common.model;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class AddressComponent {

	private String type;
	private String longName;
	private String shortName;

	private String TAG = "AddressComponent";

	public AddressComponent() {}

	public AddressComponent(String type, String longName, String shortName) {
		this.type = type;
		this.longName = longName;
		this.shortName = shortName;
	}

	public String getType() {
		return type;
	}

	public String getLongName() {
		return longName;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * Returns false only when an exception is caught and logged; fields read before the failure
	 * stay set. Reaching the end of the document without the closing tag still returns true.
	 */
	public boolean parse(XmlPullParser xpp) {
		boolean retVal = true;
		try {
			int eventType;
			String baseTag, tagName, tempType;

			baseTag = xpp.getName();

			xpp.next();

			for (eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {

				switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = xpp.getName();

						if (tagName.equals("long_name")) {
							longName = xpp.nextText();
						} else if (tagName.equals("short_name")) {
							shortName = xpp.nextText();
						} else if (tagName.equals("type")) {
							tempType = xpp.nextText();

							/**
							 * we're getting a List of types; only keep the first _non-political_ type
							 **/
							if (StringUtils.isEmpty(type) && !tempType.equals("political")) {
								type = tempType;
							}
						}

						break;

					case XmlPullParser.END_TAG:
						tagName = xpp.getName();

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
