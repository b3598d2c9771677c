/*
 * Collects address components parsed from XML into a map and builds a city and state name from two
 * of them. Components with type "locality" are stored under "loc", those with
 * "administrative_area_level_1" under "parentLoc", and all others under their own type. Call
 * isValidLocation before getLocationParts or getFormattedName. Both of those read the two entries
 * directly and throw NullPointerException when either is missing.
 */
package com.norlezo.common.model;

import android.util.Log;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class GeoLocation {

	private String TAG = "GEOLOCATION";
	private HashMap<String, AddressComponent> addressComponents = new HashMap<String, AddressComponent>();

	public HashMap<String, AddressComponent> getAddressComponents() {
		return addressComponents;
	}

	public void addAddressComponent(AddressComponent addressComponent) {
		// When getComponentType returns null, defaultIfEmpty falls back to the raw type as the
		// key. A later component with the same key replaces the earlier one, and a component with
		// a null type throws inside getComponentType.
		addressComponents.put(StringUtils.defaultIfEmpty(getComponentType(addressComponent.getType()), addressComponent.getType()), addressComponent);
	}

	private String getComponentType(String type) {
		String retVal = null;

		if (type.equalsIgnoreCase("locality")) {
			retVal = "loc";
		} else if (type.equalsIgnoreCase("administrative_area_level_1")) {
			retVal = "parentLoc";
		}

		return retVal;
	}

	public HashMap<String, String> getLocationParts() {
		HashMap<String, String> locationParts = new HashMap<String, String>();

		locationParts.put("City", addressComponents.get("loc").getLongName());
		locationParts.put("State", addressComponents.get("parentLoc").getShortName());

		return locationParts;
	}

	public String getFormattedName() {
		return addressComponents.get("loc").getLongName() + ", " + addressComponents.get("parentLoc").getShortName();
	}

	public boolean isValidLocation() {
		return addressComponents.get("loc") != null && addressComponents.get("parentLoc") != null;
	}

	public boolean parse(XmlPullParser xpp) {
		boolean retVal = true;
		try {
			int eventType;
			String baseTag, tagName;
			boolean isLocality = false;

			baseTag = xpp.getName();

			xpp.next();

			for (eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {

				switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = xpp.getName();

						// nextText is called only for "type" tags and consumes their text.
						// isLocality stays true once set, so every address_component start tag
						// after the first "locality" type text is parsed into a component.
						if (tagName.equals("type") && xpp.nextText().equals("locality")) {
							isLocality = true;
						}

						if (tagName.equals("address_component") && isLocality) {
							AddressComponent component;

							component = new AddressComponent();

							// component.parse reads up to that component's end tag, so this loop
							// never sees the component's children.
							component.parse(xpp);

							addAddressComponent(component);
						}

						break;

					case XmlPullParser.END_TAG:
						tagName = xpp.getName();

						if (tagName.equals(baseTag)) {
							return retVal;
						}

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
