/*
 * Models one display entry of the manifest, filled by parse from a ManifestDisplay element: ID and
 * type attributes, simple text children, a settings block and nested child displays.
 * Displays.parse creates it, calls parse and then sets the parent ID, while the order value is
 * only set from outside. The settings object is created inside parse, so getShowDefaultImages and
 * isSticky need parse to have run first.
 */
package com.norlezo.common.feed.manifest;

import android.text.format.Time;
import android.util.Log;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ManifestDisplay {
	private static final String TAG = "ManifestDisplay";
	
	private String mType;
	private String mDisplayID;
	private String mName;
	private String mIconAssetID;
	private String mMOceanZoneID; 
	private String mMOceanTabletZoneID; 
	/**
	 * Filled from RFC 3339 text by Time.parse3339; stays null when the element is absent.
	 */
	private Time mStartDateUtc; 
	private Time mEndDateUtc; 
	private String mDisplayType;
	private ManifestDisplaySettings mSettings;
	/**
	 * Nested displays; each child's parent ID is this display's DisplayID.
	 */
	private Displays mChildDisplays;
	/**
	 * False unless a HideAd element holds "true" in any letter case.
	 */
	private boolean mHideAd;
	private String mEventName;
	/**
	 * Set by Displays.parse from the owning display's ID; parse never reads it.
	 */
	private String mParentDisplayId;
	/**
	 * Not read from XML; only setOrder changes it, and it defaults to 0.
	 */
	private int mOrder;
	
	/**
	 * Known values of the DisplayType attribute.
	 */
	public static final String DISPLAY_TYPE_ADPAY_AD          = "AdPayAd";
	public static final String DISPLAY_TYPE_ADPAY_ADD    	   = "AdPayAdd";
	public static final String DISPLAY_TYPE_ADPAY_CLASSIFIEDS= "AdPayClassifieds";
	public static final String DISPLAY_TYPE_ADPAY_MAP        = "AdPayMap";
	public static final String DISPLAY_TYPE_ADPAY_MENU       = "AdPayMenu";
	public static final String DISPLAY_TYPE_ADPAY_MENU_GRID  = "AdPayMenuGrid";
	public static final String DISPLAY_TYPE_ALERTS_SETUP     = "AlertsSetup";
	public static final String DISPLAY_TYPE_APP_ALERTS       = "AppAlerts";
	public static final String DISPLAY_TYPE_APP_INFO         = "AppInfo";
	public static final String DISPLAY_TYPE_DEALS            = "Deals";
	public static final String DISPLAY_TYPE_DEALS_LOCATIONS  = "DealsLocations";
	public static final String DISPLAY_TYPE_FEEDBACK         = "Feedback";
	public static final String DISPLAY_TYPE_IMAGE_DISPLAY    = "ImageDisplay";
	public static final String DISPLAY_TYPE_LIVE_STREAM      = "LiveStream";
	public static final String DISPLAY_TYPE_MANAGE_LOCATIONS = "ManageLocations";
	public static final String DISPLAY_TYPE_MEDIA_PLAYER     = "MediaPlayer";
	public static final String DISPLAY_TYPE_MENU             = "Menu";
	public static final String DISPLAY_TYPE_MENU_GRID        = "MenuGrid";
	public static final String DISPLAY_TYPE_MORE             = "More";
	public static final String DISPLAY_TYPE_MORE_LIST        = "MoreList";
	public static final String DISPLAY_TYPE_MULTICAT         = "MultiCat";
	public static final String DISPLAY_TYPE_QR_READER        = "QRReader";
	public static final String DISPLAY_TYPE_SEARCH_LOCATIONS = "SearchLocations";
	public static final String DISPLAY_TYPE_SORT             = "Sort";
	public static final String DISPLAY_TYPE_STORY            = "Story";
	public static final String DISPLAY_TYPE_STORY_LIST       = "StoryList";
	public static final String DISPLAY_TYPE_UGC              = "UGC";
	public static final String DISPLAY_TYPE_WEATHER_CENTRAL  = "BelviLia";
	public static final String DISPLAY_TYPE_WEATHER_CENTRAL_ALT  = "BelviLiaAlt";
	public static final String DISPLAY_TYPE_WEB_PAGE         = "WebPage";
	public static final String DISPLAY_TYPE_WXC_RADAR        = "WxCRadar";

	/**
	 * Results of getShowDefaultImages, picked from the ThumbMode setting.
	 */
	public static final int DISPLAY_DEFAULT_IMAGES = 0;
	public static final int DISPLAY_ONLY_FEED_IMAGES = 1;
	public static final int DISPLAY_NO_IMAGES = 2;

	/**
	 * Maps the ThumbMode setting to an image mode: "StoryOnly" gives 1, "HideAll" gives 2, and a
	 * missing or other value gives 0. The equals calls start from the constant, so a missing key
	 * returns 0 rather than failing.
	 */
	public int getShowDefaultImages(){
		int retVal = DISPLAY_DEFAULT_IMAGES;
		String thumbKey = "ThumbMode";
		Map<String, String> settings = mSettings.getSettings();
		String thumbMode = settings.get(thumbKey);
		if("StoryOnly".equals(thumbMode)){
			retVal = DISPLAY_ONLY_FEED_IMAGES;
		} else if("HideAll".equals(thumbMode)){
			retVal = DISPLAY_NO_IMAGES;
		}
		return retVal;
	}
	
	public void setDisplayType(String type)
	{
		mDisplayType=type;
	}
	
	public void setDisplayID(String madisplayid)
	{
		mDisplayID=madisplayid;
	}
	
	public void setMOceanZoneID(String mOceanzoneid)
	{
		mMOceanZoneID=mOceanzoneid;
	}
	public boolean isHideAd() {
		return mHideAd;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setName(String name)
	{
		mName=name;
	}
	
	public String getDisplayID() {
		return mDisplayID;
	}
	
	public String getDisplayType() {
		return mDisplayType;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getIconAssetID() {
		return mIconAssetID;
	}

	public String getMOceanZoneID() {
		return mMOceanZoneID;
	}
	
	public Time getStartDateUTC() {
		return mStartDateUtc;
	}
	
	public Time getEndDateUTC() {
		return mEndDateUtc;
	}
	
	public ManifestDisplaySettings getSettings() {
		return mSettings;
	}
	public Displays getChildDisplays() {
		return mChildDisplays;
	}
	
	public String getEventName(){
		return mEventName;
	}
	
	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		mOrder = order;
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any case, so "TRUE" is sticky while "yes" or a
	 * missing key is not.
	 */
	public boolean isSticky() {
		Map<String, String> settings = mSettings.getSettings();
		String isSticky = settings.get("IsSticky");
		return Boolean.valueOf(isSticky);
	}
	
	public String getParentDisplayId() {
		return mParentDisplayId;
	}

	public void setParentDisplayId(String parentDisplayId) {
		this.mParentDisplayId = parentDisplayId;
	}
	
	/**
	 * Must be called with the parser on the display's start tag. The child and settings containers
	 * are rebuilt on each call, so parsing again drops earlier children and settings.
	 */
	public boolean parse(XmlPullParser xpp) throws Exception {
		
		String baseTag = xpp.getName();
		// This is the xsi:type attribute from the XML Schema instance namespace; DisplayType is a
		// separate plain attribute.
		mType = xpp.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
		mDisplayID = xpp.getAttributeValue(null, "DisplayID");
		mDisplayType = xpp.getAttributeValue(null, "DisplayType");
		
		mChildDisplays = new Displays();
		mSettings = new ManifestDisplaySettings();
		
		//note: this sets the eventType
		xpp.next();
		
		boolean more = true;
		
		try {
			int eventType = xpp.getEventType();
			String tag;
			String val;			
			
			while ((eventType != XmlPullParser.END_DOCUMENT) && more) {
				
				switch(eventType) {
						
					case XmlPullParser.START_TAG:
						tag = xpp.getName();
						// Text elements use nextText, which leaves the parser on the element's end
						// tag, so the loop's next() moves past it.
						if (tag.equals("Name")) {
							mName = xpp.nextText();
						} else if (tag.equals("IconAssetID")) {
							mIconAssetID = xpp.nextText();
						} else if (tag.equals("mOceanZoneID")) {
							mMOceanZoneID = xpp.nextText();
						} else if (tag.equals("mOceanTabletZoneID")) {
							mMOceanTabletZoneID = xpp.nextText();
						}else if (tag.equals("StartDateUtc")) {
							mStartDateUtc = new Time();
							val = xpp.nextText();
							// Malformed text makes parse3339 throw, which ends the whole parse
							// through the catch below.
							mStartDateUtc.parse3339(val);
						} else if (tag.equals("EndDateUtc")) {
							mEndDateUtc = new Time();
							val = xpp.nextText();
							mEndDateUtc.parse3339(val);
						} else if (tag.equals("HideAd")) {
							val = xpp.nextText();
							mHideAd = Boolean.parseBoolean(val);
						} else if(tag.equals("Settings")) {
							// Settings parses up to its own end tag; its keys feed
							// getShowDefaultImages and isSticky.
							mSettings.parse(xpp);
						}else if (tag.equals("EventName")) {
							mEventName = xpp.nextText();
						} else if (tag.equals("ChildDisplays")) {
							// DisplayID was read from the start tag above, so it is already set
							// when children are given it as their parent.
							mChildDisplays.parse(xpp, mDisplayID);
						} else {
							// An unknown element is not skipped: the loop steps into it, logs any
							// unknown start tags inside and ignores its text.
							Log.e(TAG, "*** unsupported element: " + xpp.getName());
						}				
						break;
						
					case XmlPullParser.END_TAG:
						tag = xpp.getName();
						if (tag.equals(baseTag)) {
							more = false;
						}
						break;
						
				} // switch(eventType)
				
				// get next tag
				if (more) {
					eventType = xpp.next();
				}
				
			} // tag loop
		} catch (Exception ex) {
			Log.e(TAG, "*** XML parse error: " + ex.toString());
			throw ex;
		}
		
		// False once the display's end tag is found; true only if the document ended first.
		return more;
	}
}
