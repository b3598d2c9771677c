/*
 * Lays out a list of IconViews as a scrolling grid and keeps at most one of them selected. Setting
 * the icons or the column count rebuilds the children as a vertical LinearLayout of horizontal
 * rows, each holding up to mNumColumns equally weighted icons. Clicking an icon, or selecting one
 * by index, updates every icon's selected state and then tells the listener, unless the caller
 * turns that off.
 */
package com.norlezo.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class IconGrid extends ScrollView {

	public static interface OnIconSelectedListener {
		public void onIconSelected(IconView iconView);
	}
	/**
	 * Defaults to 1. A value of 0 produces no rows at all.
	 */
	private int mNumColumns = 1;
	private ArrayList<IconView> mIconViews;
	private OnIconSelectedListener mOnIconSelectedListener;
	
	public IconGrid(Context context) {
		super(context);
	}

	public int getNumColumns() {
		return mNumColumns;
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		resetView();
	}

	/**
	 * The list must not be null. It is stored and laid out, and then each icon's click is wired to
	 * selectIconView.
	 */
	public void setIconViews(ArrayList<IconView> iconViews) {
		mIconViews = iconViews;
		resetView();
		for (IconView iconView : iconViews) {
			iconView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectIconView((IconView)v);
				}
				
			});
		}
	}

	public ArrayList<IconView> getIconViews() {
		return mIconViews;
	}
	
	public void selectIcon(int iconIndex) {
		selectIcon(iconIndex, true);
	}

	/**
	 * Indexes at or past the list size, or a missing list, are ignored.
	 */
	public void selectIcon(int iconIndex, boolean fireOnIconSelected) {
		if (mIconViews != null && mIconViews.size() > iconIndex) {
			selectIconView(mIconViews.get(iconIndex), fireOnIconSelected);
		}
	}

	public void selectIconView(IconView iconView) {
		selectIconView(iconView, true);
	}

	/**
	 * Clears the selection on every other icon. An iconView that is not in the list leaves no icon
	 * selected, but the listener still receives it.
	 */
	public void selectIconView(IconView iconView, boolean fireOnIconSelected) {
		for (IconView iv : mIconViews) {
			iv.setSelected(iv == iconView);
		}
		if (fireOnIconSelected) {
			if (mOnIconSelectedListener != null) {
				mOnIconSelectedListener.onIconSelected(iconView);
			}
		}
	}

	public void setOnIconSelectedListener(OnIconSelectedListener onIconSelectedListener) {
		mOnIconSelectedListener = onIconSelectedListener;
	}

	/**
	 * Old icons are detached from their row layouts first, so they have no parent when they are
	 * added again below. Android refuses to add a view that already has a parent.
	 */
	private void resetView() {

		// clear current view, letting go of the icon views in its rows
		if (getChildCount() > 0) {
			ViewGroup rowLayout = (ViewGroup) getChildAt(0);
			for (int r = 0; r < rowLayout.getChildCount(); r++) {
				((ViewGroup) rowLayout.getChildAt(r)).removeAllViews();
			}
			removeView(rowLayout);
		}
		
		if (mIconViews != null) {
			int numIconViews = mIconViews.size();
			// Ceiling division. For example, 7 icons in 3 columns gives (7+2)/3 = 3 rows, and the
			// last row holds one icon.
			int numRows = (mNumColumns == 0) ? 0 : (numIconViews + mNumColumns - 1) / mNumColumns;

			// create table layout and add all of the rows and columns
			LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			for (int r = 0, i = 0; r < numRows; r++) {
				LinearLayout colLayout = new LinearLayout(getContext());
				colLayout.setOrientation(LinearLayout.HORIZONTAL);
				// i keeps counting across rows, so icons fill the grid row by row. Width 0 with
				// weight 1 splits each row evenly among its own icons, so a short last row
				// stretches its icons across the full width.
				for (int c = 0; i < numIconViews && c < mNumColumns; c++, i++) {
					colLayout.addView(
							mIconViews.get(i),
							new LinearLayout.LayoutParams(
									0, LayoutParams.WRAP_CONTENT, 1
							)
					);
				}
				// Each row gets height 0 and weight 1, so the rows share the height equally.
				rowLayout.addView(
						colLayout, 
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, 0, 1
						)
				);
			}
			addView(
					rowLayout,
					new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT
					)
			);
		}

	}

}
