/*
 * Reads an enclosure element's url, length and type attributes, then skips to its matching end
 * tag, logging any nested element. parse returns true at that end tag and false after logging a
 * caught exception.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class RssItemEnclosure {
    private static final String TAG = "RssItemEnclosure";


    private String   mUrl;
    private String   mType;
    /**
     * Stays -1 when the length attribute is absent or parse has not run.
     */
    private int      mLength = -1;

    public   String   getUrl   () {return mUrl;}
    public   int      getLength() {return mLength;}
    public   String   getType  () {return mType;}

    boolean parse(XmlPullParser xpp) {

        try {
            String  baseTag  = xpp.getName();

            mUrl             = xpp.getAttributeValue(null, "url");
            String lengstr   = xpp.getAttributeValue(null, "length");
            // Integer.parseInt throws on text that is not a decimal int, such as an empty value.
            // parse then returns false with mType still unset.
            if (lengstr != null)
                mLength      = Integer.parseInt( lengstr);
            mType            = xpp.getAttributeValue(null, "type");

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
        return true;
    }
}
