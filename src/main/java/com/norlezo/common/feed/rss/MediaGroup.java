/*
 * Collects the content elements of a media group into a list, in document order. parse starts on
 * the group's start tag and hands each content child to a new MediaContent, which reads up to that
 * child's end tag. parse returns false when the group itself closes.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class MediaGroup extends ArrayList <MediaContent> {

    private static final String TAG = "MediaGroup";



    public boolean  parse(XmlPullParser xpp) throws Exception {

        String baseTag = xpp.getName();

        xpp.next();

        try {
            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()
            ) {
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();

                        if (endTag.equals(baseTag))
                            return false;
                        break;

                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("content")) {
                            MediaContent mediaContent = new MediaContent();

                            // The boolean result is ignored. An exception here propagates through
                            // the catch below, and the item is then not added.
                            mediaContent.parse(xpp);
                            add(mediaContent);

                        }
                        else {
                            Log.e(TAG, "*** unsupported element: " + xpp.getName());
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "*** XML parse error: " + e.toString());
            throw e;
        }
        return true;


    }

}
