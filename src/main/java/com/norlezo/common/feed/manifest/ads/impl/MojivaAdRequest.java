/*
 * Reuses the parent's request handling unchanged and only replaces the network name, which is set
 * after the superclass constructor has run with the same four arguments.
 */
package com.norlezo.common.feed.manifest.ads.impl;

import android.content.Context;

import com.norlezo.common.feed.manifest.ads.AdResolver;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.network.DataSource;

/**
 * Mojiva ads, served by the mOcean ad server: an mOcean request under the Mojiva network name.
 */
public class MojivaAdRequest extends MOceanAdRequest {

	public MojivaAdRequest(String id, DataSource dataSource, Context context, DeviceInfo deviceInfo) {
		super(id, dataSource, context, deviceInfo);
		setNetworkName(AdResolver.MOJIVA_ADS);
	}
}
