/*
 * Reads a run of repeated entry elements from a pull parser into a list of maps, one map per
 * entry. The caller leaves the parser on the enclosing element's start tag and calls parse. The
 * first start tag inside the enclosing element opens an entry. That entry's child elements become
 * name/text pairs in a sorted TreeMap, which is appended when the entry closes. For
 * <list><e><b>2</b><a>1</a></e></list> the list gets one map, {a=1, b=2}.
 */
package com.norlezo.common.feed.manifest.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

// -----------------------------------------------------------------------------
// parse json-like xml (property/value) data from manifest.xml
//


public class ListBuilder extends     ArrayList <Map <String, String>>
                         {
    private static final String TAG = "ListBuilder";


    // -----------------------------------------------------------------------------
    // parse xml property/value list
    //


    public boolean parse(XmlPullParser xpp) throws Exception {

        // Start from base tag
        String baseTag = xpp.getName();

        // Steps off the enclosing start tag so the loop does not take the enclosing element itself
        // as the first entry.
        xpp.next();

        try {
            String upper     = null;
            Map    subMap    = null;

            for (int eventType = xpp.getEventType();
                eventType != XmlPullParser.END_DOCUMENT;
                     eventType = xpp.next()
            ) {
                switch (eventType) {
                case XmlPullParser.END_TAG:
                    String endTag = xpp.getName();

                    // nextText leaves the parser on each child's end tag, and the loop then steps
                    // past it, so the only end tags that reach this switch are an entry's and the
                    // enclosing element's.
                    if (endTag.equals(upper)) {
                        add((Map <String, String>) subMap);     // append upper tag map

                        upper  = null;
                        subMap = null;
                    }
                    else
                    if (endTag.equals(baseTag)) {
                        // Returns false once the enclosing element closes; true comes back only
                        // when the document ends first.
                        return false;
                    }
                    break;

                case XmlPullParser.START_TAG:
                    // entries start with upper tag
                    if (upper == null) {
                        upper    = xpp.getName();
                        subMap   = new TreeMap <String, String>();
                    }
                    else {
                        // A repeated child name overwrites the earlier value. nextText throws if
                        // the child holds nested elements, and the catch logs and rethrows that.
                        subMap.put(xpp.getName(),  xpp.nextText());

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
