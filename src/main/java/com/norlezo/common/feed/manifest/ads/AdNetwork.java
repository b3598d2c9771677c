/*
 * Declares what every ad client must provide: read its own settings from the manifest parser,
 * fetch an ad for a zone and location, then return the fetched content and turn it into a View.
 */
package com.norlezo.common.feed.manifest.ads;

import android.content.Context;
import android.view.View;

import com.norlezo.common.model.Location;

import org.xmlpull.v1.XmlPullParser;

/**
 * This is the interface that defines the methods that various implementation of ad clients need to write.
 */

public interface AdNetwork {

	public abstract boolean parse(XmlPullParser xpp);

	/**
	 * In MOceanAdRequest, useZone true makes adZone replace the zone read during parse.
	 */
	public abstract boolean retrieveAd(String adZone, Location target, boolean useZone);

	public abstract View renderAdContent(Context context, Object content);

	public abstract Object getAdContent();

	public abstract String getNetworkName();

	public abstract String getNetworkId();

	public abstract String getNetworkType();
	
	public abstract void initFromUI(Context context);
}
