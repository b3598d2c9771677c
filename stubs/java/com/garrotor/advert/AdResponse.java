// Stand-in for the ad SDK's AdResponse (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The answer of the ad server: its body is the ad (a banner as HTML or text). An answer that was
 * not parsed, or had no body, is empty.
 */
public class AdResponse {

	String body;

	AdResponse() {
	}

	void parse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			body = EntityUtils.toString(entity, "UTF-8");
		}
	}

	public boolean isEmpty() {
		return body == null || body.trim().length() == 0;
	}
}
