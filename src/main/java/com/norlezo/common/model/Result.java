/*
 * Holds the payload of one result element from a service response, whose "type" attribute decides
 * which field gets filled. parse reads that attribute and either creates the matching list, hands
 * the parser to a QueryLocations or UGCUpload parser, or reads plain text. It then walks the
 * remaining children, adding alert details and alert preferences to the lists created earlier, and
 * drops alert details whose expiry time has passed. Parsing ends on the end tag matching the
 * starting element, leaving the parser there. Getters return null for every field the type did not
 * select.
 */
package com.norlezo.common.model;

import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

public class Result {
    private static final String TAG = "Result";

    //++++ properties ++++
    private String mType;
    public String getType() { return mType; }

    private ArrayList<AlertDetail> mAlertDetailList;
    public List<AlertDetail> getAlertDetailList() { return mAlertDetailList; }

    private ArrayList<AlertSetupDetail> mAlertSetupDetailList;
    public ArrayList<AlertSetupDetail> getAlertSetupDetailList() {
        return mAlertSetupDetailList;
    }

    private QueryLocations mReturnLocations;
    public QueryLocations getReturnLocations() {
        return mReturnLocations;
    }

    private UGCUpload mUGCUpload;
    public UGCUpload getUGCUpload() { return  mUGCUpload; }

    private String mResultString;
    public String getResultString() {
        return mResultString;
    }



    /**
     * Must be called with the parser on the element's start tag, since that name becomes the tag
     * that ends the loop. A missing "type" attribute makes equals throw, which is caught and
     * returns false.
     */
    boolean parse(XmlPullParser xpp) {
        boolean ok = true;

        try {
            String baseTag = xpp.getName();

            mType = xpp.getAttributeValue(null, "type");

            // Only these two types create their lists, so AlertDetail or DeviceAlertPreferences
            // children are collected only when the type attribute announced them.
            if (mType.equals("ArrayOfAlertDetail")) {
                mAlertDetailList = new ArrayList<AlertDetail>();
            } else if (mType.equals("ArrayOfDeviceAlertPreferences")) {
                mAlertSetupDetailList = new ArrayList<AlertSetupDetail>();
            } else if (mType.equals("WCQueryResult")) {
                mReturnLocations = new QueryLocations();
                mReturnLocations.parse(xpp);
            }
            // UGCUpload
            else if (mType.equals("UgcUpload")) {
                UGCUpload upload = new UGCUpload();
                upload.parse(xpp);
                mUGCUpload = upload;
            }
            //xsd:string
            else if (mType.equals("xsd:string")) {
               mResultString = xpp.nextText();
            }
            else {
                Log.e(TAG,"unexpected result type: " + mType);
            }

            // The string, query and upload parsers above leave the parser on this element's end
            // tag, which the loop below must see; only from the start tag is there a child to read.
            int eventType = xpp.getEventType();
            if (eventType == START_TAG) {
                eventType = xpp.next();
            }

            while (eventType != END_DOCUMENT) {
                switch (eventType) {
                    case START_DOCUMENT:
                        break;
                    case START_TAG:
                        String tagName = xpp.getName();
                        if (tagName.equals("AlertDetail")) {
                            AlertDetail am = new AlertDetail();
                            am.parse(xpp);

                            boolean addNode = true;
                            if (!StringUtils.isEmpty(am.getExpiredUtc())) {
                                Time timeExpired = new Time();
                                // A "Z" is appended when none is present, so an expiry written
                                // without a zone designator is read as UTC; a value already
                                // containing Z is passed unchanged.
                                timeExpired.parse3339(am.getExpiredUtc() + (am.getExpiredUtc().indexOf("Z") == -1 ? "Z" : ""));

                                Calendar localTime = Calendar.getInstance(TimeZone.getTimeZone("GMT-2"));
                                // toMillis and the Calendar's time are both milliseconds since the
                                // epoch, so this compares the expiry with the current instant. An
                                // alert expiring at or before now is skipped, while one with a
                                // null or empty expiry is always kept.
                                if (timeExpired.toMillis(false) <= localTime.getTime().getTime()) {
                                    addNode = false;
                                }
                            }
                            if (addNode) {
                                mAlertDetailList.add(am);
                            }
                        } else if (tagName.equals("DeviceAlertPreferences"))
                        {
                            AlertSetupDetail ad = new AlertSetupDetail();
                            ad.parse(xpp);
                            mAlertSetupDetailList.add(ad);
                        }
                        else {
                            // The loop does not skip an unsupported element's subtree, so its
                            // child elements are visited and logged too.
                            Log.e(TAG,"*** unsupported element: " + xpp.getName());
                        }
                        break;
                    case END_TAG:
                        tagName = xpp.getName();
                        // Returns at the first end tag named like the starting element; reaching
                        // the document end instead also returns true, because ok is still true
                        // there.
                        if (tagName.equals(baseTag)) {
                            return true;
                        }
                        break;
                    case TEXT:
                        break;
                }
                eventType = xpp.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG,e.toString());
            ok = false;
        }
        return ok;
    }


}
