package com.norlezo.common.feed.manifest;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class AssetInfo {

    // private static members for logging
    private static final String TAG = "AssetInfo";

    // variables
    private String mAssetID;
    private String mMapID;
    private int mMapIndex;
    private int menuIndex;
    private int tabIndex;
    private Versions mVersions;

    /**
     * MapIndex stays -1 when the attribute is absent; MenuIndex and TabIndex stay 0.
     */
    public AssetInfo() {
        mMapIndex = -1;
    }

    public String getAssetID() {
        return mAssetID;
    }

    public String getMapID() {
        return mMapID;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public int getMapIndex() {
        return mMapIndex;
    }


    public Versions getVersions() {
        return mVersions;
    }

    public boolean parse(XmlPullParser xmlPullParser) throws Exception {

        // remember the base XML tag, read the next token
        // and declare local variables and streams
        String baseTag = xmlPullParser.getName();
        // Attributes are read while the parser is still on the start tag. The null namespace
        // matches attributes without a prefix.
        mAssetID = xmlPullParser.getAttributeValue(null, "AssetID");
        mMapID = xmlPullParser.getAttributeValue(null, "MapID");

        String mapIndexString = xmlPullParser.getAttributeValue(null, "MapIndex");
        String menuIndexString = xmlPullParser.getAttributeValue(null, "MenuIndex");
        String tabIndexString = xmlPullParser.getAttributeValue(null, "TabIndex");

        // parseInt throws NumberFormatException on non-numeric text. This runs outside the try
        // below, so the error is not logged here.
        if (mapIndexString != null) {
            mMapIndex = Integer.parseInt(mapIndexString);
        }
        if (menuIndexString != null) {
            menuIndex = Integer.parseInt(menuIndexString);
        }
        if (tabIndexString != null) {
            tabIndex = Integer.parseInt(tabIndexString);
        }

        xmlPullParser.next();
        try {
            int event = xmlPullParser.getEventType();
            while (event != xmlPullParser.END_DOCUMENT) {
                switch(event) {

                    // this is a start element
                    case XmlPullParser.START_TAG:
                        // get the element name as a string
                        String name = xmlPullParser.getName();

                        // is the element name is the version tag
                        if (name.equals("Versions")) {
                            // create a new Versions and parse its content
                            mVersions = new Versions();
                            // A second Versions element replaces the first.
                            mVersions.parse(xmlPullParser);
                        }
                        else {
                            // unsupported element
                            Log.e(TAG, "*** unsupported element: " + xmlPullParser.getName());
                        }
                        break;

                    // this is an end element
                    case XmlPullParser.END_TAG:
                        // get the element name and check if it is one of them
                        String endTag = xmlPullParser.getName();
                        // Returns false at its own closing tag so the caller continues, and true
                        // only if the document ends first.
                        if (endTag.equals(baseTag)) {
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
