/*
 * Reads one RSS channel element. Its simple child elements fill the text fields, each category is
 * appended to a list, and each item is handed to a new RssChannelItem and collected in order.
 * parse records the channel's depth so that only direct children are matched. It returns true at
 * the channel's end tag. Exceptions are logged and turned into false, and whatever was read so far
 * stays in place.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import com.norlezo.common.utility.IntegerUtility;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RssChannel {
    private static final String TAG = "RssChannel";

    private String   mTitle;
    private String   mPubDate;
    private String   mCreator;
    private String   mLastBuildDate;
    private Integer mTTL;
    private String   mDescription;
    private String   mLink;
    private ArrayList <String> mCategory;

    /**
     * Starts empty for each new instance; parse appends to it without clearing.
     */
    private ArrayList <RssChannelItem> mItems = new ArrayList <RssChannelItem>();

    public   String             getTitle         () {return mTitle;}
    public   String             getPubDate       () {return mPubDate;}
    public   String             getCreator       () {return mCreator;}
    public   String             getLastBuildDate () {return mLastBuildDate;}
    public   Integer            getTTL           () {return mTTL;}
    public   String             getDsscription   () {return mDescription;}
    public   String             getLink          () {return mLink;}
    /**
     * Raw list type; it holds the category strings and is null until parse runs.
     */
    public   ArrayList          getCategory      () {return mCategory;}
    public   ArrayList<RssChannelItem> getItems         () {return mItems;}


    boolean parse(XmlPullParser xpp) {

        try {
            // Each call replaces the category list, while mItems keeps growing across calls.
            mCategory = new ArrayList <String> ();
            String baseTag = xpp.getName();
            // The channel's own depth; a direct child's start tag sits at depth + 1. For a channel
            // at depth 2, its title is at 3, and an image's title at 4 is skipped.
            int depth = xpp.getDepth();

            xpp.next();

            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()
            ) {
                switch (eventType) {
                case XmlPullParser.END_TAG:
                    String endTag = xpp.getName();

                    // Each matched child is consumed through its end tag by nextText, so the end
                    // tags that reach this switch belong to the channel or to unsupported elements
                    // and their children.
                    if (endTag.equals(baseTag))
                        return true;

                    break;

                case XmlPullParser.START_TAG:
                    String tag = xpp.getName();

                    // Children of an unsupported element, such as the title and link of the
                    // channel's image, are passed over.
                    if (xpp.getDepth() > depth + 1)
                        break;

                    // A repeated simple tag overwrites the earlier value, while category keeps
                    // every occurrence.
                    if (tag.equals("title"))
                        mTitle           = xpp.nextText();
                    else
                    if (tag.equals("pubDate"))
                        mPubDate         = xpp.nextText();
                    else
                    if (tag.equals("dc:creator"))
                        mCreator         = xpp.nextText();
                    else
                    if (tag.equals("lastBuildDate"))
                        mLastBuildDate   = xpp.nextText();
                    else
                    if (tag.equals("ttl"))
                        mTTL             = IntegerUtility.valueOf(xpp.nextText());
                    else
                    if (tag.equals("link"))
                        mLink            = xpp.nextText();
                    else
                    if (tag.equals("description"))
                        mDescription     = xpp.nextText();
                    else
                    if (tag.equals("category"))
                        mCategory.add(xpp.nextText());
                    else
                    if (tag.equals("item")) {
                        RssChannelItem rssChannelItem = new RssChannelItem();

                        // The item's result is not checked; the item is added once this call
                        // returns.
                        rssChannelItem.parse(xpp);
                        mItems.add(rssChannelItem);
                    }
                    else {
                        // Only the start tag is logged. The loop keeps walking into the element,
                        // but its children are not matched against the cases above.
                        Log.e(TAG, "*** unsupported element: " + xpp.getName());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

}
