/*
 * An immutable id-and-text pair; both fields are final and set only in the constructor.
 */
package com.norlezo.common.feed.wxc;

/**
 * The body of a weather alert, from a text element of the alerts feed; alerts refer to it by id.
 */
public class WxAlertText {

	private final String mId;
	private final String mText;

	public WxAlertText(String id, String text) {
		mId = id;
		mText = text;
	}

	public String getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}
}
