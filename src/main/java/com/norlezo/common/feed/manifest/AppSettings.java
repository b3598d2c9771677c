package com.norlezo.common.feed.manifest;

import android.graphics.Color;
import android.util.Log;

import com.norlezo.common.feed.manifest.util.MapBuilder;

import java.text.Collator;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

/**
 * Maps each child element name of the settings section to a MapBuilder holding that element's
 * content.
 */
public class AppSettings extends TreeMap<String, MapBuilder> {

    /**
     * Branding keys
     */
    public static final String HIGHLIGHT_COLOR = "HighlightColorHex";
    public static final String MENU_COLOR = "MenuColorHex";
    public static final String TITLE_BAR_COLOR = "TitleBarColorHex";

    /**
     * getBrandingColorOfType get the specified brands type or default color
     * @param type the desired type
     * @return int with the parsed color or default color
     */
    public int getBrandingColorOfType(String type) {
        // A settings section without a Branding entry gives the default colour.
        Map<String, Object> branding = get("Branding");

        // Color.parseColor throws IllegalArgumentException on text it cannot read, such as a hex
        // value without the leading '#'.
        String colorHex = branding == null ? null : (String) branding.get(type);

        // Default is a dark gray
        return colorHex == null ? Color.DKGRAY : Color.parseColor(colorHex);
    }

    private static final String TAG = "AppSettings";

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
                        // element names passed to the MapBuilder as ignored
                        TreeSet<String> ignoreSet = new TreeSet<String>(Collator.getInstance());
                        // The set is rebuilt for every child element and compares names with the
                        // default locale's Collator.
                        String[] ignored = {"AssetIDs"};
                        ignoreSet.addAll(Arrays.asList(ignored));

                        MapBuilder mapBuilder = new MapBuilder(ignoreSet);
                        mapBuilder.parse(xmlPullParser);
                        // The key is the name the parser reports once MapBuilder.parse returns. A
                        // repeated element name replaces the earlier entry.
                        put(xmlPullParser.getName(), mapBuilder);
                        break;

                    case XmlPullParser.END_TAG:
                        String name = xmlPullParser.getName();
                        // Returns false at its own closing tag so the manifest parser keeps
                        // reading.
                        if (name.equals(baseTag)) {
                            return false;
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "*** XML parse error: " + e.toString());
            throw e;
        }
        return true;
    }
}
