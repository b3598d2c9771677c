/*
 * Runs one refresh at a time on the main thread. refresh() sets the refreshing flag, calls the
 * listener's doRefresh and then checks isBusy every 250 ms through a Handler on the main looper.
 * When the listener is no longer busy, three things happen in order: the flag clears, the
 * constructor's finish Runnable runs, and refreshFinished is called. cancel() drops any pending
 * check without running either finish step. A listener must be set before either refresh method is
 * called.
 */
package com.norlezo.common.view.pullrefresh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one refresh cycle for a PullToRefreshListView: asks the listener to refresh, checks
 * isBusy on the UI thread until it turns false, then runs the view's finish action and calls
 * the listener's refreshFinished.
 */
public class PullToRefreshComponent {

	/**
	 * A refresh that is already done still waits one interval, so the finish actions run at least
	 * 250 ms after refresh starts.
	 */
	private static final long BUSY_CHECK_MILLIS = 250;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mOnFinished;
	private RefreshListener mListener;
	private boolean mRefreshing;

	private final Runnable mBusyCheck = new Runnable() {
		public void run() {
			if (mListener.isBusy()) {
				mHandler.postDelayed(this, BUSY_CHECK_MILLIS);
			} else {
				mRefreshing = false;
				mOnFinished.run();
				mListener.refreshFinished();
			}
		}
	};

	/**
	 * @param onFinished run on the UI thread when a refresh is no longer busy
	 */
	public PullToRefreshComponent(Runnable onFinished) {
		mOnFinished = onFinished;
	}

	public void setRefreshListener(RefreshListener listener) {
		mListener = listener;
	}

	public boolean hasRefreshListener() {
		return mListener != null;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** The refresh a pull gesture starts: the listener's doRefresh(). */
	public void refresh() {
		mRefreshing = true;
		mListener.doRefresh();
		watch();
	}

	public void refresh(boolean fullRefresh) {
		mRefreshing = true;
		mListener.doRefresh(fullRefresh);
		watch();
	}

	/** Stops waiting for the current refresh; its finish actions are not run. */
	public void cancel() {
		mHandler.removeCallbacks(mBusyCheck);
		mRefreshing = false;
	}

	private void watch() {
		// Removing first keeps a single pending check, so a second refresh during a running one
		// restarts the wait instead of polling twice.
		mHandler.removeCallbacks(mBusyCheck);
		mHandler.postDelayed(mBusyCheck, BUSY_CHECK_MILLIS);
	}
}
