/*
 * Turns a parameter map into a URL query string that is appended to an ad request URL; the
 * parameters appear in the map's iteration order.
 */
package com.norlezo.common.utility;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP helpers shared by the ad requests.
 */
public class HttpUtility {

	private static String TAG = "HTTPUTILITY";

	/**
	 * Builds "?name=value&name=value" from the parameters, each name and value URL-encoded as
	 * UTF-8. Null parameters give an empty string.
	 */
	public static String buildQueryString(Map<String, String> parameters) {
		String name = null, value = null;
		String delim = "";

		// An empty map leaves just "?".
		String queryString = "?";
		try {
			if (parameters != null) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					name = entry.getKey();
					value = entry.getValue();

					// add the delimiter to the next parameter
					delim = queryString.equals("?") ? "" : "&";
					// The string is still "?" only while the first parameter is added, so that one
					// gets no "&": {a=1, b=2} gives "?a=1&b=2".
					queryString += delim + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
				}
			} else {
				queryString = "";
			}
		} catch (Exception ex) {
			// After a failure the error is logged and the part built so far is returned, for
			// example "?a=1" when the second entry fails.
			ex.printStackTrace();
			Log.e(TAG, "Issue building query string for ad request: " + ex.getMessage());
		}

		return queryString;
	}
}
