/*
 * Holds the attributes of one Media RSS content element, read from the parser's current start tag.
 * parse copies the attributes into fields, then walks forward to the element's matching end tag,
 * logging any nested element. It returns false at that end tag; true means the document ended
 * first. MediaGroup creates one instance per content element, and callers read the result through
 * the getters. Absent attributes leave the string fields null.
 */
package com.norlezo.common.feed.rss;

import android.util.Log;

import com.norlezo.common.utility.IntegerUtility;

import org.xmlpull.v1.XmlPullParser;

// ----------------------------------------------------------------------------
// Media RSS content element
// ----------------------------------------------------------------------------



public class MediaContent {

    private static final String TAG = "MediaContent";

    private String  mUrl;
    private Integer mFileSize;
    private String  mType;
    private String  mMedium;
    private Boolean mIsDefault;
    private String  mExpression;
    private Integer mBitrate;
    private Integer mFramerate;
    /**
     * Kept as the raw attribute string rather than converted to a number.
     */
    private String  mSamplingrate;
    private Integer mChannels;
    private Integer mDuration;
    private Integer mHeight;
    private Integer mWidth;
    private String  mLang;
    private String  mNSProfile;

    /**
     * Named profile strings; parse stores whatever the profile attribute holds without checking it
     * against these.
     */
    public static final String NS_PROFILE_ORIGINAL  = "Original";
    public static final String NS_PROFILE_FULL      = "Full";
    public static final String NS_PROFILE_BIG_THUMB = "BigThumb";
    public static final String NS_PROFILE_THUMB     = "Thumb";



    public String  getUrl        () {return mUrl;}
    public Integer getFileSize   () {return mFileSize;}
    public String  getType       () {return mType;}
    public String  getMedium     () {return mMedium;}
    public Boolean isDefault     () {return mIsDefault;}
    public String  getExpression () {return mExpression;}
    public Integer getBitrate    () {return mBitrate;}
    public Integer getFramerate  () {return mFramerate;}
    public String  getSamplingrate        () {return mSamplingrate;}
    public Integer getChannels   () {return mChannels;}
    public Integer getDuration   () {return mDuration;}
    public Integer getHeight     () {return mHeight;}
    public Integer getWidth      () {return mWidth;}
    public String  getLang       () {return mLang;}

    public String  getNSProfile  () {return mNSProfile;}



    public boolean  parse(XmlPullParser xpp) throws Exception {

        // The start tag's name is kept so the loop can stop on its matching end tag.
        String baseTag = xpp.getName();

        mUrl          =                  xpp.getAttributeValue(null, "url");
        mFileSize     = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "fileSize"));
        mType         =                  xpp.getAttributeValue(null, "type");
        mMedium       =                  xpp.getAttributeValue(null, "medium");
        // Boolean.valueOf gives true only for the text true, in any letter case. A missing
        // attribute or any other text gives false, so this field holds false rather than null when
        // the attribute is absent.
        mIsDefault    = Boolean.valueOf  (xpp.getAttributeValue(null, "isDefault"));
        mExpression   =                  xpp.getAttributeValue(null, "expression");
        mBitrate      = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "bitrate"));
        mFramerate    = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "framerate"));
        mSamplingrate =                  xpp.getAttributeValue(null, "samplingrate");
        mChannels     = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "channels"));
        mDuration     = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "duration"));
        mHeight       = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "height"));
        mWidth        = IntegerUtility.valueOf  (xpp.getAttributeValue(null, "width"));
        mLang         =                  xpp.getAttributeValue(null,"lang");
        mNSProfile    =                  xpp.getAttributeValue(null, "profile");

        // Moves past the start tag, whose attributes have all been read, before scanning for the
        // end tag.
        xpp.next();

        try {
            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()
            ) {
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();

                        // Stops on the first end tag with the same name, leaving the parser on it
                        // so the caller's next step moves past the element.
                        if (endTag.equals(baseTag))
                            return false;
                        break;

                    case XmlPullParser.START_TAG:
                        // Nested elements are only logged and their text is skipped; the loop goes
                        // on until the base end tag.
                        Log.e(TAG, "*** unsupported element: " + xpp.getName());
                        break;

                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            // Logs the error and rethrows it to the caller; fields already set keep their values.
            Log.e(TAG, "*** XML parse error: " + e.toString());
            throw e;
        }
        return true;


    }
}
