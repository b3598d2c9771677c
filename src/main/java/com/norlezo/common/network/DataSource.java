/*
 * Runs all of the app's HTTP traffic over HttpURLConnection and keeps the server session between
 * calls. retrieveManifest or retrieveAdStrategy must run before the service calls, because they
 * record the app and device ids that every service URL carries. A manifest answer also sets the
 * cookie, its expiry and the weather passkey through takeSessionVariables, and
 * loadSessionVariables restores those values from preferences at start. Service calls go through
 * get and post, which always send the cookie and throw on an error status. The manifest, ad
 * strategy, feed and ad calls catch errors and return null or a response with code 0.
 */
package com.norlezo.common.network;

import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ads.AdResponse;
import com.norlezo.common.model.AlertSetupDetail;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.QueryLocations;
import com.norlezo.common.model.ServiceResponse;
import com.norlezo.common.model.UGCUpload;
import com.norlezo.common.utility.DateUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's link to its servers: the manifest and ad strategy with the session they carry (cookie,
 * expiry, Last-Modified dates, weather passkey), the channel and weather feeds, ad requests and the
 * station services (alerts, alert setup, city lookup, feedback and UGC uploads).
 */
public class DataSource {
	private final static String TAG = "DataSource";

	/**
	 * The station's own services; every endpoint carries the app id and device id it needs.
	 */
	public final static String SERVICES_HOST = "http://services.alerts-host.example/services/";
	private final static String MANIFEST_URL = SERVICES_HOST + "manifest.ashx?app=%s&device=%s";
	private final static String AD_STRATEGY_URL = SERVICES_HOST + "adstrategy.ashx?app=%s&device=%s";
	private final static String ALERT_LIST_URL = SERVICES_HOST + "alerts.ashx?app=%s&device=%s";
	private final static String ALERT_SETUP_URL = SERVICES_HOST + "alertsetup.ashx?app=%s&device=%s";
	/**
	 * Every format takes app and device first; values pass through encode before formatting, and
	 * the nearest flag goes in as "true" or "false".
	 */
	private final static String CITY_SEARCH_URL = SERVICES_HOST + "citysearch.ashx?app=%s&device=%s&q=%s&country=%s&lat=%s&lon=%s&nearest=%s";
	private final static String CLOSEST_CITY_URL = SERVICES_HOST + "closestcity.ashx?app=%s&device=%s&lat=%s&lon=%s";
	private final static String FEEDBACK_URL = SERVICES_HOST + "feedback.ashx?app=%s&device=%s";
	private final static String UGC_START_URL = SERVICES_HOST + "ugcupload.ashx?app=%s&device=%s";
	/**
	 * The only format with %d, which is why uploadUGCChunk formats with Locale.US.
	 */
	private final static String UGC_CHUNK_URL = SERVICES_HOST + "ugcchunk.ashx?app=%s&device=%s&session=%s&index=%d";
	private final static String UGC_FINISH_URL = SERVICES_HOST + "ugcfinish.ashx?app=%s&device=%s&session=%s";

	/**
	 * Response header of the manifest that carries the weather passkey; the same name is the
	 * preference key the passkey is saved under.
	 */
	private final static String AUTH_TOKEN_HEADER = "x-belvilia-authtoken";

	private NorleZoApp mApp;
	/**
	 * Set only by retrieveManifest and retrieveAdStrategy; before that, service URLs carry an
	 * empty app value, because encode turns null into an empty string.
	 */
	private String mAppId;
	private String mDeviceId;

	/**
	 * The name=value pairs of every Set-Cookie in the last manifest answer, joined with "; " and
	 * ready to send as the Cookie header.
	 */
	private String mCookie;
	private Time mExpiresDate;
	/**
	 * Stamped from the device clock when a manifest answer is 200 or 304, not from a server date.
	 */
	private Time mCachedDate;
	/**
	 * Replayed as If-Modified-Since; the ad strategy keeps its own date, so a change in one does
	 * not hide a change in the other.
	 */
	private Time mLastModifiedDate;
	private Time mAdStrategyLastModDate;

