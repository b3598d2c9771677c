/*
 * Reads an ad manifest XML stream and builds an ordered list of ad network clients, one for each
 * supported Network element inside AdStrategy. parse(InputStream) scans for the AdStrategy tag and
 * hands the parser to parse(XmlPullParser). That method picks MOceanAdRequest, MojivaAdRequest or
 * VerveSDKAdRequest by the CodeName attribute, lets the client read its own children and appends
 * it. A Replaces attribute adds names to a shared exclusion list that only later Network elements
 * are checked against. Callers then read the clients by index.
 */
package com.norlezo.common.feed.manifest.ads;

import android.content.Context;
import android.util.Log;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ads.impl.MOceanAdRequest;
import com.norlezo.common.feed.manifest.ads.impl.MojivaAdRequest;
import com.norlezo.common.feed.manifest.ads.impl.VerveSDKAdRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is used to parse the Ad Manifest file. The class instance is then used to dispatch the ad strategy specific Ad request
 */
public class AdResolver {

	/**
	 * Clients in manifest order. Repeated parse calls append to this list without clearing it.
	 */
	private List<AdNetwork> networkList;
	/**
	 * CodeName values excluded by Replaces attributes seen so far. The list is never cleared, so
	 * exclusions carry over into later parses on the same instance.
	 */
	private List<String> replacedNetworks;
	private Context context;

	public static final String MOCEAN_ADS = "mOcean";
	public static final String VERVE_ADS = "Verve";
	public static final String MOJIVA_ADS = "Mojiva";
	public static final String TAG = "ADRESOLVER";
	private NorleZoApp mApp;

	/**
	 * Constructor builds the list of ad networks represented in the ad manifest. Supported ad networks include:
	 *    * mOcean
	 *    * Verve
	 *    * Mojiva 	  
	 * @param Context
	 */
	public AdResolver(NorleZoApp app, Context context) {
		mApp = app;
		this.context = context;
		networkList = new ArrayList<AdNetwork>();
		replacedNetworks = new ArrayList<String>();
	}

	public int getAdNetworkCount() {
		return networkList.size();
	}

	public AdNetwork getAdNetwork(int idx) {
		AdNetwork returnNetwork = null;
		// An index at or past the end gives null instead of throwing.
		if (idx < networkList.size()) {
			returnNetwork = networkList.get(idx);
		}

		return returnNetwork;
	}

	public void parse(InputStream is) {
		int eventType;
		boolean done = false;

		XmlPullParserFactory factory;
		XmlPullParser xpp;

		BufferedReader bufReader = null;
		InputStreamReader insReader = null;

		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			insReader = new InputStreamReader(is);
			bufReader = new BufferedReader(insReader, 8192);
			xpp.setInput(bufReader);
			eventType = xpp.getEventType();
			// Stops at end of document or when the AdStrategy parse returns true. A false result
			// keeps the scan going, so a later AdStrategy element is still read.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("AdStrategy")) {
						done = parse(xpp);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				eventType = xpp.next();
			}

		} catch (Exception ex) {
			// Failures are only logged. Networks added before the failure stay in networkList.
			Log.i(TAG, "Exception in parsing the Ad Manifest: " + ex.getMessage());
		} finally {
			try {
				// Either reader may still be null if setup failed, and the empty catch absorbs
				// that. Closing the BufferedReader also closes the wrapped reader and the caller's
				// stream.
				bufReader.close();
			} catch (Exception ex) {
			}

			try {
				insReader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * @param XmlPullParser
	 * @return boolean. returns true if the parsing was successful
	 */
	public boolean parse(XmlPullParser xpp) {
		String baseTag = null;
		boolean done = false;
		int eventType = 0;
		boolean ok = true;

		AdNetwork adNetwork = null;
		try {
			// Expects the parser on a start tag. The loop ends at the first end tag with this same
			// name.
			baseTag = xpp.getName();
			xpp.next();
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				// Reset for every event so that a client from an earlier event is never added
				// again.
				adNetwork = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("Network")) {
						if (MOCEAN_ADS.equals(xpp.getAttributeValue(null, "CodeName")) && !replacedNetworks.contains(MOCEAN_ADS)) {
							// only instantiate a MOceanAdRequest class if
							// 1) mOcean is allowed (by default).
							// otherwise 2) mOcean is not excluded, i.e. not in replaced networks specified by the application
							adNetwork = new MOceanAdRequest(xpp.getAttributeValue(null, "ID"), mApp.getDataSource(), context, mApp.getDeviceInfo());
						} else if (MOJIVA_ADS.equals(xpp.getAttributeValue(null, "CodeName")) && !replacedNetworks.contains(MOJIVA_ADS)) {
							// only instantiate a MojivaAdRequest class if
							// 1) Mojiva is allowed (by default).
							// otherwise 2) Mojiva is not excluded, i.e. not in replaced networks specified by the application

							adNetwork = new MojivaAdRequest(xpp.getAttributeValue(null, "ID"), mApp.getDataSource(), context, mApp.getDeviceInfo());
						} else if (VERVE_ADS.equals(xpp.getAttributeValue(null, "CodeName")) && !replacedNetworks.contains(VERVE_ADS)) {
							// only instantiate a VerveSDKAdRequest class if
							// 1) Verve is allowed (by default).
							// otherwise 2) Verve is not excluded, i.e. not in replaced networks specified by the application

							adNetwork = new VerveSDKAdRequest(xpp.getAttributeValue(null, "ID"), context, mApp.getDeviceInfo());
						} else {
							// Unsupported or replaced Network elements land here. No sub-parser
							// consumes them, so this loop visits their child tags and ignores
							// them.
							Log.i(TAG, "*** unsupported ad strategy: " + xpp.getAttributeValue(null, "CodeName"));
						}

						if (adNetwork != null) {
							// Replacements are recorded before this client parses, and only
							// Network elements read afterwards are checked. A client already in
							// networkList is therefore never removed by a later Replaces.
							if (xpp.getAttributeValue(null, "Replaces") != null) {
								// this ad network may replace some other network(s)
								addReplacedNetworks(xpp.getAttributeValue(null, "Replaces"));
							}
							// The sub-parser's result is ignored, so the client is added even if
							// its settings failed to parse. MOceanAdRequest.parse returns with the
							// parser on the Network end tag, and the next() below moves past it.
							adNetwork.parse(xpp);
							networkList.add(adNetwork);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String tagName = xpp.getName();
					if (tagName.equals(baseTag)) {
						done = true;
					}
					break;
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			// An exception ends the loop. Clients added before it remain in the list, and false is
			// returned.
			e.printStackTrace();
			Log.e(TAG, e.toString());
			ok = false;
		}

		return ok;
	}

	/**
	 * This function reads a comma-separated list of network names, parses it to get the names, then stores them in a local array. This array is used in the function that reads the
	 * XML structure to decide whether the network should replace a network that's in the XML structure. It's set up this way to preserve the structure of the xml structure while
	 * providing the ability to censor some networks with an application.
	 * 
	 * @param list
	 *            comma separated list of networks
	 */
	private void addReplacedNetworks(String list) {
		int ctr = 0;
		// Names are stored as split, without trimming, and are matched exactly against CodeName.
		// For example, "Verve,Mojiva" excludes both networks.
		String names[] = list.split(",");

		for (ctr = 0; ctr < names.length; ctr++) {
			replacedNetworks.add(names[ctr]);
		}
	}
}
