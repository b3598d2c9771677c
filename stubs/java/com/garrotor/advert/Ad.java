// Stand-in for the ad SDK's Ad (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

import java.net.URL;

/**
 * One ad to show in an AdView: either a raw response shown as it is, or a banner with its
 * alternate text and click-through address.
 */
public class Ad {

	boolean useRawResponse;
	String rawResponse;
	URL bannerImageUrl;
	String alternateText;
	URL clickthroughUrl;

	public void setUseRawResponse(boolean useRawResponse) {
		this.useRawResponse = useRawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public void setBannerImageUrl(URL bannerImageUrl) {
		this.bannerImageUrl = bannerImageUrl;
	}

	public void setAlternateText(String alternateText) {
		this.alternateText = alternateText;
	}

	public void setClickthroughUrl(URL clickthroughUrl) {
		this.clickthroughUrl = clickthroughUrl;
	}
}
