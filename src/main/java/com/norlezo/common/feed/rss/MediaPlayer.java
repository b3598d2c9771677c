/*
 * Reads the url, height and width attributes of a media player element, then skips to its matching
 * end tag. Unlike MediaContent, parse returns true on reaching that end tag. It returns false only
 * after catching and logging an exception, which it does not pass on.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import com.norlezo.common.utility.IntegerUtility;

import org.xmlpull.v1.XmlPullParser;

public class MediaPlayer {

    private static final String TAG = "MediaPlayer";

    private String mUrl;
    private Integer mHeight;
    private Integer mWidth;


    public String  getUrl   () {return mUrl;}
    public Integer getHeight() {return mHeight;}
    public Integer getWidth () {return mWidth;}


    boolean parse(XmlPullParser xpp) {

        try {
            String  baseTag  = xpp.getName();
            mUrl             = xpp.getAttributeValue(null, "url");
            mHeight          = IntegerUtility.valueOf    (xpp.getAttributeValue(null, "height"));
            mWidth           = IntegerUtility.valueOf    (xpp.getAttributeValue(null, "width" ));

            // Moves past the start tag; nested start tags met afterwards are logged and not read.
            xpp.next();

            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()
            ) {
                switch (eventType) {
                case XmlPullParser.END_TAG:
                    String endTag = xpp.getName();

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
        // Reached only if the document ends before the element closes.
        return true;
    }
}
