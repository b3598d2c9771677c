// Stand-in for the ad SDK's AdView (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A banner view for the ads of one ad URL. requestAd fetches an ad from that URL with GetAdsTask
 * and shows it; loadAd shows an ad that was fetched elsewhere. The ad is shown as its text on one
 * line, which is also the view's content description.
 */
public class AdView extends View {

	private static int requestCount = 0;

	private final String adUrl;

	private AdListener adListener;

	private String adText;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context, String adUrl) {
		super(context);
		this.adUrl = adUrl;
		paint.setColor(Color.BLACK);
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The outcome reaches the AdListener on the UI thread; a loaded ad is shown first.
	 */
	public void requestAd(AdRequest request) {
		String requestId;
		synchronized (AdView.class) {
			requestId = String.valueOf(++requestCount);
		}
		final AdListener listener = adListener;
		GetAdsTask task = new GetAdsTask(adUrl, requestId, new AdListener() {
			@Override
			public void onAdLoaded(AdResponse response) {
				if (!response.isEmpty()) {
					loadAd(response.ad);
				}
				if (listener != null) {
					listener.onAdLoaded(response);
				}
			}

			@Override
			public void onAdError(AdError error) {
				if (listener != null) {
					listener.onAdError(error);
				}
			}
		});
		task.setHttpClient(new DefaultHttpClient());
		task.execute(request);
	}

	/**
	 * A raw response is shown as it is; otherwise the banner's alternate text, or its image
	 * address when it has no text. A null ad shows nothing.
	 */
	public void loadAd(Ad ad) {
		String text = null;
		if (ad != null) {
			if (ad.useRawResponse) {
				text = ad.rawResponse;
			} else if (ad.alternateText != null) {
				text = ad.alternateText;
			} else if (ad.bannerImageUrl != null) {
				text = ad.bannerImageUrl.toString();
			}
		}
		show(text);
	}

	private void show(String text) {
		adText = text;
		setContentDescription(text);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adText != null) {
			float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(adText.trim().replaceAll("\\s+", " "), 0, y, paint);
		}
	}
}
