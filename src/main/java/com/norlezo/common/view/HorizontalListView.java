/*
 * An AdapterView that places its adapter's items side by side in one row. When mDataChanged is
 * set, by a new adapter or a data change, the next layout builds one child for every item. Every
 * layout pass measures all children, limits mScrollX to the scrollable range and places the
 * children edge to edge, shifted left by mScrollX. Scrolling only stores a new offset and asks for
 * a layout. Touch events reach the children first and then the gesture detector, which turns drags
 * into scrolling and taps into item clicks.
 */
package com.norlezo.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's items out side by side and scrolls sideways by dragging. A tap
 * on an item is reported to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Starts true so the first layout builds the children.
	 */
	private boolean mDataChanged = true;
	// pixel offset of the left edge of the first item from the left edge of the view
	private int mScrollX;
	private GestureDetector mGestureDetector;

	/**
	 * Any change throws away all children and builds them again on the next layout.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the detector go on to report scrolls and taps for
				// the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// keep an enclosing pager or scroll view from taking over the drag
				if (getParent() != null) {
					// Stops an enclosing pager or scroll view from taking over the drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the current x, so dragging the finger left
				// gives a positive value, raises mScrollX and moves the content left; onLayout
				// limits the value.
				scrollToX(mScrollX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(hit);
					// Hit rects and event coordinates both use this view's coordinates. The child
					// index equals the adapter position because every item has one child, in
					// order.
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// A new adapter starts scrolled to the first item.
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Scrolls so that the point x pixels from the start of the first item is at the left edge,
	 * as far as the items reach.
	 */
	public void positionToX(int x) {
		// x may be outside the range; the next layout limits it.
		scrollToX(x);
	}

	private void scrollToX(int x) {
		mScrollX = x;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		if (mDataChanged) {
			mDataChanged = false;
			// The "InLayout" forms change the children without asking for another layout during
			// this one; every item gets a new view, with nothing reused.
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				// Passing true for preventRequestLayout keeps this add from scheduling another
				// layout pass.
				addViewInLayout(child, -1, params, true);
			}
		}

		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// An explicit width is exact; MATCH_PARENT or WRAP_CONTENT is measured without a
			// limit, so such a child takes its natural width.
			int widthSpec = (params.width >= 0)
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec;
			if (params.height >= 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				// MATCH_PARENT takes the height inside the padding exactly; WRAP_CONTENT may use
				// up to that height.
				heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			}
			child.measure(widthSpec, heightSpec);
			totalWidth += child.getMeasuredWidth();
		}

		int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// With 1000 pixels of items and 300 visible, the range is 0 to 700, so 800 becomes 700.
		// When the items are narrower than the view, the upper bound is negative and the offset
		// becomes 0.
		mScrollX = Math.max(0, Math.min(mScrollX, totalWidth - visibleWidth));

		// The first child starts at the left padding, moved left by the scroll offset.
		int childLeft = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child is aligned to the top padding and keeps its measured height.
			child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The children get the event first, and the detector still sees every event, so a drag
		// that starts on a clickable child still scrolls the list.
		boolean handled = super.dispatchTouchEvent(event);
		handled |= mGestureDetector.onTouchEvent(event);
		return handled;
	}
}
