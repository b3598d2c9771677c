/*
 * Classifies media by MIME type prefix through hasPrefix, and image URLs by the file extension at
 * the end of their path.
 */
package com.norlezo.common.utility;

import java.util.Locale;

/**
 * Classifies media by MIME type (for example an MRSS type attribute) or by URL. A null type
 * matches nothing.
 */
public class MimeTypeUtility {

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif" };

	public static boolean isAudio(String mimeType) {
		return hasPrefix(mimeType, "audio/");
	}

	public static boolean isImage(String mimeType) {
		return hasPrefix(mimeType, "image/");
	}

	public static boolean isVideo(String mimeType) {
		return hasPrefix(mimeType, "video/");
	}

	/**
	 * True when the URL's path ends in an image file extension; any query string or fragment is
	 * ignored.
	 */
	public static boolean isImageUrl(String url) {
		if (url == null) {
			return false;
		}
		// Lowercased so ".JPG" matches ".jpg"; trimming removes whitespace around the feed text.
		String path = url.trim().toLowerCase(Locale.US);
		int end = path.length();
		int query = path.indexOf('?');
		if (query != -1) {
			end = query;
		}
		int fragment = path.indexOf('#');
		if (fragment != -1 && fragment < end) {
			end = fragment;
		}
		path = path.substring(0, end);
		for (String extension : IMAGE_EXTENSIONS) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasPrefix(String mimeType, String prefix) {
		// Type text is trimmed and lowercased first, so " Image/PNG" counts as an image.
		return mimeType != null && mimeType.trim().toLowerCase(Locale.US).startsWith(prefix);
	}
}
