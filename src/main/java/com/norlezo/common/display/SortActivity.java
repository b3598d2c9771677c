/*
 * Shows the child displays of one manifest display and lets the user reorder them with up and down
 * arrows. onCreate clears any earlier order changes on NorleZoApp, asks MainActivity to reload
 * when no manifest is loaded, and looks up the display named by the "DisplayID" argument.
 * onCreateView then builds ActivityAdapter from that display's children, skipping the "UGC" type.
 * Each arrow tap moves a row by one place, redraws the list, and stores the new order on the app
 * as a "|"-joined string of display IDs.
 */
package com.norlezo.common.display;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class SortActivity extends Fragment {

    private static final String TAG = "SortActivity";

    private NorleZoApp mApp;
    private ManifestDisplay mDisplay;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {

        View v = inflater.inflate(R.layout.display_sort, container, false);

        final ListView itemListView = (ListView) v.findViewById(R.id.item_list);

        // This must run after onCreate has set mDisplay, because the adapter copies its children
        // when it is constructed. The Fragment lifecycle calls onCreate before onCreateView.
        ActivityAdapter activityAdapter = new ActivityAdapter();
        itemListView.setAdapter(activityAdapter);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = ((NorleZoApp) getActivity().getApplication());
        if (mApp.getAppManifest() == null) {
            ((MainActivity) SortActivity.this.getActivity()).reload();
        }

        // Resets the pending order so that the app holds no changes until the user moves a row
        // here.
        mApp.setDisplayOrderMods(null);
        // Needs a "DisplayID" argument and a manifest. The matching display supplies the rows;
        // without one the list stays empty.
        if (mApp.getAppManifest() != null) {
            mDisplay = mApp.getAppManifest().findDisplayID((String) this.getArguments().get("DisplayID"));
        }
    }

    /**
     * Hides the keyboard and, when the search_text field holds at least three characters, swaps in
     * a new adapter rebuilt from the manifest display. The text does not select rows, and the
     * rebuilt list shows the manifest order rather than the rows moved so far.
     */
    private void searchLocations() {
        View v = getView();
        EditText searchEditText = (EditText) v.findViewById(R.id.search_text);

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        ListView itemListView = (ListView) v.findViewById(R.id.item_list);

        String searchText = searchEditText.getText().toString();
        if (searchText != null && searchText.length() >= 3) {
            itemListView.setAdapter(new ActivityAdapter());
        }
    }

    public class ActivityAdapter extends BaseAdapter {

        /**
         * A working copy of the rows in their current on-screen order, which the arrow buttons
         * edit in place.
         */
        private List<ManifestDisplay> mDisplayList;

        public ActivityAdapter() {
            mDisplayList = new ArrayList<ManifestDisplay>();

            // When no display was found, iterating an empty list leaves the adapter with zero
            // rows.
            for (ManifestDisplay display : mDisplay != null ? mDisplay.getChildDisplays() : new ArrayList<ManifestDisplay>()) {

                // we exclude the UGC display type from re-ordering...
                if (!display.getDisplayType().equals("UGC")) {
                    mDisplayList.add(display);
                }
            }
        }

        /**
         * Joins the current IDs with "|". For rows with IDs A, B and C in that order, the result
         * is "A|B|C".
         */
        public String getDisplayOrderString() {
            ArrayList<String> displayOrderList = new ArrayList<String>();
            for (ManifestDisplay display : mDisplayList) {
                displayOrderList.add(display.getDisplayID());
            }

            return StringUtility.stringFromList(displayOrderList, "|");
        }

        public int getCount() {
            return mDisplayList.size();
        }

        public Object getItem(int position) {
            return mDisplayList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) SortActivity.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, with full width and a fixed height of 50
            // pixels.
            View v = vi.inflate(R.layout.display_sort_item, null);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 50);
            v.setLayoutParams(lp);

            final ManifestDisplay display = mDisplayList.get(position);

            TextView textView = (TextView) v.findViewById(R.id.item_text);
            textView.setText(display.getName());

            final ImageView sortDownButton = (ImageView) v.findViewById(R.id.sort_down_btn);
            // The down arrow is hidden on the last row and the up arrow on the first, which keeps
            // position + 1 and position - 1 within the list.
            sortDownButton.setVisibility(position == mDisplayList.size() - 1 ? View.GONE : View.VISIBLE);
            sortDownButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Example: with rows [A, B, C], tapping down on A at 0 removes index 0 to give
                    // [B, C], then inserts A at 1 to give [B, A, C], and the stored order becomes
                    // "B|A|C".
                    mDisplayList.remove(position);
                    mDisplayList.add(position + 1, display);

                    // Redrawing rebuilds every row with fresh positions and arrow visibility,
                    // since each listener captures the position its row was built with.
                    notifyDataSetChanged();

                    // The full order is written after every single move, so the app always holds
                    // the latest order.
                    mApp.setDisplayOrderMods(getDisplayOrderString());
                }
            });

            final ImageView sortUpButton = (ImageView) v.findViewById(R.id.sort_up_btn);
            sortUpButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            sortUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This mirrors the down move: A at 1 in [B, A, C] goes back to 0, giving [A,
                    // B, C].
                    mDisplayList.remove(position);
                    mDisplayList.add(position - 1, display);

                    notifyDataSetChanged();

                    mApp.setDisplayOrderMods(getDisplayOrderString());
                }
            });

            return v;
        }

    }

}
