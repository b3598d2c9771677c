/*
 * Creates a media store row for a photo or video capture, titled with the current time, and
 * returns its content Uri so the capture can write into it.
 */
package com.norlezo.common.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media store helpers for captured photos and videos.
 */
public class MediaUtility {

	// media types the capture callers pass
	private static final int MEDIA_TYPE_IMAGE = 1001;
	private static final int MEDIA_TYPE_VIDEO = 1002;

	/**
	 * Creates a new, empty media store entry for a capture and returns its content Uri, to be
	 * passed as the capture's output. mediaType is 1001 for an image and 1002 for a video. Returns
	 * null for any other type or when the media store refuses the entry.
	 */
	public static Uri getNewMediaFilePath(int mediaType, ContentResolver contentResolver) {
		// The title carries a millisecond timestamp; two captures in the same millisecond get the
		// same title but still separate rows.
		String title = "capture_" + System.currentTimeMillis();
		ContentValues values = new ContentValues();
		if (mediaType == MEDIA_TYPE_IMAGE) {
			values.put(MediaStore.Images.Media.TITLE, title);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// insert returns the Uri of the new row, which is the value handed to the caller.
			return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else if (mediaType == MEDIA_TYPE_VIDEO) {
			values.put(MediaStore.Video.Media.TITLE, title);
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		return null;
	}
}
