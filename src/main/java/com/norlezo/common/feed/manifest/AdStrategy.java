package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the AdStrategyItem entries in the order they appear in the XML.
 */
public class AdStrategy extends ArrayList<AdStrategyItem> {

    // private static members for logging
    private static final String TAG = "AdStrategy";

    /**
     * Returns false at its own closing tag so the manifest parser keeps reading, and true only if
     * the document ends first. Errors are logged and rethrown to the caller.
     */
    public boolean parse(XmlPullParser xmlPullParser) throws Exception {

        // remember the base XML tag, read the next token
        // and declare local variables and streams
        String baseTag = xmlPullParser.getName();
        xmlPullParser.next();
        try {
            int event = xmlPullParser.getEventType();
            while (event != xmlPullParser.END_DOCUMENT) {
                switch (event) {

                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("AdStrategyItem")) {
                            // create a new AdStrategyItem and parse its content
                            AdStrategyItem adStrategyItem = new AdStrategyItem();
                            adStrategyItem.parse(xmlPullParser);
                            add(adStrategyItem);
                        } else {
                            // unsupported element
                            Log.e(TAG, "*** unsupported element: " + xmlPullParser.getName());
                        }
                        break;

                    // this is an end element
                    case XmlPullParser.END_TAG:
                        // get the element name and check if it is one of them
                        String name = xmlPullParser.getName();
                        // Only the section's own end tag stops the loop; end tags of children are
                        // passed over.
                        if (name.equals(baseTag)) {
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
