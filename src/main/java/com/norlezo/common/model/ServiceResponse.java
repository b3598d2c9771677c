/*
 * Turns a service's XML reply stream into a response object holding a success flag, a parsed
 * Result and, for geocoding replies, a location. The static parse scans the stream for the first
 * DataServiceResponse or GeocodeResponse element. It hands the positioned parser to the private
 * instance parse, which reads that element's children and delegates Result and location elements
 * to their own parsers. Any exception in the static method yields null, as does a stream with no
 * recognised root element.
 */
package com.norlezo.common.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

public class ServiceResponse {
	public static final String TAG = "ServiceResponse";

	//++++ properties ++++
	private boolean mSuccess;
	public boolean getSuccess() {
		return mSuccess;
	}
	
	private Result mResult;
	public Result getResult() {
		return mResult;
	}

    private GeoLocation mGeoLoc;
    public  GeoLocation getGeoLocation() { return mGeoLoc; }

	//++++  public methods  ++++

	public static ServiceResponse parse(InputStream inputStream)
	{
		// Stays null, and is returned as null, when no DataServiceResponse or GeocodeResponse
		// start tag is found.
		ServiceResponse response = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName returns the local name without a prefix, so
			// prefixed elements still match the plain names compared below.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			isr = new InputStreamReader(inputStream);
			br = new BufferedReader (isr,8192);
			xpp.setInput(br);

			boolean done = false;
			int eventType = xpp.getEventType();
			while (eventType != END_DOCUMENT && !done){
				switch (eventType) {
					case START_DOCUMENT:
						break;

					case START_TAG:
						String tagName = xpp.getName();
						if (tagName.equals("DataServiceResponse") || tagName.equals("GeocodeResponse")) {
							response = new ServiceResponse();
							// The instance parse returns true once it reaches the root's end tag
							// or stops on a valid location, which ends this scan. On false,
							// scanning continues and a later matching element would replace the
							// response.
							done = response.parse(xpp);
						}
						break;

					case END_TAG:
						break;

					case TEXT:
						break;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,e.toString());
			response = null;
		} finally {
			// Closing the BufferedReader also closes the reader and stream beneath it. If setup
			// failed before br was assigned, the null call throws and is swallowed here.
			try { br.close(); } catch (Exception e2) {}
			try { isr.close(); } catch (Exception e2) {}
		}
		return response;
	}

	//+++ private methods ++++

	private boolean parse(XmlPullParser xpp) {
		boolean ok = true;

		try {
			String baseTag = xpp.getName();

			// start reading from child
			xpp.next();
			int eventType = xpp.getEventType();
			boolean done = false;
			while (eventType != END_DOCUMENT && !done) {
				switch (eventType) {
					case START_DOCUMENT:
						break;

					case START_TAG:
						String tagName = xpp.getName();

						if (tagName.equals("Success")) {
							String success = xpp.nextText();
							// Boolean.valueOf yields true only for "true" in any letter case; any
							// other text, including "1", gives false.
							mSuccess = Boolean.valueOf(success);
						}
						else if (tagName.equals("Result") || tagName.equals("DeviceAlertPreferences")) {
							mResult = new Result();
							mResult.parse(xpp);
						}
						// geocode response carries the location
						else if (baseTag.equals("GeocodeResponse") && tagName.equals("result")) {
							mGeoLoc = new GeoLocation();
							mGeoLoc.parse(xpp);

							// if we found a location lets stop the parsing
							if(mGeoLoc.isValidLocation()) {
								// Stopping here leaves the parser mid-document. ok is still true,
								// so the static caller's done flag ends its scan too.
								done = true;
							}
						}
						else {
							Log.e(TAG, "*** unsupported element: " + xpp.getName());
						}
						break;

					case END_TAG:
						tagName = xpp.getName();
						if (tagName.equals(baseTag)) {
							return ok;
						}
						break;

					case TEXT:
						break;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,e.toString());
			ok = false;
		}
		
		return ok;
	}


}
