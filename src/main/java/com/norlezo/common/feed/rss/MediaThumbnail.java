/*
 * Reads a media thumbnail element's url, height, width and time attributes, then walks to its
 * matching end tag, logging any nested element. parse returns true at that end tag or if the
 * document ends. It returns false after logging a caught exception.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import com.norlezo.common.utility.IntegerUtility;

import org.xmlpull.v1.XmlPullParser;

public class MediaThumbnail {
    private static final String TAG = "MediaThumbnail";

    private String  mUrl;
    private Integer mHeight;
    private Integer mWidth;
    private String  mTime;

    public String  getUrl   () {return mUrl;}
    public Integer getHeight() {return mHeight;}
    public Integer getWidth () {return mWidth;}
    public String  getTime () {return mTime;}

    boolean parse(XmlPullParser xpp) {

        try {
            String  baseTag  = xpp.getName();
            mUrl             = xpp.getAttributeValue(null, "url");
            mHeight          = IntegerUtility.valueOf    (xpp.getAttributeValue(null, "height"));
            mWidth           = IntegerUtility.valueOf    (xpp.getAttributeValue(null, "width" ));
            // Kept as the raw attribute string; the time value is not parsed here.
            mTime            = xpp.getAttributeValue(null, "time");

            xpp.next();

            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()
            ) {
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();

                        // The match is by name alone, so the first end tag named like the
                        // thumbnail ends the scan.
                        if (endTag.equals(baseTag))
                            return true;

                        break;

                    case XmlPullParser.START_TAG:
                        Log.e(TAG, "*** unsupported element: " + xpp.getName());
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }
}
