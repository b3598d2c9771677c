/*
 * Collects the text-valued child elements of one element into a sorted map keyed by tag name,
 * skipping names in a set the caller supplies. parse expects the parser on the enclosing start
 * tag. It returns false when the matching end tag is reached and true if the document ends first.
 * For <props><a>1</a><b>2</b></props> the map becomes {a=1, b=2}.
 */
package com.norlezo.common.feed.manifest.util;

import android.util.Log;

import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

// -----------------------------------------------------------------------------
// parse json-like xml (property/value) data from manifest.xml
//


public class MapBuilder extends     TreeMap <String, Object>
{
    private static final String TAG = "MapBuilder";

    // Tags whose values are not stored.
    private Set <String>  mIgnoreTagSet;

    public MapBuilder(Set <String> ignoreTags) {
        // The set is held as passed and must be non-null before parse meets any start tag, because
        // contains is called on it there.
        mIgnoreTagSet = ignoreTags;
    }

    /**
     * Casts the stored value to String, so a non-String value stored under the key throws
     * ClassCastException here; getObj returns the same value uncast.
     */
    public String get(Object key) {
        return (String) super.get(key);
    }

    public Object getObj(Object key) {
        return super.get(key);
    }

    // -----------------------------------------------------------------------------
    // parse xml property/value list
    //


    public boolean parse(XmlPullParser xpp) throws Exception {

        // Start from base tag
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

                        if (endTag.equals(baseTag)) {
                            return false;
                        }
                        else
                            if (mIgnoreTagSet.contains(xpp.getName()))
                        ;
                        break;

                    case XmlPullParser.START_TAG:
                        // An ignored tag is not consumed with nextText, so its text is passed
                        // over. Any child elements it holds are still visited and can be stored.
                        if (mIgnoreTagSet.contains(xpp.getName()))
                            ;
                        else {
                            // Each kept tag's text replaces any earlier value under the same name;
                            // a tag named SOMEPROP is never stored.
                            if (!xpp.getName().equals("SOMEPROP"))
                                put(xpp.getName(),  xpp.nextText());
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "*** XML parse error: " + e.toString());
            throw e;
        }
        return true;
    }
}
