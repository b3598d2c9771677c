/*
 * Builds a SeparatedListAdapter over a list of three sections that the test keeps and changes,
 * then checks flat positions, enabled states and header views. The listener given to the adapter
 * stores the tag of the clicked view, which is how the header tests read which section a click
 * reports.
 */
package com.norlezo.common.utility;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.norlezo.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * List positions of a sectioned list (one header row per section) and their sections and rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

	private Context mContext;
	private List<SeparatedListAdapter.Section> mSections;
	private SeparatedListAdapter mAdapter;
	private Object mClickedTag;

	private ArrayAdapter<String> rows(String... items) {
		return new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(items)));
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mSections = new ArrayList<SeparatedListAdapter.Section>();
		mAdapter = new SeparatedListAdapter(mContext, mSections, new View.OnClickListener() {
			public void onClick(View v) {
				mClickedTag = v.getTag();
			}
		});
		// positions: 0 header, 1-2 rows | 3 header (tease, no rows) | 4 header, 5-7 rows
		mSections.add(new SeparatedListAdapter.Section("News", rows("a", "b"), Color.BLUE, null, null));
		mSections.add(new SeparatedListAdapter.Section("Send us news", rows(), Color.GRAY, null, null));
		// With 10 against the three rows held, this header shows its More button. The header test
		// later swaps in 2 against two rows.
		mSections.add(new SeparatedListAdapter.Section("Sports", rows("c", "d", "e"), Color.RED, "More", 10, 3));
	}

	/**
	 * A row of -1 marks a section's header.
	 */
	private void assertIndexPath(int position, int section, int row) {
		SeparatedListAdapter.IndexPath indexPath = mAdapter.getIndexPathForPosition(position);
		assertEquals("section of " + position, section, indexPath.section);
		assertEquals("row of " + position, row, indexPath.row);
	}

	@Test
	public void positionsMapToSectionAndRow() {
		// Three headers plus 2 + 0 + 3 rows make 8 positions.
		assertEquals(8, mAdapter.getCount());
		assertIndexPath(0, 0, -1);
		assertIndexPath(2, 0, 1);
		assertIndexPath(3, 1, -1);
		assertIndexPath(4, 2, -1);
		assertIndexPath(5, 2, 0);
		assertIndexPath(7, 2, 2);
		// Position 6 is section 2, row 1, the second Sports row.
		assertEquals("d", mAdapter.getItem(6));
		// the id is the flat position, headers included
		assertEquals(6L, mAdapter.getItemId(6));
	}

	@Test
	public void headersCannotBeSelectedButRowsCan() {
		assertFalse(mAdapter.isEnabled(0));
		assertTrue(mAdapter.isEnabled(1));
		// The empty section's header cannot be selected either, although clicking it still reports
		// its section.
		assertFalse(mAdapter.isEnabled(3));
		assertFalse(mAdapter.isEnabled(4));
		assertTrue(mAdapter.isEnabled(7));
	}

	@Test
	public void sectionsAddedLaterCount() {
		mSections.add(new SeparatedListAdapter.Section("Weather", rows("f"), Color.GREEN, null, null));
		mAdapter.notifyDataSetChanged();
		// One more header and one row give 10 positions, and position 9 is that row.
		assertEquals(10, mAdapter.getCount());
		assertIndexPath(9, 3, 0);
	}

	@Test
	public void headerButtonShowsOnlyWithMoreItemsAndReportsItsSection() {
		FrameLayout parent = new FrameLayout(mContext);
		View sports = mAdapter.getView(4, null, parent);
		View moreButton = sports.findViewById(R.id.header_more_btn);
		assertEquals(View.VISIBLE, moreButton.getVisibility());
		moreButton.performClick();
		// The button's tag is the section index, boxed as an Integer.
		assertEquals(Integer.valueOf(2), mClickedTag);

		// The next getView sees this replacement in the shared list without a call to
		// notifyDataSetChanged.
		mSections.set(2, new SeparatedListAdapter.Section("Sports", rows("c", "d"), Color.RED, "More", 2, 3));
		View noMore = mAdapter.getView(4, null, parent);
		assertEquals(View.GONE, noMore.findViewById(R.id.header_more_btn).getVisibility());

		// a section without rows is a tease whose whole header reports its section
		mAdapter.getView(3, null, parent).performClick();
		assertEquals(Integer.valueOf(1), mClickedTag);
	}
}
