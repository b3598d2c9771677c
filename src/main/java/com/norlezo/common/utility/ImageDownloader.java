/*
 * download runs on the UI thread and first checks a shared LRU cache. On a miss it records the
 * view's wanted URL in mPending, clears the view and starts a DownloadTask. The task fetches and
 * decodes the image on a background thread. Its onPostExecute then runs on the UI thread, caches
 * the bitmap and sets it only if the view's pending URL is still this one. mPending belongs to one
 * instance and holds its views weakly, so views that are no longer used are not kept alive.
 */
package com.norlezo.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews off the UI thread. List rows reuse their views, so a
 * download only lands on a view that still waits for that URL. Loaded images are kept in a
 * small memory cache shared by all instances.
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	/**
	 * The budget is four MiB counted in bytes through sizeOf, not in entries; the least recently
	 * used images are evicted first.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// For example, a 100×100 ARGB_8888 bitmap has 400-byte rows, so it counts 40,000
			// bytes.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	// the URL each view is waiting for
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

	public ImageDownloader() {
	}

	/**
	 * Shows the image at url in imageView: at once when cached, otherwise once it has been
	 * downloaded. Call on the UI thread.
	 */
	public void download(String url, ImageView imageView) {
		Bitmap cached = sCache.get(url);
		if (cached != null) {
			// Dropping the pending entry stops a still-running download for an earlier URL from
			// replacing the cached image.
			mPending.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		mPending.put(imageView, url);
		// Clears the image so a reused row does not show its previous image while the new one
		// loads.
		imageView.setImageDrawable(null);
		// Each cache miss starts its own download, even when the same URL is already being
		// fetched.
		new DownloadTask(url, imageView).execute();
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final ImageView mImageView;

		DownloadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				InputStream is = connection.getInputStream();
				try {
					// decodeStream returns null for data it cannot decode, and that takes the same
					// path as a failed download.
					return BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not load " + mUrl + ": " + e);
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// Cached even when the view has moved on, so the next request for this URL is
				// served from memory.
				sCache.put(mUrl, bitmap);
			}
			// a view reused for another URL meanwhile keeps that one
			if (mUrl.equals(mPending.get(mImageView))) {
				mPending.remove(mImageView);
				// After a failed download the view stays cleared, but its pending entry is still
				// removed.
				if (bitmap != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
