/*
 * Flattens a list of sections into one run of list positions, where each section takes its row
 * count plus one positions and its header comes first. getIndexPathForPosition does that mapping
 * for getItem, isEnabled, getItemViewType and getView, which then pass rows on to the section's
 * adapter. getCount and the mapping read the row counts from the section adapters on every call
 * and keep nothing, so changed counts show after notifyDataSetChanged.
 */
package com.norlezo.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlezo.common.R;

import java.util.List;

/**
 * A list of sections, each shown as a header row followed by the rows of the section's own
 * adapter. The section list is held by reference: callers add sections to it later and then
 * call notifyDataSetChanged. Header rows cannot be selected as list items; a header's image and
 * its button, and the whole header of a section without rows, call the header listener with the
 * clicked view's tag set to the section index (an Integer).
 */
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * The only view type reported; section rows report IGNORE_ITEM_VIEW_TYPE, so the list never
	 * recycles their views.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private Context mContext;
	private List<Section> mSections;
	private View.OnClickListener mHeaderListener;

	public static class Section {
		private String mTitle;
		private BaseAdapter mAdapter;
		private int mHeaderColor;
		private Bitmap mHeaderImage;
		private String mButtonText;

		/**
		 * A section whose header has a background color, an optional image and an optional
		 * button label (null for none).
		 */
		public Section(String title, BaseAdapter adapter, int headerColor, Bitmap headerImage, String buttonText) {
			mTitle = title;
			mAdapter = adapter;
			mHeaderColor = headerColor;
			mHeaderImage = headerImage;
			mButtonText = buttonText;
		}

		/**
		 * A section that shows loadCount of its itemCount items; the header button appears only
		 * when there are more items than are shown.
		 */
		public Section(String title, BaseAdapter adapter, int headerColor, String buttonText, int itemCount, int loadCount) {
			// With 12 items and a load count of 5 the section gets the button; with 5 and 5 it
			// gets none. This form never has a header image.
			this(title, adapter, headerColor, null, (itemCount > loadCount) ? buttonText : null);
		}
	}

	/** A section index and the row within that section; the header row has row -1. */
	public static class IndexPath {
		public int section;
		public int row;
	}

	public SeparatedListAdapter(Context context, List<Section> sections, View.OnClickListener headerListener) {
		mContext = context;
		mSections = sections;
		mHeaderListener = headerListener;
	}

	/**
	 * Turns a list position into its section and the row within that section.
	 */
	public IndexPath getIndexPathForPosition(int position) {
		IndexPath indexPath = new IndexPath();
		for (int i = 0; i < mSections.size(); i++) {
			// The extra one counts the header row.
			int size = mSections.get(i).mAdapter.getCount() + 1;
			if (position < size) {
				indexPath.section = i;
				// Row -1 is the header. With sections of 2 and 3 rows the sizes are 3 and 4, so
				// position 4 subtracts 3 to give 1, which is section 1, row 0.
				indexPath.row = position - 1;
				return indexPath;
			}
			position -= size;
		}
		// Positions past the last section give section -1 and row -1.
		indexPath.section = -1;
		indexPath.row = -1;
		return indexPath;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Section section : mSections) {
			// A section with no rows still adds one position for its header.
			count += section.mAdapter.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		IndexPath indexPath = getIndexPathForPosition(position);
		Section section = mSections.get(indexPath.section);
		// A header position returns the Section object itself rather than an item of its adapter.
		return (indexPath.row == -1) ? section : section.mAdapter.getItem(indexPath.row);
	}

	/** The id is the list position, header rows included. */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/** Headers recycle among themselves; section rows are never handed another row's view. */
	@Override
	public int getItemViewType(int position) {
		return (getIndexPathForPosition(position).row == -1) ? TYPE_SECTION_HEADER : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		IndexPath indexPath = getIndexPathForPosition(position);
		// Headers are never enabled; a section row uses its own adapter's answer.
		return indexPath.row != -1 && mSections.get(indexPath.section).mAdapter.isEnabled(indexPath.row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexPath indexPath = getIndexPathForPosition(position);
		Section section = mSections.get(indexPath.section);
		if (indexPath.row != -1) {
			// The row's adapter always gets a null convertView, which matches the ignored view
			// type: its rows are always built anew.
			return section.mAdapter.getView(indexPath.row, null, parent);
		}

		View v = convertView;
		if (v == null) {
			// Not attached to the parent here; the list adds the returned view itself.
			v = LayoutInflater.from(mContext).inflate(R.layout.display_section_header, parent, false);
		}
		// Header views are reused between sections, so every branch below sets the listener, tag
		// or visibility again to clear the previous section's state.
		v.setBackgroundColor(section.mHeaderColor);
		// a section with no rows is a tease: its whole header calls the listener
		if (section.mAdapter.getCount() == 0) {
			// The listener reads this tag to find out which section was clicked.
			v.setTag(Integer.valueOf(indexPath.section));
			v.setOnClickListener(mHeaderListener);
		} else {
			v.setOnClickListener(null);
			// setOnClickListener makes the view clickable even when the listener is null, so
			// clickable is turned off again afterwards.
			v.setClickable(false);
		}
		((TextView) v.findViewById(R.id.header_text)).setText(section.mTitle);

		ImageView headerImage = (ImageView) v.findViewById(R.id.header_image_btn);
		if (section.mHeaderImage != null) {
			headerImage.setImageBitmap(section.mHeaderImage);
			headerImage.setTag(Integer.valueOf(indexPath.section));
			headerImage.setOnClickListener(mHeaderListener);
			headerImage.setVisibility(View.VISIBLE);
		} else {
			headerImage.setVisibility(View.GONE);
		}

		Button headerButton = (Button) v.findViewById(R.id.header_more_btn);
		if (section.mButtonText != null) {
			headerButton.setText(section.mButtonText);
			headerButton.setTag(Integer.valueOf(indexPath.section));
			headerButton.setOnClickListener(mHeaderListener);
			headerButton.setVisibility(View.VISIBLE);
		} else {
			headerButton.setVisibility(View.GONE);
		}
		return v;
	}
}
