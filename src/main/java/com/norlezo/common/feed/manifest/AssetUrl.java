package com.norlezo.common.feed.manifest;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the Type and Url attributes of one element. Attribute names are case-sensitive, so a
 * lowercase type is not read.
 */
public class AssetUrl {

    // private static members for logging
    private static final String TAG = "AssetUrl";

    // variables
    private String mType;
    private String mUrl;

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean parse(XmlPullParser xmlPullParser) throws Exception {

        // remember the base XML tag, read the next token
        // and declare local variables and streams
        String baseTag = xmlPullParser.getName();
        mType = xmlPullParser.getAttributeValue(null, "Type");
        mUrl = xmlPullParser.getAttributeValue(null, "Url");

        // Attributes are read before next() leaves the start tag.
        xmlPullParser.next();
        try {
            int event = xmlPullParser.getEventType();
            while (event != xmlPullParser.END_DOCUMENT) {
                switch(event) {

                    // this is a start element
                    case XmlPullParser.START_TAG:
                        // unsupported element
                        Log.e(TAG, "*** unsupported element: " + xmlPullParser.getName());
                        // Child elements are logged and otherwise ignored, but the loop still
                        // steps through their content.
                        break;

                    // this is an end element
                    case XmlPullParser.END_TAG:
                        // get the element name and check if it is one of them
                        String endTag = xmlPullParser.getName();
                        // Returns false at its own closing tag so the caller keeps reading.
                        if (endTag.equals(baseTag)) {
                            return false;
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "*** XML parse error: " + e.toString());
            throw e;
        }
    }
}
