/*
 * Gives IconGrid four icon views in two columns, then checks the view tree after the column count
 * changes and after the same list is set again.
 */
package com.norlezo.common.view;

import android.content.Context;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The grid lays its icon views out again, in rows of the new width, when the column count
 * changes or the same views are set again.
 */
@RunWith(RobolectricTestRunner.class)
public class IconGridTest {

	@Test
	public void iconViewsAreLaidOutAgainInNewRows() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<IconView> icons = new ArrayList<IconView>();
		for (int i = 0; i < 4; i++) {
			icons.add(new IconView(context, 40, 40, true, false, true));
		}
		IconGrid grid = new IconGrid(context);
		grid.setNumColumns(2);
		grid.setIconViews(icons);

		// At four columns, all four icons share one row inside the grid's single child.
		grid.setNumColumns(4);
		ViewGroup rows = (ViewGroup) grid.getChildAt(0);
		assertEquals(1, rows.getChildCount());
		assertEquals(4, ((ViewGroup) rows.getChildAt(0)).getChildCount());

		// In Android a view that has a parent cannot be added again, so setting the same icons
		// must detach them from the old rows first.
		grid.setIconViews(icons);
		assertEquals(1, grid.getChildCount());
		assertEquals(icons.get(3).getParent(), ((ViewGroup) grid.getChildAt(0)).getChildAt(0));
	}
}
