/*
 * An immutable result of one ad request, built by DataSource.requestAd; a request that threw gives
 * code 0, a null body and length 0.
 */
package com.norlezo.common.feed.manifest.ads;

/**
 * The answer to an ad request: the HTTP status (0 when no answer was had), the body, and the
 * number of body bytes read.
 */
public class AdResponse {

	private int responseCode;
	private String response;
	private long contentLength;

	public AdResponse(int responseCode, String response, long contentLength) {
		this.responseCode = responseCode;
		this.response = response;
		this.contentLength = contentLength;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	public long getContentLength() {
		return contentLength;
	}
}
