/*
 * Base for ad clients that fetch an ad over HTTP and display its HTML. Subclasses set a host and a
 * parameter map. retrieveAd joins them into adURL, asks the DataSource for an AdResponse, and
 * judges success by the rule that failType selects. The body is kept in responseContent, and
 * getAdContent can wrap it in a bare HTML page. renderAdContent loads it into a WebView whose link
 * handling sends mail, phone, click-to-call and market links to other apps. Device id and user
 * agent are captured at construction for subclasses to send.
 */
package com.norlezo.common.feed.manifest.ads.impl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlezo.common.feed.manifest.ads.AdResponse;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.network.DataSource;
import com.norlezo.common.utility.HttpUtility;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HttpAdRequest {

    private static String TAG = "HTTPADREQUEST";

    private String adHost;

    /**
     * Starts as an empty map. setParameters and retrieveAd(host, params) replace the reference, so
     * later addParameter calls write into the map the caller passed in.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    private String queryString;
    private String adURL;
    private DataSource dataSource;

    private String responseContent;
    private boolean isSuccessful;
    private String udidStr;
    private String httpUserAgentStr;

    private Context context;

    /**
     * Defaults to the content-length rule. setFailType switches the rule, and any value other than
     * the two constants makes every response a failure.
     */
    private int failType = CONTENT_LENGTH_FAIL_TYPE;

    public static final String HTTP_AD_REQUEST_TYPE_ID = "Http Ad Request";

    public static final int HTTP_500_FAIL_TYPE = 0;
    public static final int CONTENT_LENGTH_FAIL_TYPE = 1;

    public HttpAdRequest(DataSource dataSource, Context context, DeviceInfo deviceInfo) {
        this.dataSource = dataSource;
        this.context = context;
        udidStr = deviceInfo.getUdid();
        httpUserAgentStr = deviceInfo.getHttpUserAgent();
    }

    public String getAdURL() {
        return adURL;
    }

    // Does not need to do anything here; ad partners that need user input can override this
    public void initFromUI(Context context) {
    }

    public String getNetworkType() {
        return HTTP_AD_REQUEST_TYPE_ID;
    }

    public Context getContext() {
        return context;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public String getAdHost() {
        return adHost;
    }

    public void setAdHost(String adHost) {
        this.adHost = adHost;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> params) {
        parameters = params;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** build a query string using the parameters names/values specified. */
    private String buildQueryString() {
        // buildAdURL appends this string directly after adHost with no separator of its own.
        queryString = HttpUtility.buildQueryString(parameters);
        return queryString;
    }

    /** build the full ad URL by combining the ad Host value with the query string */
    public void buildAdURL() {
        // Rebuilt on every retrieveAd so that it reflects the current host and parameters. adURL
        // stays null until the first call.
        adURL = adHost + buildQueryString();
    }

    /**
     * Retrieves an ad Given the Ad Host value (http://ads.example) and the parameters specified
     * 
     * @param adHost
     *            for example: "http://ads.example" (typically configured through the initial Ad Manifest file)
     * @param parameters
     *            hashMap containing all parameters as name/value pairs
     * @return boolean. returns true if the retrieval was successful
     */
    public boolean retrieveAd(String adHost, Map<String, String> parameters) {
        // Both values replace the instance's own, so later calls to retrieveAd() reuse them.
        this.adHost = adHost;
        this.parameters = parameters;

        return retrieveAd();
    }

    /**
     * Retrieves an ad using the current Ad Host value and parameters
     * 
     * @return boolean. returns true if the retrieval was successful
     */
    public boolean retrieveAd() {
        // first build the ad URL from the host + parameters provided
        buildAdURL();
        // then retrieve the ad
        AdResponse adResp = dataSource.requestAd(adURL);
        // Overwrites responseContent and isSuccessful from this response, so the getters reflect
        // only the latest request.
        processResponse(adResp);

        return isSuccessful;
    }

    private void processResponse(AdResponse adResp) {
        // adResp is dereferenced directly and must not be null.
        responseContent = adResp.getResponse();

        switch (failType) {
        // Fails on status 0 or any status of 400 or above, or on an empty body. For example, a 404
        // with content fails, while a 302 with content succeeds.
        case HTTP_500_FAIL_TYPE:
            // Determine successful ad retrieval based upon the Http return status code of the server:
            // no answer or an error status (4xx, 5xx) is no ad
            isSuccessful = ((adResp.getResponseCode() == 0) || (adResp.getResponseCode() >= 400) || !StringUtils.isNotEmpty(responseContent)) ? false : true;
            break;
        // Only status 503 is examined here. A 404 with a positive content length and a non-empty
        // body free of the error phrases still succeeds. A content length of zero or less always
        // fails.
        case CONTENT_LENGTH_FAIL_TYPE:
            // determine successful ad retrieval based upon receiving any data returned, no Http Status Codes involved
            isSuccessful = ((adResp.getContentLength() <= 0) || (adResp.getResponseCode() == 503) || !StringUtils.isNotEmpty(responseContent)) ? false : true;
            // an error message in the body also counts as a failure
            if (isSuccessful == true) {
                // contains is case-sensitive, so a lower-case "error:" does not trigger this
                // check.
                if ((responseContent.contains("Error:")) || (responseContent.contains("invalid params"))) {
                    isSuccessful = false;
                }
            }
            break;
        default:
            isSuccessful = false;
            break;
        }
    }

    public String getUdidStr() {
        return udidStr;
    }

    public String getHttpUserAgentStr() {
        return httpUserAgentStr;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    private void setIsSuccessful(boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
    }

    public void setFailType(int failType) {
        this.failType = failType;
    }

    public String getAdContent(boolean wrapContent) {

        // Before any retrieval responseContent is null. The raw path then returns null, and the
        // wrapped page contains the text "null".
        String content = wrapContent ? wrapAdContent() : responseContent;
        return content;
    }

    public View renderAdContent(Context context, Object responseContent) {
        WebView v = null;
        // Null content gives a null View instead of an empty WebView. Non-null content must be a
        // String, or the cast below throws ClassCastException.
        if (responseContent != null) {
            v = new WebView(context);
            v.getSettings().setJavaScriptEnabled(true);
            v.getSettings().setPluginsEnabled(true);
            v.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            v.setWebViewClient(new WebViewClient() {
                // Returning true for every URL stops the WebView from navigating itself. Each link
                // is handed to another app or dropped.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Capture the email click and fire off an intent to launch an email client

                    if (url.startsWith("mailto:")) {
                        // Everything after the scheme, including any query part such as ?subject=,
                        // becomes the address.
                        String s = url.replaceFirst("mailto:", "").trim();

                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("plain/text").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { s });

                        try {
                            context.startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            // no app on the device can send the email
                        }
                    } else if (url.startsWith("tel:")) {
                        // Capture the telephone number click an fire off an intent to launch phone app
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // no phone app on the device
                        }
                    } else if (url.contains("/click2call_lp")) {
                        // Capure the click2call Url and extracts telephone number and fires off an intent to launch the phone app

                        // the parameters are those after the "?"; a parameter without "=" has an empty value
                        String[] params = url.substring(url.indexOf('?') + 1).split("&");
                        // With no '?' present, indexOf gives -1 and the whole URL is split. A
                        // repeated name keeps its last value, and values are not URL-decoded.
                        Map<String, String> map = new HashMap<String, String>();
                        for (String param : params) {
                            int eq = param.indexOf('=');
                            String name = (eq != -1) ? param.substring(0, eq) : param;
                            String value = (eq != -1) ? param.substring(eq + 1) : "";
                            map.put(name, value);
                        }
                        // With no n parameter, number is null and the URI becomes "tel:null".
                        String number = map.get("n");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // no phone app on the device
                        }
                    } else {
                        // market: is matched case-insensitively and started from the WebView's
                        // context. If that throws, the generic handler below tries the same URL
                        // with the stored context.
                        if (url.toLowerCase().startsWith("market:")) {
                            try {
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // Any failure, such as no app for the scheme, is swallowed and the
                            // click does nothing.
                            context.startActivity(i);
                        } catch (Exception ex) {
                            // uri could not be loaded, probably because there any no apps that can load it
                        }
                    }

                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    // Moves focus into the ad once the page has loaded.
                    view.requestFocus(View.FOCUS_DOWN);
                }
            });

            String html = (String) responseContent;
            // With a null base URL, relative links in the ad have no host to resolve against.
            v.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }

        return v;
    }

    private String wrapAdContent() {
        StringBuilder sb = new StringBuilder();

        // The universal rule sets margin and padding to zero on every element, so the ad fills the
        // view from edge to edge.
        sb.append("<html><head><style>* {margin:0;padding:0;}</style></head><body>");
        sb.append(responseContent);
        sb.append("</body></html>");
        return sb.toString();
    }
}
