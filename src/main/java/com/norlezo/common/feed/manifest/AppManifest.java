package com.norlezo.common.feed.manifest;

import android.util.Log;

import com.norlezo.common.model.NSWidgets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppManifest {

    // constants
    final static public String TAG = "AppManifest";

    // variables
    public AppSettings mSettings = new AppSettings();
    public AdStrategy mAdStrategy = new AdStrategy();
    public Channels mChannels = new Channels();
    public ImageMaps mImageMaps = new ImageMaps();
    public Assets mAssets = new Assets();
    public Displays mDisplays = new Displays();
    /**
     * Shared result list for getDisplaysWithDisplayType. It is null until clearMatchingDisplays
     * runs, and results pile up across calls until it is cleared again.
     */
    public static Displays matchingDisplays;
    public static void clearMatchingDisplays() {
        matchingDisplays = new Displays();
    }
    /**
     * Adds matching displays from the whole tree to the shared list and returns that list, so call
     * clearMatchingDisplays first.
     */
    public static Displays getDisplaysWithDisplayType(String type, Displays displays) {
        for (ManifestDisplay display : displays) {
            getDisplaysWithDisplayType(type, display);
        }
        return matchingDisplays;
    }
    /**
     * Only displays with no children are compared; a parent whose own type matches is never added.
     * The comparison is case-sensitive.
     */
    public static void getDisplaysWithDisplayType(String type, ManifestDisplay display) {
        if (display.getChildDisplays().size() > 0) {
            for (ManifestDisplay childDisplay : display.getChildDisplays()) {
                getDisplaysWithDisplayType(type, childDisplay);
            }
        } else {
            if (display.getDisplayType().equals(type)) {
                matchingDisplays.add(display);
            }
        }
    }

    public Map<String, ManifestDisplay> mDisplayMap;
    public NSWidgets appWidgets;

    public AppSettings getSettings() {
        return mSettings;
    }

    public AdStrategy getAdStrategy() {
        return mAdStrategy;
    }
    /**
     * Returns the first item whose type matches exactly, case-sensitive, or null if none does.
     */
    public AdStrategyItem getAdStrategyItem(String type)
    {
        for (AdStrategyItem strategyItem : mAdStrategy)
        {
            if (strategyItem.getType().equals(type)){
                return strategyItem;
            }
        }
        return null;
    }

    public Channels getChannels() {
        return mChannels;
    }

    public ImageMaps getImageMaps() {
        return mImageMaps;
    }

    public Assets getAssets() {
        return mAssets;
    }

    public Displays getDisplays() {
        return mDisplays;
    }

    // Finds a display by its ID; the ID lookup map is built on first use.
    public ManifestDisplay findDisplayID(String displayID) {
        // The map covers displays at every depth and is built only once, so displays added to
        // mDisplays afterwards are not found. On a duplicate ID the later one in depth-first order
        // wins, and keys compare case-sensitively.
        if (mDisplayMap == null) {
            TreeMap<String, ManifestDisplay> displayMap = new TreeMap<String, ManifestDisplay>();
            addDisplaysToMap(mDisplays, displayMap);
            mDisplayMap = displayMap;
        }

        return mDisplayMap.get(displayID);
    }

    // The Helper to get a display by its Display Type
    public ManifestDisplay findDisplayOfType(String displayType) {

        // checks the root displays and their direct children, as display types may be mixed
        for (ManifestDisplay display : mDisplays) {
            // Roots are tried in order, each followed by its direct children only. A matching root
            // wins over its children, and grandchildren are never searched.
            if (display.getDisplayType().equalsIgnoreCase(displayType)){
                return display;
            } else {
                for (ManifestDisplay childDisplay : display.getChildDisplays()) {
                    if (childDisplay.getDisplayType().equalsIgnoreCase(displayType)){
                        return childDisplay;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With a null ID only root displays are searched; otherwise only the direct children of the
     * display with that ID, at any depth. The ID must name an existing display.
     */
    public ManifestDisplay findDisplayTypeAsChildOfID(String displayType, String displayID){
        if (displayID == null) {
            for (ManifestDisplay display : mDisplays) {
                if (display.getDisplayType().equalsIgnoreCase(displayType)) {
                    return display;
                }
            }
        }else
        {
            ManifestDisplay myDisplay = findDisplayID(displayID);
            for (ManifestDisplay childDisplay :myDisplay.getChildDisplays()) {
                if (childDisplay.getDisplayType().equalsIgnoreCase(displayType)) {
                    return childDisplay;
                }
            }
        }
        return null;
    }

    public int getRootDisplayIndex(String displayId){

        int index = -1;

        // There is no break, so the last matching root wins: root IDs [a, B, b] with "b" give 2.
        // Returns -1 when none match, and child displays are not checked.
        for (int ctr = 0; ctr < mDisplays.size(); ctr++)
        {
            ManifestDisplay display = mDisplays.get(ctr);
            if (display.getDisplayID().equalsIgnoreCase(displayId)) {
                index = ctr;
            }
        }
        return index;
    }

    /**
     * Depth-first: each display is put before its children.
     */
    private static void addDisplaysToMap(Displays displays, TreeMap<String, ManifestDisplay> displayMap) {
        for (ManifestDisplay display : displays) {
            displayMap.put(display.getDisplayID(), display);
            addDisplaysToMap(display.getChildDisplays(), displayMap);
        }
    }

    public NSWidgets getAppWidgets() {
        return appWidgets;
    }

    /**
     * parse
     *  parse an application manifest (main) XML file
     *
     *  @param  is      an open InputStream
     *
     *  @return AppManifest in XML file
     */

    public static AppManifest parse(InputStream is) {

        // declare local variables and streams
        AppManifest appManifest = null;
        InputStreamReader inputReader = null;
        BufferedReader br = null;

        // Only the first AppManifest element is parsed. Null is returned if none exists or if
        // anything throws.
        try {
            // create an XmlPullParser
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            // The stream goes to the parser with a null encoding, so the parser detects the
            // charset from the document itself.
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

            // setup the XmlPullParser to read from the InputStream
            xmlPullParser.setInput(is, null);

            int event = xmlPullParser.getEventType();
            boolean done = false;
            while ( (event != xmlPullParser.END_DOCUMENT) && (done == false)) {

                // get the current event
                switch(event) {

                    // this is a start tag
                    case XmlPullParser.START_TAG:

                        // parse the 'AppManifest' element, which should occur first
                        if (xmlPullParser.getName().equals("AppManifest")) {
                            appManifest = new AppManifest();
                            // A section that throws makes the instance parse return false: no
                            // manifest rather than a partly filled one.
                            if (!appManifest.parse(xmlPullParser)) {
                                appManifest = null;
                            }
                            done = true;
                        }
                        break;
                }

                // read the next element
                event = xmlPullParser.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            appManifest = null;
        }
        finally {
            try { br.close(); } catch (Exception e) {}
            try { inputReader.close(); } catch (Exception e) {}
        }
        return appManifest;
    }

    /**
     * parse
     *  returns true if successful, or false if an error occurred
     *
     *  @param  xmlPullParser   the XML pull parser used to parse the XML data
     *
     *  @return boolean         true if successful, false if an error occured
     *
     */

    boolean parse(XmlPullParser xmlPullParser) {

        // declare local variables
        boolean done = false;

        try {
            // remember the base XML tag, read the next token and
            // declare local variables and streams
            String baseTag = xmlPullParser.getName();
            xmlPullParser.next();

            int event = xmlPullParser.getEventType();
            while ( (event != xmlPullParser.END_DOCUMENT) && (done == false)) {
                // AppSettings and AdStrategy return false at their own closing tag, so done stays
                // false and reading continues. A true result ends this loop.
                switch(event) {

                    // this is a start element
                    case XmlPullParser.START_TAG:
                        // get the element name as a string
                        String name = xmlPullParser.getName();
                        // if the element name is one of the supported types,
                        // parse its content into the matching member
                        if (name.equals("Settings")) {
                            // parse the AppSettings content
                            done = mSettings.parse(xmlPullParser);
                        }
                        else if (name.equals("AdStrategy")) {
                            // parse the AdStrategy content
                            done = mAdStrategy.parse(xmlPullParser);
                        }
                        else if (name.equals("Channels")) {
                            // parse the Channels content
                            done = mChannels.parse(xmlPullParser);
                        }
                        else if (name.equals("ImageMaps")) {
                            // parse the ImageMaps content
                            done = mImageMaps.parse(xmlPullParser);
                        }
                        else if (name.equals("Assets")) {
                            // parse the Assets content
                            done = mAssets.parse(xmlPullParser);
                        }
                        else if (name.equals("Displays")) {
                            // parse the Displays content
                            done = mDisplays.parse(xmlPullParser, null);
                        }
                        else if (name.equals("Widgets")) {
                            // create new NSWidgets and parse its content
                            appWidgets = new NSWidgets();
                            done = appWidgets.parse(xmlPullParser);
                        }
                        else {
                            // unsupported element
                            Log.e(TAG, "*** unsupported element: " + xmlPullParser.getName());
                        }
                        // An unknown element is not skipped. Its children are visited by this
                        // loop, so a known section nested inside it is still parsed.
                        break;

                    // this is an end element
                    case XmlPullParser.END_TAG: {
                        // get the element name and check if it is one of them
                        String endTag = xmlPullParser.getName();
                        // Returning true at the closing AppManifest tag makes the static parse
                        // stop.
                        if (endTag.equals(baseTag)) {
                            return true;
                        }
                        break;
                    }
                }

                // read the next element
                event = xmlPullParser.next();
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }
}
