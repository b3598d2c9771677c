/*
 * Collects matching locations and a total match count from one query-result element in an XML pull
 * stream. parse starts on that element's start tag and walks forward through its children. It adds
 * one Location per WCCity element and records the Count value. It stops on the end tag whose name
 * equals the starting tag, leaving the parser there for the caller.
 */
package com.norlezo.common.model;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

public class QueryLocations extends ArrayList<Location> {
    /**
     * Taken from the Count element's text, so it can differ from the list's size; it stays 0 when
     * no Count element appears.
     */
    private int dbMatchCount;

    public int getDbMatchCount() {
        return dbMatchCount;
    }

    public void setDbMatchCount(int dbMatchCount) {
        this.dbMatchCount = dbMatchCount;
    }

    /**
     * Returns true only when the closing tag of the starting element is reached. Reaching the
     * document end or hitting any exception gives false, and locations added before the failure
     * stay in the list.
     */
    public boolean parse(XmlPullParser xpp) {
        boolean ok = true;
        try {
            String baseTag = xpp.getName();
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != END_DOCUMENT) {
                switch (eventType) {
                    case START_DOCUMENT:
                        break;
                    case START_TAG:
                        String tagName = xpp.getName();
                        if(tagName.equals("Count")) {
                            // nextText throws unless the element holds only text, and parseInt
                            // throws on non-numeric text; both land in the catch and make parse
                            // return false.
                            dbMatchCount = Integer.parseInt(xpp.nextText());
                        }
                        else if(tagName.equals("WCCity")) {
                            Location matchingLocation = new Location();
                            matchingLocation.setLocationID(xpp.getAttributeValue(null, "CityID"));
                            matchingLocation.setCity(xpp.getAttributeValue(null, "City"));
                            matchingLocation.setState(xpp.getAttributeValue(null, "State"));
                            // A missing Lat or Lon attribute makes parseDouble throw, so one
                            // incomplete WCCity element aborts the whole parse.
                            matchingLocation.setLatitude(Double.parseDouble(xpp.getAttributeValue(null, "Lat")));
                            matchingLocation.setLongitude(Double.parseDouble(xpp.getAttributeValue(null, "Lon")));
                            // CountryCode is optional: a missing attribute yields "US", and a
                            // present one is upper-cased, so "ca" is stored as "CA".
                            String countryCode = "US";
                            if (xpp.getAttributeValue(null, "CountryCode") != null) {
                                countryCode = xpp.getAttributeValue(null, "CountryCode").toUpperCase();
                            }
                            matchingLocation.setCountryCode(countryCode);
                            this.add(matchingLocation);
                        }
                        break;
                    case END_TAG:
                        tagName = xpp.getName();
                        if (tagName.equals(baseTag)) {
                            return ok;
                        }
                        break;
                    case TEXT:
                        break;
                }
                eventType = xpp.next();
            }
            ok = false;
        } catch (Exception e) {
            Log.e("LOCATION",e.toString());
            ok = false;
        }
        return ok;
    }

}
