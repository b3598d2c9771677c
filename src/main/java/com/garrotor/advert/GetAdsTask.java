/*
 * Fetches one ad in the background and reports the outcome to an AdListener. doInBackground calls
 * doRequest, which builds the HTTP request from the AdRequest, runs it on the client given to
 * setHttpClient and parses a successful body. Failures are stored in the error field rather than
 * thrown. onPostExecute reads error and the canceled flag to choose between staying silent,
 * calling onAdError and calling onAdLoaded. onCancelled and doRequest share the object lock, so a
 * cancel can abort the request in flight.
 */
package com.garrotor.advert;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParserException;

class GetAdsTask extends AsyncTask<AdRequest, Void, AdResponse> {

    private volatile boolean canceled = false;

    private HttpUriRequest pendigRequest = null;

    private HttpClient httpClient;

    private AdError error;

    private AdResponse adResponse;

    private final String baseUrl;

    private final AdListener listener;

    private final String requestId;

	public GetAdsTask(String baseUrl, String requestId, AdListener listener) {
		this.baseUrl = baseUrl;
		this.requestId = requestId;
		this.listener = listener;
	}

	public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Must be called before execute; otherwise execute in doRequest throws NullPointerException,
     * which is recorded as BAD_RESPONSE.
     */
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            canceled = true;
            if (pendigRequest != null) {
                Logger.logDebug("Canceling " + pendigRequest.getURI());
                pendigRequest.abort();
                pendigRequest = null;
            }
        }
        super.onCancelled();
    }

    @Override
    protected AdResponse doInBackground(AdRequest... params) {
        AdRequest request = params[0];
        AdResponse response = null;
        try {
            response = doRequest(request);
        } catch (IOException ex) {
            // Any IOException that doRequest lets through counts as a network error.
            error = new AdError(AdError.Error.NETWORK_ERROR, ex);
            Logger.logDebug("Failed to retrieve ads", ex);
        } catch (XmlPullParserException e) {
            Logger.logDebug("Could not parse the XML", e);
            error = new AdError(AdError.Error.BAD_RESPONSE, e);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = new AdError(AdError.Error.BAD_RESPONSE, ex);
        }
        return response;
    }

    AdResponse doRequest(AdRequest request) throws IOException, XmlPullParserException {
        AdResponse response = null;
        HttpResponse httpResponse;
        HttpUriRequest httpRequest;
        // The request is created and recorded under the same lock onCancelled takes. A cancel
        // therefore either finds it and aborts it, or happens before it is recorded.
        synchronized (this) {
            httpRequest = request.createRequest(baseUrl, requestId);
            pendigRequest = httpRequest;
        }
        try {
            Logger.logDebug("Requesting: " + httpRequest.getURI());
            httpResponse = httpClient.execute(httpRequest);
        } catch (InterruptedIOException e) {
            Logger.logDebug("Ad request was canceled");
            error = new AdError(AdError.Error.CANCELED, e);
            return response;
        }

        HttpEntity entity = httpResponse.getEntity();
        try {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Header contentTypeHeader = httpResponse.getEntity().getContentType();
            if (statusCode >= 200 && statusCode < 300) {
                adResponse = new AdResponse();
                // The body is parsed unless the content type is exactly text/plain; in that case
                // the response is passed on unparsed.
                if (contentTypeHeader == null || !"text/plain".equals(contentTypeHeader.getValue())) {
                    adResponse.parse(httpResponse);
                }
                Logger.logDebug("Got response " + statusCode + ", ad empty: " + adResponse.isEmpty());
                response = adResponse;
            } else {
                Logger.logDebug("Ad request failed with status " + statusCode);
                error = new AdError(AdError.Error.INVALID_REQUEST, null);
            }
        } finally {
            // Consuming the entity in finally releases the connection even when parsing throws.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    Logger.logDebug("Failed to consume content", e);
                }
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(AdResponse result) {
        super.onPostExecute(result);
        // The canceled flag is checked first, so the listener hears nothing about a canceled
        // request even if an error was recorded.
        if (canceled) {
            Logger.logDebug("Ad request canceled: " + error, error.getCause());
        } else if (error != null) {
            Logger.logDebug("Ad request failed: " + error, error.getCause());
            listener.onAdError(error);
        } else {
            listener.onAdLoaded(adResponse);
        }
    }
}
