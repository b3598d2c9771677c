/*
 * Reads an upload session's identifier, chunk size and chunk count from the child elements of one
 * XML element. parse starts on that element's start tag and fills each field from the text of its
 * matching child. It returns true on the end tag with the starting element's name, leaving the
 * parser there so the caller's loop sees it.
 */
package com.norlezo.common.model;

import android.util.Log;

import com.norlezo.common.utility.IntegerUtility;

import org.xmlpull.v1.XmlPullParser;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

public class UGCUpload {
    private static String TAG = "AlertDetail";

    //+++ properties ++++
    private String mSessionID;
    public String getmSessionID() {
        return mSessionID;
    }

    private Integer mChunkSize;
    public Integer getChunkSize() { return mChunkSize; }

    private Integer mChunkCount;
    public Integer getChunkCount() { return mChunkCount; }

    /**
     * Returns false only when an exception occurs, for example nextText on a child that contains
     * elements. Fields set before the failure keep their values. Reaching the document end without
     * the closing tag still returns true.
     */
    boolean parse(XmlPullParser xpp) {
        boolean ok = true;

        try {
            String baseTag = xpp.getName();

            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != END_DOCUMENT) {
                switch (eventType) {
                    case START_DOCUMENT:
                        break;
                    case START_TAG:
                        String tagName = xpp.getName();
                        if (tagName.equals("SessionID")) {
                            // nextText leaves the parser on this child's end tag, so the following
                            // next call moves on to the next sibling.
                            mSessionID = xpp.nextText();
                        }
                        else if (tagName.equals("ChunkSize")) {
                            mChunkSize = IntegerUtility.valueOf(xpp.nextText());
                        }
                        else if (tagName.equals("ChunkCount")) {
                            mChunkCount = IntegerUtility.valueOf(xpp.nextText());
                        }
                        else {
                            // An unknown child is only logged; its own children are then visited
                            // by the same loop.
                            Log.e(TAG,"*** unsupported element: " + xpp.getName());
                        }
                        break;
                    case END_TAG:
                        tagName = xpp.getName();
                        if (tagName.equals(baseTag)) {
                            return true;
                        }
                        break;
                    case TEXT:
                        break;
                }
                eventType = xpp.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG,e.toString());
            ok = false;
        }
        return ok;
    }
}
