/*
 * Resolves asset ids from the app manifest into bitmaps or URLs. An asset either has its own
 * versions, keyed by style plus a density suffix, or points into a shared image map. An image map
 * is a strip of square icons from which one icon is cut by index. Bitmaps are read from the app's
 * data cache. The one-argument overloads use an empty style.
 */
package com.norlezo.common.network;

import android.graphics.Bitmap;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AssetInfo;
import com.norlezo.common.feed.manifest.AssetUrl;
import com.norlezo.common.feed.manifest.Assets;
import com.norlezo.common.feed.manifest.ImageMapAssets;
import com.norlezo.common.feed.manifest.ImageMapDef;

import org.apache.commons.lang3.StringUtils;

public class AssetManager {
	private NorleZoApp mApp;
	
	public AssetManager(NorleZoApp app) {
		mApp = app;
	}
	
	private int getIconSize(String mapID, String style) {
		// The map id is ignored: the "tab" style gives 30-pixel icons and any other style, the
		// empty default included, gives 40.
		return (style.equals("tab") ? 30 : 40);
	}
	
	// Retrieves from asset manager or from imagemap if is one
	public Bitmap getAssetID(String assetID, String style) {
		Bitmap bitmap = null;
		if (assetID != null) {
			AssetInfo assetInfo = getAssets().get(assetID);
			if (assetInfo != null) {
				String mapID = assetInfo.getMapID();
				if (mapID != null) {
					// Index choice: the menu index with the V2 strip, the map index when only the
					// older strip exists, and the tab index whenever style is non-blank, which
					// overrides both.
					int mapIndex = assetInfo.getMenuIndex();
					int iconSize = getIconSize(mapID, style);
					ImageMapDef imageMapDef = mApp.getAppManifest().getImageMaps().get(mapID);
					ImageMapAssets assets = imageMapDef.getAssets();
					AssetUrl assetUrl = assets.get(style + "160dpi-V2");							
					if (assetUrl == null) {
						mapIndex = assetInfo.getMapIndex();
						assetUrl = assets.get(style + "160dpi");
					}
					if (!"".equals(StringUtils.trimToEmpty(style)))
					{
						mapIndex = assetInfo.getTabIndex();
					}
					
					Bitmap cachedBitmap = mApp.getDataCache().retrieveCachedBitmap(assetUrl.getUrl());
					if (cachedBitmap != null) {
						// Cuts one square from the top of the strip at x = index times size; for
						// example, style "tab" with tab index 2 gives a 30 by 30 icon starting at
						// x 60.
						bitmap = Bitmap.createBitmap(cachedBitmap, mapIndex * iconSize, 0, iconSize, iconSize);
					}
				} else {
					AssetUrl assetUrl = assetInfo.getVersions().get(style + "160dpi");
					bitmap = mApp.getDataCache().retrieveCachedBitmap(assetUrl.getUrl());					
				}
			}
		}
		
		return bitmap;
	}	
	
	// Retrieves from asset manager or from imagemap if is one
	public String getAssetIDUrl(String assetID, String style) {
		String s = null;
		if (assetID != null) {
			AssetInfo assetInfo = getAssets().get(assetID);
			if (assetInfo != null) {
				String mapID = assetInfo.getMapID();
				if (mapID != null) {
					int mapIndex = assetInfo.getMapIndex();
					int iconSize = getIconSize(mapID, style);
					ImageMapDef imageMapDef = mApp.getAppManifest().getImageMaps().get(mapID);
					ImageMapAssets assets = imageMapDef.getAssets();
					// The URL lookup reads only the non-V2 strip key, so it can name a different
					// image than the one getAssetID crops from.
					AssetUrl assetUrl = assets.get(style + "160dpi");
					s = assetUrl.getUrl();
				} else {
					AssetUrl assetUrl = assetInfo.getVersions().get(style + "160dpi");
					s = assetUrl.getUrl();
				}
			}
		}
		
		return s;
	}	
	
	public String getAssetIDUrl(String assetID) {
		return getAssetIDUrl (assetID, "");
	}
	
	public Bitmap getAssetID(String assetID) {
		return getAssetID (assetID, "");
	}
	
	private Assets getAssets() {
		return mApp.getAppManifest().getAssets();
	}
}
