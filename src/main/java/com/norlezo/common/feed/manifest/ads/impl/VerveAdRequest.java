/*
 * Fetches and renders a banner ad over HTTP on top of HttpAdRequest. parse reads Key elements from
 * a manifest section into the partner keyword, module and category fields. retrieveAd turns those
 * fields into query parameters and hands the fetch to the superclass. renderAdContent takes the
 * fetched text and fills the shared ad field, either by slicing out the raw response or by
 * pull-parsing its sections through parseChildTags, then loads it into a new AdView. So parse runs
 * before retrieveAd, and renderAdContent runs once content has been fetched.
 */
package com.norlezo.common.feed.manifest.ads.impl;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.model.Location;
import com.norlezo.common.network.DataSource;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VerveAdRequest extends HttpAdRequest implements AdNetwork {

	public static final String TAG = "VERVEADS";

	public static final String VERVE_HOST = "http://adcel.vrvm.com/banner";

	public static final String VERVE_TYPE_ID = "Verve";

	/**
	 * Values of the Name attribute on Key elements that parse recognises; a Key with any other
	 * Name is skipped.
	 */
	public static final String VERVE_PARTNER_KEYWORD_IDENTIFIER = "AndroidPartnerKeyword";
	public static final String VERVE_PARTNER_MODULE_IDENTIFIER = "AndroidPartnerModule";
	public static final String VERVE_CATEGORY_IDENTIFIER = "AndroidCategory";

	private String networkId;
	private String networkName;

	/**
	 * Set only by parse and null until a matching Key has been read.
	 */
	private String partnerKeyword;
	private String partnerModule;
	private String category;
	
	/**
	 * Replaced by each renderAdContent call that has content, and filled in by parseChildTags
	 * during that call.
	 */
	private Ad ad;

	/**
	 * The adId becomes the network id, and the superclass gets null as its middle argument. The
	 * fixed host and HTTP_500_FAIL_TYPE configure the request before any fetch.
	 */
	public VerveAdRequest(String adId, DataSource dataSource, DeviceInfo deviceInfo) {
		super(dataSource, null, deviceInfo);
		this.networkId = adId;
		this.networkName = VERVE_TYPE_ID;
		setAdHost(VERVE_HOST);
		setFailType(HTTP_500_FAIL_TYPE);
	}

	/**
	 * Builds the query map from fields set by parse. b and p are always put, with b holding null
	 * if no keyword was parsed, while pm and c are added only when non-null. The map goes to the
	 * superclass through the Map overload of setParameters.
	 */
	private void setParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("b", partnerKeyword);
        params.put("p", "anap");
        if (partnerModule != null) {
            params.put("pm", partnerModule);
        }
         
        if (category != null) {
        	params.put("c", category);
        }
        
        setParameters(params);
	}

	@Override
	public String getNetworkId() {
		return networkId;
	}

	@Override
	public String getNetworkName() {
		return networkName;
	}

	@Override
	public String getNetworkType() {
		return VERVE_TYPE_ID;
	}

	@Override
	public boolean retrieveAd(String category, Location loc, boolean categoryOverride) {
		// The arguments are not used; the query comes only from values captured earlier by parse.
		setParameters();
		return super.retrieveAd();
	}

	@Override
	public Object getAdContent() {
		return super.getAdContent(false);
	}

	@Override
	public boolean parse(XmlPullParser xpp) {
		boolean retVal = true;

		try {
			boolean doneParsing = false;
			String myTag = xpp.getName();

			// Steps past the section's own start tag so the walk begins with its children.
			xpp.next();

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !doneParsing) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					
					if (name.equals("Key")) {
						String keyType = xpp.getAttributeValue(null, "Name");
                        
						if (VERVE_PARTNER_KEYWORD_IDENTIFIER.equals(keyType)) {
							// nextText consumes the element text and leaves the parser on the Key
							// end tag, which the loop then steps over.
							partnerKeyword = xpp.nextText();
						}
						else {
							if (VERVE_CATEGORY_IDENTIFIER.equals(keyType)) {
								category = xpp.nextText();
							}
							else {
							    if (VERVE_PARTNER_MODULE_IDENTIFIER.equals(keyType)) {
							        partnerModule = xpp.nextText();
							    }
							}
						}						
					}
					
					break;
				case XmlPullParser.END_TAG:
					String endName = xpp.getName();
					if (endName.equals(myTag)) {
						doneParsing = true;
					}
				}

				// On the section's end tag the parser is left there, so the caller continues from
				// that point.
				if (!doneParsing)
					eventType = xpp.next();
			}
		} catch (Exception e) {
			retVal = false;
			Log.e("VERVEADS", e.toString());
		}

		return retVal;
	}

	/**
	 * Removes one trailing CDATA terminator left by slicing, so 'abc]]>' becomes 'abc'; any other
	 * text is returned unchanged.
	 */
	private String stripTrailing(String value) {
		String retVal = value;
		
		if (value.endsWith("]]>")) {
			retVal = value.substring(0, value.length()-3);
		}
		
		return retVal;
	}
	
	@Override
	public View renderAdContent(Context context, Object content) {
		
		AdView adView = null;
		
		String adContent = (String) content;
		
		// With null content both parsing paths are skipped and the ad field keeps whatever it held
		// before.
		if (adContent != null) {
			ad = new Ad();
			boolean useShortCut = false;

			// determine if we should use the rawResponse or not
			if (adContent.indexOf("<useRawResponse>true</useRawResponse>") != -1) {
				if (adContent.indexOf("</response>") != -1) {
					try {
						ad.setUseRawResponse(true);
						// The offset 10 is the length of '<response>', so the slice starts just
						// after that tag. If the slice range is invalid, substring throws into the
						// catch below, useShortCut stays false, and full parsing runs instead.
						ad.setRawResponse(stripTrailing(adContent.substring(adContent.indexOf("<response>")+10, adContent.indexOf("</response>"))));
						useShortCut = true;
					}
					catch (Exception e) {
						Log.e("VERVEADS", "Problem trying to quick load the Raw Verve content: " + e.getMessage());
					}
				}
			}
			
			// Full path: pull-parse the whole response and let parseChildTags fill ad from each
			// recognised section.
			if (!useShortCut) {
				InputStream is = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				
	            try {
	            	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            	factory.setNamespaceAware(true);
	            	XmlPullParser xpp = factory.newPullParser();
	
	            	is = new ByteArrayInputStream(adContent.getBytes());
	
	            	isr = new InputStreamReader(is);
	
	            	br = new BufferedReader(isr, 8 * 1024);
	            	xpp.setInput(br);
	
		            boolean doneParsing = false;
		
		            int eventType = xpp.getEventType();
		
		            while (eventType != XmlPullParser.END_DOCUMENT && !doneParsing) {
		                switch (eventType) {
		                   case XmlPullParser.START_TAG:
		                        String name = xpp.getName();
		
		                        // copy is accepted here, but parseChildTags matches none of its
		                        // children, so that section is only walked over.
		                        if (name.equals("media") || name.equals("copy") || name.equals("clickthrough") || name.equals("rawResponse")) {
		                        	parseChildTags(xpp);
		                        }
		
		                        break;
		                }
		
		                // After parseChildTags the parser sits on the section's end tag, so this
		                // step moves on to what follows it.
		                eventType = xpp.next();
		            }
	            }
	            catch (Exception ee) {
	    			Log.i("VERVEADS", "Exception in parsing the Verve response XML: " + ee.getMessage());
	    		}
	            finally {
	            	// Each close has its own guard, so one failing close does not skip the others.
	            	try {
	            		is.close();
	            	}
	            	catch (Exception eee) { }
	            	try {
	            		br.close();
	            	}
	            	catch (Exception eee) { }
	            	try {
	            		isr.close();
	            	}
	            	catch (Exception eee) { }
	            }
			}
		}
		
		try {
			// the view is created even when no ad content was parsed
			adView = new AdView(context, getAdURL());
			// Both callbacks are empty, so load results are not passed back to this class.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded(AdResponse response) {
				}

				@Override
				public void onAdError(AdError error) {
				}
			});
			adView.loadAd(ad);
		}
		catch (Exception e) {
			Log.i("VERVEADS", "Exception in parsing the Verve response XML: " + e.getMessage());
		}
		
		// Null only when creating or loading the view threw.
		return adView;
	}
	
	// returns true once the closing tag of the current element has been reached
	private boolean parseChildTags(XmlPullParser xpp) {
		// Only children that match their parent are used: image_url and image_alt under media, url
		// under clickthrough, and useRawResponse and response under rawResponse.
		boolean doneParsing = false;

		try {
			String myTag = xpp.getName();

			xpp.next();

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !doneParsing) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();

					if (name.equals("image_url") && myTag.equals("media")) {
						String value = xpp.nextText();
						// Blank or whitespace-only URLs are skipped. A non-blank malformed URL
						// throws and ends the walk of this section.
						if (!StringUtils.trimToEmpty(value).equals(""))
							ad.setBannerImageUrl(new URL(value));
					} else if (name.equals("image_alt") && myTag.equals("media")) {
						ad.setAlternateText(xpp.nextText());
					} else if (name.equals("url") && myTag.equals("clickthrough")) {
						String value = xpp.nextText();
						if (!StringUtils.trimToEmpty(value).equals(""))
							ad.setClickthroughUrl(new URL(value));
					} else if (name.equals("useRawResponse") && myTag.equals("rawResponse")) {
						// parseBoolean returns true only for 'true' in any letter case; any other
						// text, including empty text, gives false.
						ad.setUseRawResponse(Boolean.parseBoolean(xpp.nextText()));
					} else if (name.equals("response") && myTag.equals("rawResponse")) {
						ad.setRawResponse(xpp.nextText());
					}

					break;
				case XmlPullParser.END_TAG:
					String endName = xpp.getName();
					if (endName.equals(myTag)) {
						doneParsing = true;
					}
				}

				if (!doneParsing)
					eventType = xpp.next();
			}
		} catch (Exception e) {
			// Any exception makes the result false; renderAdContent does not read this result.
			doneParsing = false;
			Log.e("VERVEADS", e.toString());
		}

		return doneParsing;
	}

}
