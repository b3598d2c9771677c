package com.norlezo.common.feed.rss;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
     * Public and returned as is by getRssChannels, so callers share this list and can change it.
     */
    public ArrayList <RssChannel>   mRssChannels      = new ArrayList <RssChannel> ();

    public List <RssChannel> getRssChannels()  {return mRssChannels;}

    // *************************************************************************
    // * Parse feed from xml input stream.
    // *************************************************************************
    public static RssFeed parse(InputStream inputStream) {
        InputStreamReader is  = null;
        BufferedReader    br  = null;
        RssFeed           ret = null;

        try {
            // Namespace-aware, so getName returns local names in every parser fed from here.
            XmlPullParserFactory factory    = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser        xpp        = factory.newPullParser();

            is = new InputStreamReader(inputStream);
            // The reader decodes with the platform default charset (UTF-8 on Android). Because
            // setInput gets a Reader, an encoding declared in the XML prolog is not used.
            br = new BufferedReader(is, 8192);
            xpp.setInput(br);

            boolean      finished = false;

            // Skips everything before the rss start tag. Any version other than "2.0" stops the
            // scan, and the method returns null.
            for (int eventType  = xpp.getEventType();
                         eventType != XmlPullParser.END_DOCUMENT && !finished;
                         eventType = xpp.next())
            {
                switch (eventType) {
                case XmlPullParser.END_TAG:
                    break;

                case XmlPullParser.START_TAG:
                    if (xpp.getName().equals("rss")) {
                        String version =                     xpp.getAttributeValue(null, "version");

                        if (version.equals("2.0")) {
                            ret = new RssFeed();
                            // The instance parse returns true once it consumes </rss>, which ends
                            // the scan.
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
            // Any exception yields null, dropping a partly built feed.
            Log.e(TAG, e.toString());
            ret = null;
        }
        finally {
            // Closing the BufferedReader also closes the wrapped reader and the caller's
            // inputStream, so the stream is closed once the readers exist. If setup threw before
            // they were created, the exceptions from close are ignored.
            try { br.close(); } catch (Exception e) {}
            try { is.close(); } catch (Exception e) {}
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

                    // Returns true at </rss>; exceptions are logged and give false.
                    if (endTag.equals(baseTag))
                        return true;

                    break;

                case XmlPullParser.START_TAG:
                    if (xpp.getName().equals("channel")) {
                        RssChannel rssChannel = new RssChannel();
                        // Added even when its parse returns false, so a partly read channel is
                        // kept.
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
