/*
 * Entry point for reading an RSS 2.0 document from a stream. The static parse builds a
 * namespace-aware pull parser and scans to the rss start tag, then checks its version. For 2.0, a
 * new RssFeed reads the channels beneath it, each through RssChannel. A document with no rss
 * element, another version or an exception gives null, and the stream is closed in every case.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// ----------------------------------------------------------------------------
// RSS 2.0 feed
// ----------------------------------------------------------------------------


public class RssFeed {
    public    static final String          TAG               = "RssFeed";

    /**
     * Public and mutable; getRssChannels returns this same list.
     */
    public ArrayList <RssChannel>   mRssChannels      = new ArrayList <RssChannel> ();

    public List <RssChannel> getRssChannels()  {return mRssChannels;}

    // *************************************************************************
    // * Parse feed from xml input stream.
    // *************************************************************************
    public static RssFeed parse(InputStream inputStream) {
        RssFeed           ret = null;

        try {
            XmlPullParserFactory factory    = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName reports local names without any prefix.
            factory.setNamespaceAware(true);
            XmlPullParser        xpp        = factory.newPullParser();

            // With a null encoding the parser decodes with the encoding declared in the XML prolog,
            // or UTF-8 when none is declared.
            xpp.setInput(inputStream, null);

            // Set when the instance parse returns true or the version is not 2.0; the scan then
            // stops.
            boolean      finished = false;

            for (int eventType  = xpp.getEventType();
                         eventType != XmlPullParser.END_DOCUMENT && !finished;
                         eventType = xpp.next())
            {
                switch (eventType) {
                case XmlPullParser.END_TAG:
                    break;

                case XmlPullParser.START_TAG:
                    if (xpp.getName().equals("rss")) {
                        // A missing version attribute leaves version null, so equals throws and
                        // the catch makes the result null.
                        String version =                     xpp.getAttributeValue(null, "version");

                        if (version.equals("2.0")) {
                            ret = new RssFeed();
                            finished = ret.parse(xpp);
                        }
                        else {
                            finished = true;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Discards a partly built feed so callers see null on any exception.
            ret = null;
        }
        finally {
            // The caller's inputStream is closed here; an exception from close is ignored.
            try { inputStream.close(); } catch (Exception e) {}
        }
        return ret;
    }


    boolean parse(
        XmlPullParser xpp
    ) {
        try {
            String baseTag  = xpp.getName();

            xpp.next();

            boolean finished = false;
            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT && !finished;
                 eventType = xpp.next()
            ){
                switch (eventType) {
                case XmlPullParser.END_TAG:
                    String endTag = xpp.getName();

                    // Returns true at the rss end tag. It returns false only when an exception is
                    // caught, and the static parse treats that as not finished and keeps scanning.
                    if (endTag.equals(baseTag))
                        return true;

                    break;

                case XmlPullParser.START_TAG:
                    if (xpp.getName().equals("channel")) {
                        RssChannel rssChannel = new RssChannel();
                        // Its boolean result is ignored, so a channel whose parse caught an
                        // exception part way is still added.
                        rssChannel.parse(xpp);
                        mRssChannels.add(rssChannel);
                    }
                    else {
                        Log.e(TAG, "*** unsupported element: " + xpp.getName());
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }
}