	/**
	 * Starts with no session; loadSessionVariables or a manifest fetch fills it.
	 */
	public DataSource(NorleZoApp app) {
		mApp = app;
	}

	public NorleZoApp getApp() {
		return mApp;
	}

	// ++++ session ++++

	/**
	 * Restores the session from the preferences MainActivity and the widget write back
	 * ("NS_AppManifest_cookie"): the dates are RFC 3339 strings from Time.format3339.
	 */
	public void loadSessionVariables(SharedPreferences settings) {
		if (settings == null) {
			return;
		}
		// trimToNull turns a blank stored cookie into null, so isCookieExpired and openConnection
		// treat it as no session.
		mCookie = StringUtils.trimToNull(settings.getString("cookie", null));
		mCachedDate = DateUtility.getTimeFrom3339DateString(settings.getString("cached_date", null));
		mLastModifiedDate = DateUtility.getTimeFrom3339DateString(settings.getString("last_modified", null));
		mAdStrategyLastModDate = DateUtility.getTimeFrom3339DateString(settings.getString("adstrat_last_mod", null));
		mExpiresDate = DateUtility.getTimeFrom3339DateString(settings.getString("expiration", null));

		String authToken = settings.getString(AUTH_TOKEN_HEADER, null);
		// The passkey reaches the weather provider only if the provider already exists; otherwise
		// this call does nothing with it.
		if (StringUtils.isNotEmpty(authToken) && mApp != null && mApp.getWeatherProvider() != null) {
			mApp.getWeatherProvider().setWxCAuthToken(authToken);
		}
	}

	/**
	 * The complete value of a Cookie request header, or null when there is no session.
	 */
	public String getCookie() {
		return mCookie;
	}

	public boolean isCookieExpired() {
		// No cookie or no known expiry counts as expired, so a session whose cookies had neither
		// Max-Age nor Expires is always seen as expired.
		if (StringUtils.isEmpty(mCookie) || mExpiresDate == null) {
			return true;
		}
		return System.currentTimeMillis() >= mExpiresDate.toMillis(false);
	}

	/**
	 * When the manifest was last fetched or confirmed unchanged; null when it never was.
	 */
	public Time getCachedDate() {
		return mCachedDate;
	}

	public Time getLastModifiedDate() {
		return mLastModifiedDate;
	}

	public Time getAdStrategyLastModDate() {
		return mAdStrategyLastModDate;
	}

	/**
	 * When the session cookie expires.
	 */
	public Time getExpiresDate() {
		return mExpiresDate;
	}

	// ++++ manifest and ad strategy ++++

