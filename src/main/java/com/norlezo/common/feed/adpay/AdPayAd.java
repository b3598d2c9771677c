/*
 * Holds one classified ad and fills it from an XML pull parser. parse walks the events after the
 * ad's start tag and stores the text of each known child in its field. It returns at the matching
 * end tag and leaves the caller's parser there to continue. Coordinates go through DoubleUtility,
 * and every other value is kept as raw text. The share methods map title, tease, link and image
 * onto the common share fields and offer no media.
 */
package com.norlezo.common.feed.adpay;

import android.util.Log;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.utility.DoubleUtility;

import org.xmlpull.v1.XmlPullParser;

/**
 * One classified ad of an AdPay feed, read from an ad element whose children are AdTitle,
 * AdTease, AdContent (HTML), ImageUrl, UserPhone, UserEmail, ItemLatitude, ItemLongitude and
 * Link. Absent children leave their values null. It can be shared like a story.
 */
public class AdPayAd implements NorleZoApp.IShareableItem {

    // constants
    final static public String TAG = "AdPayAd";

    // variables
    private String mAdTitle;
    private String mAdTease;
    private String mAdContent;
    private String mImageUrl;
    private String mUserPhone;
    private String mUserEmail;
    /**
     * Boxed so that an absent coordinate stays null instead of reading as 0.0, which is a real
     * position.
     */
    private Double mItemLatitude;
    private Double mItemLongitude;
    private String mLink;

    public AdPayAd() {
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public String getAdTease() {
        return mAdTease;
    }

    public String getAdContent() {
        return mAdContent;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getUserPhone() {
        return mUserPhone;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    /** The item's map position, or null when the ad has none or it is not a number. */
    public Double getItemLatitude() {
        return mItemLatitude;
    }

    public Double getItemLongitude() {
        return mItemLongitude;
    }

    // IShareableItem

    public String getTitle() {
        return mAdTitle;
    }

    public String getDescription() {
        return mAdTease;
    }

    public String getLink() {
        return mLink;
    }

    public String getImageURL() {
        return mImageUrl;
    }

    /** Ads carry no media. */
    public String getMediaURL() {
        return null;
    }

    /**
     * Reads the ad from the parser positioned on its start tag, up to and including its end tag.
     * Returns true at the ad's end tag or at document end.
     */
    public boolean parse(XmlPullParser xmlPullParser) throws Exception {

        // The ad's own tag name, so the loop can stop at its end tag and pass over the end tags of
        // its children.
        String baseTag = xmlPullParser.getName();
        // Steps off the start tag; without this the first pass would see the ad's own tag as an
        // unsupported child.
        xmlPullParser.next();

        int event = xmlPullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    // An unknown child is logged but not skipped: the loop walks into it, so a
                    // known name nested inside it is still read into this ad.
                    String name = xmlPullParser.getName();
                    if (name.equals("AdTitle")) {
                        // nextText leaves the parser on the child's end tag, whose name differs
                        // from baseTag, so the next turn of the loop moves on.
                        mAdTitle = xmlPullParser.nextText();
                    }
                    else if (name.equals("AdTease")) {
                        mAdTease = xmlPullParser.nextText();
                    }
                    else if (name.equals("AdContent")) {
                        mAdContent = xmlPullParser.nextText();
                    }
                    else if (name.equals("ImageUrl")) {
                        mImageUrl = xmlPullParser.nextText();
                    }
                    else if (name.equals("UserPhone")) {
                        mUserPhone = xmlPullParser.nextText();
                    }
                    else if (name.equals("UserEmail")) {
                        mUserEmail = xmlPullParser.nextText();
                    }
                    else if (name.equals("ItemLatitude")) {
                        mItemLatitude = DoubleUtility.valueOf(xmlPullParser.nextText());
                    }
                    else if (name.equals("ItemLongitude")) {
                        mItemLongitude = DoubleUtility.valueOf(xmlPullParser.nextText());
                    }
                    else if (name.equals("Link")) {
                        mLink = xmlPullParser.nextText();
                    }
                    else {
                        // unsupported element
                        Log.e(TAG, "*** unsupported element: " + name);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equals(baseTag)) {
                        return true;
                    }
                    break;
            }
            event = xmlPullParser.next();
        }
        // Document end without the ad's end tag also yields true, so the result cannot tell a
        // cut-off ad from a whole one.
        return true;
    }
}
