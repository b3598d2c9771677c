/*
 * String helpers. They test for null or empty, read a stream into UTF-8 text, and join and split
 * lists on a separator. bitlyShorten sends a URL to a shortening service on a worker thread and
 * waits for the answer, using stringFromStream to read the reply.
 */
package com.norlezo.common.utility;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers: emptiness, reading streams, joining and splitting lists, and link shortening.
 */
public class StringUtility {

	private static final String TAG = "StringUtility";

	/** URL-shortening service; the long URL is appended URL-encoded and the answer is the short URL as plain text. */
	private static final String SHORTEN_URL_FORMAT = "http://api.bitly.com/v3/shorten?format=txt&longUrl=";

	public static boolean isNullOrEmpty(String s) {
		// Only null and "" count as empty; " " does not.
		return s == null || s.length() == 0;
	}

	/**
	 * Reads the whole stream as UTF-8 text. The stream is left open.
	 */
	public static String stringFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Decoding happens once, after all bytes are collected, so a multi-byte character split
		// across two reads still decodes.
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Joins the entries with the separator, for example ["a", "b"] and "|" give "a|b".
	 */
	public static String stringFromList(List<String> list, String separator) {
		// Commons Lang gives null for a null list and writes null entries as empty text.
		return StringUtils.join(list, separator);
	}

	/**
	 * Splits s on the literal separator, the inverse of stringFromList. An empty string gives an
	 * empty list.
	 */
	public static List<String> listFromString(String s, String separator) {
		// Empty tokens are kept: "a||b" split on "|" gives ["a", "", "b"]. The copy into an
		// ArrayList makes the result changeable.
		return new ArrayList<String>(Arrays.asList(StringUtils.splitByWholeSeparatorPreserveAllTokens(s, separator)));
	}

	/**
	 * Asks the URL-shortening service for a short form of url. Returns null when url is null or
	 * anything fails. Callers run on the UI thread, where Android forbids network access, so the
	 * request runs on a worker thread that this method waits for.
	 */
	public static String bitlyShorten(final String url) {
		if (url == null) {
			return null;
		}
		// A one-element array lets the worker pass its result back; join ensures this thread sees
		// the worker's write.
		final String[] result = new String[1];
		Thread request = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					// The long URL is encoded so its own '?' and '&' stay inside the longUrl
					// parameter.
					connection = (HttpURLConnection) new URL(SHORTEN_URL_FORMAT + URLEncoder.encode(url, "UTF-8")).openConnection();
					// Ten seconds each for connecting and reading limit how long the waiting
					// caller can be held.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						try {
							String shortUrl = stringFromStream(is).trim();
							// An empty reply leaves the result null.
							if (shortUrl.length() > 0) {
								result[0] = shortUrl;
							}
						} finally {
							is.close();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Could not shorten " + url + ": " + e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
		request.start();
		try {
			// Blocks the calling thread until the worker finishes.
			request.join();
		} catch (InterruptedException e) {
			// If the wait is interrupted the caller gets null at once while the worker carries on
			// in the background.
			return null;
		}
		return result[0];
	}
}
