/*
 * Reads an ad XML feed into a list of AdPayAd objects. The static parse wraps the stream in a
 * buffered reader and skips events until the first feed start tag. It then hands the parser, still
 * on that tag, to the instance parse, which adds one AdPayAd per ad child until the feed's
 * matching end tag. Any exception in the static parse is logged and yields null, and the readers
 * are closed either way.
 */
package com.norlezo.common.feed.adpay;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * AdPayFeed holds AdPayAd objects parsed from an AdPay XML feed.
 */
public class AdPayFeed {

    // constants
    final static public String TAG = "AdPayFeed";

    // variables
    private ArrayList<AdPayAd> mAds;

    /**
     * The list starts empty, so a feed with no ad children gives an empty list rather than null.
     */
    public AdPayFeed() {
        mAds = new ArrayList<AdPayAd>();
    }

    /**
     * Returns the list held by this feed itself, so changes made by callers show in the feed.
     */
    public ArrayList<AdPayAd> getAds() {
        return mAds;
    }

    public static AdPayFeed parse(InputStream inputStream) {

        // declare local variables and streams
        AdPayFeed adPayFeed = null;
        InputStreamReader inputReader = null;
        BufferedReader br = null;

        try {
            // create an XmlPullParser
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

            // create an InputStreamReader and a BufferedReader
            inputReader = new InputStreamReader(inputStream);
            // InputStreamReader here uses the platform default charset; the buffer holds 8192
            // characters.
            br = new BufferedReader(inputReader, 8192);

            // setup the XmlPullParser to read from the BufferedReader
            xmlPullParser.setInput(br);

            int event = xmlPullParser.getEventType();
            boolean done = false;
            // The loop stops at END_DOCUMENT or once the instance parse reports true; a document
            // with no feed element runs to the end and returns null.
            while ( (event != xmlPullParser.END_DOCUMENT) && (done == false)) {
                switch(event) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("feed")) {
                            adPayFeed = new AdPayFeed();
                            done = adPayFeed.parse(xmlPullParser);
                        }
                        break;
                    default:
                        break;
                }
                event = xmlPullParser.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            adPayFeed = null;
        }
        finally {
            // Each close has its own try, so a null reader (setup failed before it was made) or a
            // failing close neither skips the other close nor escapes the method.
            try { br.close(); } catch (Exception e) {}
            try { inputReader.close(); } catch (Exception e) {}
        }

        return adPayFeed;
    }

    boolean parse(XmlPullParser xmlPullParser) {

        boolean done = false;
        try {
            // The start tag's name is kept so the loop can tell this element's own end tag from
            // its children's; next() then steps off the start tag so it is not read as a child.
            String baseTag = xmlPullParser.getName();
            xmlPullParser.next();

            int event = xmlPullParser.getEventType();
            while ( (event != xmlPullParser.END_DOCUMENT) && (done == false)) {
                switch(event) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("ad")) {
                            // create a new AdPayAd and parse its content
                            AdPayAd adPayAd = new AdPayAd();
                            // AdPayAd.parse is handed the parser on the ad start tag and reads
                            // that element's content itself.
                            adPayAd.parse(xmlPullParser);
                            mAds.add(adPayAd);
                        }
                        else {
                            // unsupported element
                            Log.e(TAG, "*** unsupported element: " + xmlPullParser.getName());
                        }
                        break;
                    case XmlPullParser.END_TAG: {
                        String name = xmlPullParser.getName();
                        // Reaching the feed's own end tag returns true, e.g.
                        // <feed><ad/><ad/></feed> ends here with two ads added.
                        if (name.equals(baseTag)) {
                            return true;
                        }
                        break;
                    }
                }
                event = xmlPullParser.next();
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            // Any parse error is logged and reported as false; ads added before the error stay in
            // mAds.
            return false;
        }
    }

}
