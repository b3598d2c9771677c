/*
 * An IconGrid styled as a tab bar. It puts all icons in one row by setting the column count to the
 * number of icons before storing them.
 */
package com.norlezo.common.view;

import android.content.Context;

import com.norlezo.common.R;

import java.util.ArrayList;

public class TabBarWidget extends IconGrid {

	public TabBarWidget(Context context) {
		super(context);
		setBackgroundResource(R.drawable.tabbar_bg);
	}
	
	@Override
	public void setIconViews(ArrayList<IconView> iconViews) {
		// Setting the column count first makes the rebuild in setIconViews place every icon in a
		// single row.
		super.setNumColumns(iconViews.size());
		super.setIconViews(iconViews);
	}

	public void selectTab(int tabIndex) {
		selectTab(tabIndex, true);
	}

	public void selectTab(int tabIndex, boolean fireOnChangeListener) {
		super.selectIcon(tabIndex, fireOnChangeListener);
	}
	
}
