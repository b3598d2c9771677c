/*
 * Lays out a loading header above a ListView and turns a downward drag from the list's top into a
 * refresh. onInterceptTouchEvent watches each gesture and claims it once it passes the touch slop
 * while the list is at its top. onTouchEvent then sets the header's hint text. On release past the
 * pull distance it shows the loading state and starts PullToRefreshComponent.refresh. The
 * component's finish action hides the header again, and detaching from the window cancels any
 * wait. Touches go straight to the list while a refresh runs or when no listener is set.
 */
package com.norlezo.common.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list with a loading header above it. The list is the ListView child with id
 * android.R.id.list given in the layout, or one this view creates when there is none. Pulling
 * the list down from its top, or calling beginPullDownRefresh, shows the loading header and
 * starts the RefreshListener's refresh; the header hides again once the refresh is done.
 */
public class PullToRefreshListView extends LinearLayout {

	// how far, in dp, the list must be pulled down before letting go refreshes it
	private static final int PULL_DISTANCE_DP = 60;

	private static final String PULL_TEXT = "Pull down to refresh...";
	private static final String RELEASE_TEXT = "Release to refresh...";
	private static final String LOADING_TEXT = "Loading...";
	private static final String UPDATED_PREFIX = "Last Updated: ";

	private LinearLayout mHeader;
	private ProgressBar mProgress;
	private TextView mStatusText;
	private TextView mUpdatedText;
	private ListView mListView;

	private PullToRefreshComponent mRefresh;

	private int mTouchSlop;
	private int mPullDistance;
	private float mDownY;
	private boolean mPulling;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Converted to pixels, so on a density of 2.0 the list must be pulled 120 px.
		mPullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);

		// The component runs this once the listener stops being busy, which is how the header
		// hides after a refresh completes.
		mRefresh = new PullToRefreshComponent(new Runnable() {
			public void run() {
				toggleLoadingArea(false);
			}
		});

		// header: progress and status in a row, the last update time below
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(VERTICAL);
		mHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		mHeader.setPadding(padding, padding, padding, padding);

		LinearLayout statusRow = new LinearLayout(context);
		statusRow.setOrientation(HORIZONTAL);
		statusRow.setGravity(Gravity.CENTER_VERTICAL);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		statusRow.addView(mProgress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mStatusText = new TextView(context);
		mStatusText.setPadding(padding, 0, 0, 0);
		statusRow.addView(mStatusText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mHeader.addView(statusRow, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mUpdatedText = new TextView(context);
		mUpdatedText.setVisibility(View.GONE);
		mHeader.addView(mUpdatedText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Hidden until a drag or a refresh shows it. It is added in the constructor, before any
		// inflated children, so it sits above the list.
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflated children exist only from here on, so the list is looked up here rather than in
		// the constructor.
		findOrCreateListView();
	}

	/**
	 * Returns early once a list is known. Otherwise it takes the first child that is a ListView
	 * with id android.R.id.list, or adds a new one with height 0 and weight 1 so it fills the
	 * space below the header.
	 */
	private void findOrCreateListView() {
		if (mListView != null) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ListView && child.getId() == android.R.id.list) {
				mListView = (ListView) child;
				return;
			}
		}
		mListView = new ListView(getContext());
		mListView.setId(android.R.id.list);
		addView(mListView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setOnPullDownRefreshAction(RefreshListener listener) {
		// Called here too, because a view built in code never gets onFinishInflate and would
		// otherwise have no list.
		findOrCreateListView();
		mRefresh.setRefreshListener(listener);
	}

	/**
	 * Shows the loading header and starts the listener's doRefresh(fullRefresh).
	 */
	public void beginPullDownRefresh(boolean fullRefresh) {
		// Without a listener the call does nothing and the header stays as it was.
		if (!mRefresh.hasRefreshListener()) {
			return;
		}
		toggleLoadingArea(true);
		mRefresh.refresh(fullRefresh);
	}

	/**
	 * Shows or hides the loading header.
	 */
	public void toggleLoadingArea(boolean show) {
		// Showing always switches back to the spinner and loading text, replacing the pull hints
		// that onTouchEvent set.
		if (show) {
			mProgress.setVisibility(View.VISIBLE);
			mStatusText.setText(LOADING_TEXT);
			mHeader.setVisibility(View.VISIBLE);
		} else {
			mHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the time of the last update that the header shows.
	 */
	public void setUpdatedTimeText(String text) {
		mUpdatedText.setText(UPDATED_PREFIX + text);
		mUpdatedText.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		mRefresh.cancel();
		super.onDetachedFromWindow();
	}

	// the list shows its first row at the top, so a downward drag pulls rather than scrolls
	private boolean isListAtTop() {
		// An empty or unset list counts as at the top, so a pull still works before any data
		// arrives.
		if (mListView == null || mListView.getChildCount() == 0) {
			return true;
		}
		// The first visible row must be the adapter's first, and its top must not be scrolled
		// above the list's top padding.
		return mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// No new pull starts while refreshing or without a listener; returning false leaves every
		// touch to the list.
		if (mRefresh.isRefreshing() || !mRefresh.hasRefreshListener()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				mPulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move larger than the touch slop counts. Once mPulling is set,
				// returning true takes the rest of the gesture from the list and routes it to
				// onTouchEvent.
				if (event.getY() - mDownY > mTouchSlop && isListAtTop()) {
					mPulling = true;
				}
				break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPulling) {
			return super.onTouchEvent(event);
		}
		// Measured from the ACTION_DOWN position saved during interception. With a 120 px pull
		// distance, a 130 px drag shows the release text and letting go there refreshes; at 100
		// px, letting go just hides the header.
		float distance = event.getY() - mDownY;
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mProgress.setVisibility(View.GONE);
				mStatusText.setText(distance >= mPullDistance ? RELEASE_TEXT : PULL_TEXT);
				mHeader.setVisibility(View.VISIBLE);
				return true;
			case MotionEvent.ACTION_UP:
				mPulling = false;
				if (distance >= mPullDistance) {
					toggleLoadingArea(true);
					mRefresh.refresh();
				} else {
					toggleLoadingArea(false);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				toggleLoadingArea(false);
				return true;
		}
		// Other actions of a claimed gesture are consumed as well.
		return true;
	}
}
