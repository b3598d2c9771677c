// Stand-in for the ad SDK's AdResponse (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

import android.util.Xml;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The answer of the ad server: an XML ad, whose media has an image_url and image_alt (the banner's
 * image and alternate text) and whose clickthrough has a url. An answer that holds no such ad, or
 * had no body, is empty; one that isn't XML throws XmlPullParserException.
 */
public class AdResponse {

	Ad ad;

	AdResponse() {
	}

	void parse(HttpResponse response) throws IOException, XmlPullParserException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}
		InputStream in = entity.getContent();
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(in, null);
			Ad found = new Ad();
			String section = null;
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				if (name.equals("media") || name.equals("clickthrough")) {
					section = name;
				} else if ("media".equals(section) && name.equals("image_url")) {
					found.setBannerImageUrl(new URL(xpp.nextText().trim()));
				} else if ("media".equals(section) && name.equals("image_alt")) {
					found.setAlternateText(xpp.nextText().trim());
				} else if ("clickthrough".equals(section) && name.equals("url")) {
					found.setClickthroughUrl(new URL(xpp.nextText().trim()));
				}
			}
			if (found.bannerImageUrl != null || found.alternateText != null) {
				ad = found;
			}
		} finally {
			in.close();
		}
	}

	public boolean isEmpty() {
		return ad == null;
	}
}