	/**
	 * Fetches the app manifest. With whenModified the request is conditional on the Last-Modified
	 * of the previous one, and null means not modified; with presetSessionVars the session cookie
	 * already held is sent so that the server renews it. Both a fresh and a not-modified answer
	 * renew the session values. Null on failure.
	 */
	public InputStream retrieveManifest(String deviceId, String appId, boolean whenModified, boolean presetSessionVars) {
		mDeviceId = deviceId;
		mAppId = appId;
		InputStream content = null;
		try {
			// presetSessionVars only decides whether the held cookie is sent with this request.
			HttpURLConnection con = openConnection(String.format(MANIFEST_URL, encode(appId), encode(deviceId)), presetSessionVars);
			// With no stored date the request is unconditional, so a first fetch always asks for
			// the full manifest.
			if (whenModified && mLastModifiedDate != null) {
				con.setIfModifiedSince(mLastModifiedDate.toMillis(false));
			}
			con.connect();
			int status = con.getResponseCode();
			// A 304 also takes the session headers and stamps mCachedDate, so a not-modified
			// answer still renews the cookie and its expiry; any other status leaves the session
			// as it was.
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				takeSessionVariables(con);
				mCachedDate = timeFromMillis(System.currentTimeMillis());
			}
			if (status == HttpURLConnection.HTTP_OK) {
				long lastModified = con.getLastModified();
				// getLastModified gives 0 when the header is missing; the earlier date is then
				// kept for the next conditional request.
				if (lastModified > 0) {
					mLastModifiedDate = timeFromMillis(lastModified);
				}
				// The open stream goes to the caller, which reads and closes it.
				content = con.getInputStream();
			} else if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
				Log.e(TAG, "manifest request failed: HTTP " + status);
			}
		} catch (Exception e) {
			Log.e(TAG, "manifest request failed: " + e.toString());
			content = null;
		}
		return content;
	}

	/**
	 * Fetches the ad strategy, conditional on its Last-Modified when a cached copy exists. Null
	 * when nothing new came (not modified, or a failure).
	 */
	public InputStream retrieveAdStrategy(String deviceId, String appId, boolean cachedCopyExists) {
		mDeviceId = deviceId;
		mAppId = appId;
		InputStream content = null;
		try {
			// Unlike the manifest, no cookie is sent and no session headers are taken from the
			// answer.
			HttpURLConnection con = openConnection(String.format(AD_STRATEGY_URL, encode(appId), encode(deviceId)), false);
			// The date is sent only when the caller has a copy to fall back on; otherwise a 304
			// would leave it with nothing.
			if (cachedCopyExists && mAdStrategyLastModDate != null) {
				con.setIfModifiedSince(mAdStrategyLastModDate.toMillis(false));
			}
			con.connect();
			int status = con.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				long lastModified = con.getLastModified();
				if (lastModified > 0) {
					mAdStrategyLastModDate = timeFromMillis(lastModified);
				}
				content = con.getInputStream();
			} else if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
				Log.e(TAG, "ad strategy request failed: HTTP " + status);
			}
		} catch (Exception e) {
			Log.e(TAG, "ad strategy request failed: " + e.toString());
			content = null;
		}
		return content;
	}

	// ++++ feeds and ads ++++

	/**
	 * A plain GET of a complete feed URL, with the session cookie when asked. Null on failure.
	 */
	public InputStream retrieveFeed(String urlStr, boolean sendNSCookie) {
		InputStream content = null;
		try {
			HttpURLConnection con = openConnection(urlStr, sendNSCookie);
			con.connect();
			// getInputStream throws on a 4xx or 5xx status, which the catch turns into null.
			content = con.getInputStream();
		} catch (Exception e) {
			Log.e(TAG, "feed request failed: " + urlStr + " " + e.toString());
			content = null;
		}
		return content;
	}

	/**
	 * GETs a complete ad URL. The response code is 0 when nothing came back.
	 */
	public AdResponse requestAd(String adUrl) {
		try {
			HttpURLConnection con = openConnection(adUrl, false);
			con.connect();
			int status = con.getResponseCode();
			// Error statuses are read from the error stream, because getInputStream would throw
			// for them; their body comes back with the code.
			InputStream in = (status < 400) ? con.getInputStream() : con.getErrorStream();
			// The error stream is null when the server sent no body, which gives an empty string
			// and length 0.
			byte[] body = (in != null) ? readFully(in) : new byte[0];
			// The length counts bytes before decoding: a body "é" gives length 2 and a
			// one-character string.
			return new AdResponse(status, new String(body, "UTF-8"), body.length);
		} catch (Exception e) {
			Log.e(TAG, "ad request failed: " + e.toString());
			return new AdResponse(0, null, 0);
		}
	}

	// ++++ station services ++++

	public InputStream retrieveAlertDetailList() throws IOException {
		// Uses mAppId from an earlier manifest or ad strategy fetch; the device id falls back to
		// DeviceInfo.
		return get(String.format(ALERT_LIST_URL, encode(mAppId), encode(getDeviceId())));
	}

	public InputStream retrieveAlertSetupDetailList() throws IOException {
		return get(String.format(ALERT_SETUP_URL, encode(mAppId), encode(getDeviceId())));
	}

	/**
	 * Posts the alert choices (as the DeviceAlertPreferences entries the list is read from). The
	 * caller is on the UI thread, so the post runs on a thread of its own.
	 */
	public void saveAlertPreferences(List<AlertSetupDetail> setupDetailList) {
		if (setupDetailList == null) {
			return;
		}
		// URL and body are built on the calling thread, so later changes to the list do not reach
		// the post.
		final String urlStr = String.format(ALERT_SETUP_URL, encode(mAppId), encode(getDeviceId()));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfDeviceAlertPreferences>");
		for (AlertSetupDetail detail : setupDetailList) {
			xml.append("<DeviceAlertPreferences>");
			xml.append("<AlertSourceID>").append(escapeXml(detail.getId())).append("</AlertSourceID>");
			xml.append("<Name>").append(escapeXml(detail.getAlertFeed())).append("</Name>");
			xml.append("<Type>").append(escapeXml(detail.getType())).append("</Type>");
			xml.append("<Condition>").append(escapeXml(detail.getCondition())).append("</Condition>");
			// A boolean written as true or false; the string values go through escapeXml, which
			// writes an empty element for null.
			xml.append("<Selected>").append(detail.isAlertsEnabled()).append("</Selected>");
			xml.append("</DeviceAlertPreferences>");
		}
		xml.append("</ArrayOfDeviceAlertPreferences>");
		final byte[] body = utf8(xml.toString());

		// Nothing reports back to the caller; a failed post is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The response is closed unread; an error status throws from getInputStream
					// into the catch.
					post(urlStr, "text/xml; charset=utf-8", body, body.length).close();
				} catch (Exception e) {
					Log.e(TAG, "saving alert preferences failed: " + e.toString());
				}
			}
		}).start();
	}

	/**
	 * Weather cities whose name starts with the text, in one country; with nearestFirst the
	 * matches come ordered by their distance from lat/lon.
	 */
	public QueryLocations retrieveCitiesStartingWith(String text, String countryCode, double lat, double lon, boolean nearestFirst) throws IOException {
		// String.valueOf always writes a dot for decimals, so 45.5 is sent as "45.5" whatever the
		// device locale.
		String urlStr = String.format(CITY_SEARCH_URL, encode(mAppId), encode(getDeviceId()), encode(text), encode(countryCode),
				String.valueOf(lat), String.valueOf(lon), String.valueOf(nearestFirst));
		// Outside the try: if get throws, no stream is open and the IOException goes to the
		// caller.
		InputStream is = get(urlStr);
		try {
			ServiceResponse response = ServiceResponse.parse(is);
			return (response != null && response.getResult() != null) ? response.getResult().getReturnLocations() : null;
		} finally {
			is.close();
		}
	}

	/**
	 * The weather city nearest to a point, or null.
	 */
	public Location getClosestWeatherCity(double lat, double lon) {
		InputStream is = null;
		try {
			is = get(String.format(CLOSEST_CITY_URL, encode(mAppId), encode(getDeviceId()), String.valueOf(lat), String.valueOf(lon)));
			// Any exception here, an error status from get included, ends in the catch and the
			// method returns null.
			ServiceResponse response = ServiceResponse.parse(is);
			if (response != null && response.getResult() != null) {
				QueryLocations locations = response.getResult().getReturnLocations();
				if (locations != null && locations.size() > 0) {
					return locations.get(0);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "closest city request failed: " + e.toString());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Where FeedbackActivity posts its form, with the session cookie.
	 */
	public String getFeedbackUrl() {
		return String.format(FEEDBACK_URL, encode(mAppId), encode(getDeviceId()));
	}

	/**
	 * Opens an upload session for the submission described by the parameters (name, contact,
	 * title, description, media type, location and uploadSize). Null on failure.
	 */
	public UGCUpload uploadUGC(Map<String, Object> params) {
		InputStream is = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// Null values are left out, not sent as the text "null".
					if (entry.getValue() == null) {
						continue;
					}
					if (form.length() > 0) {
						form.append('&');
					}
					// Keys and values are URL-encoded after String.valueOf: a value "a b&c" goes
					// out as "a+b%26c", and an uploadSize of 1024 as "1024".
					form.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
				}
			}
			byte[] body = utf8(form.toString());
			is = post(String.format(UGC_START_URL, encode(mAppId), encode(getDeviceId())),
					"application/x-www-form-urlencoded", body, body.length);
			ServiceResponse response = ServiceResponse.parse(is);
			return (response != null && response.getResult() != null) ? response.getResult().getUGCUpload() : null;
		} catch (Exception e) {
			Log.e(TAG, "UGC upload request failed: " + e.toString());
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends chunk number index of the upload: the first byteCount bytes of buf.
	 */
	public void uploadUGCChunk(UGCUpload upload, int index, byte[] buf, int byteCount) throws IOException {
		// Locale.US keeps the index in ASCII digits whatever the device locale.
		String urlStr = String.format(Locale.US, UGC_CHUNK_URL, encode(mAppId), encode(getDeviceId()), encode(upload.getmSessionID()), index);
		post(urlStr, "application/octet-stream", buf, byteCount).close();
	}

	public void finishUGC(UGCUpload upload) throws IOException {
		String urlStr = String.format(UGC_FINISH_URL, encode(mAppId), encode(getDeviceId()), encode(upload.getmSessionID()));
		// An empty body with a fixed length of 0 still goes out as a POST.
		post(urlStr, "application/x-www-form-urlencoded", new byte[0], 0).close();
	}

	// ++++ private ++++

	private String getDeviceId() {
		// Looked up again on each call while still null, so a DeviceInfo filled later is picked
		// up; once set, only retrieveManifest or retrieveAdStrategy change it.
		if (mDeviceId == null && mApp != null && mApp.getDeviceInfo() != null) {
			mDeviceId = mApp.getDeviceInfo().getDeviceId();
		}
		return mDeviceId;
	}

	private HttpURLConnection openConnection(String urlStr, boolean sendCookie) throws IOException {
		URL url = new URL(urlStr);
		// As in DataCache.retrieveUrl: no process-wide response cache and no HTTP-level caching.
		ResponseCache.setDefault(null);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setUseCaches(false);
		// Before any session, no Cookie header is set at all.
		if (sendCookie && mCookie != null) {
			con.setRequestProperty("Cookie", mCookie);
		}
		return con;
	}

	/**
	 * A GET to a station service, with the session cookie; throws on an error status (4xx, 5xx).
	 */
	private InputStream get(String urlStr) throws IOException {
		HttpURLConnection con = openConnection(urlStr, true);
		con.connect();
		return con.getInputStream();
	}

	private InputStream post(String urlStr, String contentType, byte[] body, int length) throws IOException {
		HttpURLConnection con = openConnection(urlStr, true);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		// Fixed-length mode sends length as Content-Length and streams the body without buffering
		// it; writing a different number of bytes fails.
		con.setFixedLengthStreamingMode(length);
		OutputStream out = con.getOutputStream();
		try {
			// Only the first length bytes go out, which lets uploadUGCChunk send a partly filled
			// buffer.
			out.write(body, 0, length);
		} finally {
			out.close();
		}
		// Reading the response finishes the exchange; an error status throws here, as in get.
		return con.getInputStream();
	}

	/**
	 * Takes the session cookie with its expiry (Set-Cookie Max-Age or Expires) and the weather
	 * passkey from a manifest response.
	 */
	private void takeSessionVariables(HttpURLConnection con) {
		Map<String, List<String>> headers = con.getHeaderFields();
		List<String> setCookies = new ArrayList<String>();
		String authToken = null;
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Names compare without case, and the status line's null key simply fails both tests.
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				setCookies.addAll(header.getValue());
			} else if (AUTH_TOKEN_HEADER.equalsIgnoreCase(header.getKey()) && header.getValue().size() > 0) {
				// Only the first value of a repeated passkey header is used.
				authToken = header.getValue().get(0);
			}
		}

		StringBuilder cookie = new StringBuilder();
		Time expires = null;
		for (String setCookie : setCookies) {
			String[] parts = setCookie.split(";");
			if (cookie.length() > 0) {
				cookie.append("; ");
			}
			// Only the part before the first ';' goes into the Cookie header: "sid=abc;
			// Max-Age=600; Path=/" adds "sid=abc".
			cookie.append(parts[0].trim());
			long maxAge = -1;
			Date expiresAt = null;
			for (int ctr = 1; ctr < parts.length; ctr++) {
				String part = parts[ctr].trim();
				int eq = part.indexOf('=');
				// Attributes without '=', such as HttpOnly or Secure, are skipped.
				if (eq < 0) {
					continue;
				}
				String name = part.substring(0, eq).trim();
				String value = part.substring(eq + 1).trim();
				if ("Max-Age".equalsIgnoreCase(name)) {
					try {
						maxAge = Long.parseLong(value);
					} catch (NumberFormatException e) {
						Log.e(TAG, "bad cookie Max-Age: " + value);
					}
				} else if ("Expires".equalsIgnoreCase(name)) {
					expiresAt = httpDate(value);
				}
			}
			Time cookieExpires = null;
			// Max-Age wins over Expires when both are given: Max-Age=600 sets the expiry 600000 ms
			// from now, and Max-Age=0 makes the session expired at once.
			if (maxAge >= 0) {
				cookieExpires = timeFromMillis(System.currentTimeMillis() + maxAge * 1000L);
			} else if (expiresAt != null) {
				cookieExpires = timeFromMillis(expiresAt.getTime());
			}
			// The session lasts as long as its first cookie to expire.
			if (cookieExpires != null && (expires == null || cookieExpires.toMillis(false) < expires.toMillis(false))) {
				expires = cookieExpires;
			}
		}
		// An answer without Set-Cookie keeps the old cookie and expiry; with one, the expiry is
		// replaced, and it becomes null when no cookie carried a date.
		if (cookie.length() > 0) {
			mCookie = cookie.toString();
			mExpiresDate = expires;
		}

		if (StringUtils.isNotEmpty(authToken) && mApp != null && mApp.getWeatherProvider() != null) {
			mApp.getWeatherProvider().setWxCAuthToken(authToken);
		}
	}

	private static Date httpDate(String value) {
		// Tried in order, and the first that parses wins; Locale.US lets English day and month
		// names parse on devices set to other languages, and each try gets a fresh formatter.
		String[] patterns = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz" };
		for (String pattern : patterns) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				return format.parse(value);
			} catch (Exception e) {
				// try the next form
			}
		}
		Log.e(TAG, "bad cookie Expires: " + value);
		return null;
	}

	private static Time timeFromMillis(long millis) {
		Time time = new Time();
		time.set(millis);
		return time;
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[4096];
			int read;
			while ((read = in.read(b)) > 0) {
				out.write(b, 0, read);
			}
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}

	private static String encode(String value) {
		if (value == null) {
			// Null becomes an empty value, not the text "null".
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			// UTF-8 is always supported, so this fallback only satisfies the checked exception.
			return value;
		}
	}

	private static byte[] utf8(String value) {
		try {
			return value.getBytes("UTF-8");
		} catch (Exception e) {
			return value.getBytes();
		}
	}

	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// Ampersands go first so that the entities added next are not escaped again: "<a&b>"
		// becomes "&lt;a&amp;b&gt;"; apostrophes stay as they are.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
