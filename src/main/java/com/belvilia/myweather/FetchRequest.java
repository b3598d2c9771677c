/*
 * Holds one fetch's settings, set only by the constructor; only the URL and the response type can
 * be read back, through the two getters.
 */
package com.belvilia.myweather;

/**
 * A pending fetch: the URL, the kind of response expected (2 for an image), a priority and the
 * index of the frame it is for.
 */
public class FetchRequest {

	private String url;
	private int responseType;
	private int priority;
	private int index;

	public FetchRequest(String url, int responseType, int priority, int index) {
		this.url = url;
		this.responseType = responseType;
		this.priority = priority;
		this.index = index;
	}

	public String getUrl() {
		return url;
	}

	public int getResponseType() {
		return responseType;
	}
}
