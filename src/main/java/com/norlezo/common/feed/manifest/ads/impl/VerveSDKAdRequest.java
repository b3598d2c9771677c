/*
 * Requests a banner through the ad SDK's AdView instead of fetching it over HTTP. parse stores Key
 * values from a manifest section, and initFromUI turns them into a query string on the fixed host
 * and creates the AdView. retrieveAd then issues the request and polls the volatile flags until
 * onAdLoaded or onAdError sets them or five seconds pass. renderAdContent returns that same
 * AdView, so the calls run in the order parse, initFromUI, retrieveAd, render.
 */
package com.norlezo.common.feed.manifest.ads.impl;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.model.Location;
import com.norlezo.common.utility.HttpUtility;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class VerveSDKAdRequest implements AdNetwork, AdListener {

	public static final String TAG = "VERVEADS";

	public static final String VERVE_HOST = "http://adcel.vrvm.com/banner";

	public static final String VERVE_TYPE_ID = "Verve";

	public static final String VERVE_PARTNER_KEYWORD_IDENTIFIER = "AndroidPartnerKeyword";
	public static final String VERVE_PARTNER_MODULE_IDENTIFIER = "AndroidPartnerModule";
	public static final String VERVE_CATEGORY_IDENTIFIER = "AndroidCategory";

	private String networkId;
	private String networkName;

	private String partnerKeyword;
	private String partnerModule;
	private String category;
	
	private Map<String, String> parameters;
	
	/**
	 * Written by the SDK callbacks and polled by retrieveAd; they are volatile so the waiting
	 * thread sees the writes.
	 */
	private volatile boolean adReqReturned;
	private volatile boolean isSuccessful;
	private String adURL;
	
	private AdView adView;

	/**
	 * Context and deviceInfo are not kept; the view is built later in initFromUI.
	 */
	public VerveSDKAdRequest(String adId, Context context, DeviceInfo deviceInfo) {
		this.networkId = adId;
		this.networkName = VERVE_TYPE_ID;
	}

	@Override
	public void initFromUI(Context activity) {
		setParameters();
		
		// trimToEmpty in setParameters turns a null keyword into an empty b value, so b is never
		// null here.
		String adURL = VERVE_HOST + HttpUtility.buildQueryString(parameters);
		adView = new AdView(activity, adURL);
	}
	
	@Override
	public void onAdLoaded(AdResponse ad) {

        // An empty response counts as a failed request.
        if (ad.isEmpty()) {
        	isSuccessful = false;
        } else {
        	isSuccessful = true;
        }
		// Set after isSuccessful, so a reader that sees this volatile flag also sees that
		// response's result.
		adReqReturned = true;
    }

    @Override
    public void onAdError(AdError e) {
    	adReqReturned = true;
    	
    	isSuccessful = false;

    }

	private void setParameters() {
		// A new map on each call, so values from earlier calls do not carry over.
		parameters = new HashMap<String, String>();
        parameters.put("b", StringUtils.trimToEmpty(partnerKeyword));
        parameters.put("p", "anap");
        if (partnerModule != null) {
            parameters.put("pm", StringUtils.trimToEmpty(partnerModule));
        }
         
        if (category != null) {
        	parameters.put("c", StringUtils.trimToEmpty(category));
        }
	}

	@Override
	public String getNetworkId() {
		return networkId;
	}

	@Override
	public String getNetworkName() {
		return networkName;
	}

	@Override
	public String getNetworkType() {
		return VERVE_TYPE_ID;
	}

	@Override
	public boolean retrieveAd(String category, Location loc, boolean categoryOverride) {
		// reset the associated variables
		adReqReturned = false;
		isSuccessful = false;
		
		// set this class as the responder to the request and do the request
		adView.setAdListener(this);
		AdRequest adRequest = new AdRequest();
		adView.requestAd(adRequest);
        
		boolean timeout = false;
		
        // now wait for the return from the request
		// we will only wait 5 seconds
        long startTimer = System.nanoTime();
        while (!adReqReturned && !timeout) {
        	// Elapsed nanoseconds divided by 1,000,000 gives whole milliseconds, so the wait ends
        	// past 5000 ms. For example, 5,000,000,001 ns gives 5000, which is not yet over the
        	// limit.
        	if (((System.nanoTime() - startTimer) / 1000000) > 5000) {
        		timeout = true;
        	}
        }

        // After a timeout with no callback this is still the false set at the start of the call.
        return isSuccessful;
	}

	@Override
	public Object getAdContent() {
		// The ad lives inside the AdView, so there is no separate content to pass to
		// renderAdContent.
		return null;
	}
	
	@Override
	public boolean parse(XmlPullParser xpp) {
		boolean retVal = true;

		try {
			boolean doneParsing = false;
			String myTag = xpp.getName();

			xpp.next();

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !doneParsing) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					
					if (name.equals("Key")) {
						String keyType = xpp.getAttributeValue(null, "Name");
						
						if (VERVE_PARTNER_KEYWORD_IDENTIFIER.equals(keyType)) {
							partnerKeyword = xpp.nextText();
						}
						else {
							if (VERVE_CATEGORY_IDENTIFIER.equals(keyType)) {
								category = xpp.nextText();
							}
							else {
							    if (VERVE_PARTNER_MODULE_IDENTIFIER.equals(keyType)) {
							        partnerModule = xpp.nextText();
							    }
							}
						}						
					}
					
					break;
				case XmlPullParser.END_TAG:
					String endName = xpp.getName();
					if (endName.equals(myTag)) {
						doneParsing = true;
					}
				}

				if (!doneParsing)
					eventType = xpp.next();
			}
		} catch (Exception e) {
			retVal = false;
			Log.e("VERVEADS", e.toString());
		}

		return retVal;
	}

	@Override
	public View renderAdContent(Context context, Object content) {
		// The content argument is ignored; this returns null if initFromUI has not run.
		return adView;
	}

}
