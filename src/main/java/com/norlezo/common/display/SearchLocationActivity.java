/*
 * Lets the user look up locations by name and add one to the app's saved list. Pressing Enter in
 * the search field or tapping the search button runs searchLocations, which queries NSDatabase and
 * fills the list through ActivityAdapter, or shows a single disabled "No Results" row. Tapping a
 * row adds that location to NorleZoApp's list if it is not already there, saves the list, asks the
 * weather provider for its current conditions, and then pops this display. onCreate must set mApp
 * before any row is tapped, because the item listener uses it.
 */
package com.norlezo.common.display;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.model.Location;
import com.norlezo.common.network.NSDatabase;
import com.norlezo.common.network.WeatherProvider;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationActivity extends Fragment {

    private static final String TAG = "SearchLocationActivity";

    private NorleZoApp mApp;
    private ManifestDisplay mDisplay;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {

        View v = inflater.inflate(R.layout.display_search_location, container, false);

        final EditText searchEditText = (EditText) v.findViewById(R.id.loc_search_text);
        // Only the Enter key triggers a search. Returning true for it consumes the key so the
        // field does not receive it, while any other key returns false and types normally.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchLocations();
                    result = true;
                }

                return result;
            }
        });

        Button searchButton = (Button) v.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchLocations();
            }
        });

        final ListView itemListView = (ListView) v.findViewById(R.id.item_list);
        // Rows built from the "No Results" placeholder are disabled by ActivityAdapter.isEnabled,
        // so this listener only sees real search results.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                ActivityAdapter adapter = (ActivityAdapter) itemListView.getAdapter();

                Location location = (Location) adapter.getItem(position);

                location.getLocationID();

                // Duplicates are judged by Location equality through contains, so picking an
                // already saved location adds nothing and just closes the display.
                if (location != null && !mApp.getLocations().contains(location)) {
                    mApp.getLocations().add(location);

                    // The list is saved before the weather request so the new entry is stored
                    // first. The update handler does nothing on completion.
                    mApp.saveLocations(true, true);
                    mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler() {
                        public void onWxUpdated() {
                            // nothing to do...
                        }
                    }, location);
                }

                // This runs whether or not the location was added, so any tap on an enabled row
                // returns to the previous display.
                mApp.getDisplayManager().popDisplay();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here rather than in onCreateView because the Fragment lifecycle calls onCreate
        // first, and the listeners created there read mApp.
        mApp = ((NorleZoApp) getActivity().getApplication());
    }

    private void searchLocations() {
        View v = getView();
        EditText searchEditText = (EditText) v.findViewById(R.id.loc_search_text);

        // Hide the soft keyboard so it does not cover the results list.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        ListView itemListView = (ListView) v.findViewById(R.id.item_list);

        String searchText = searchEditText.getText().toString();
        // Searches need at least three characters. For "Bo" nothing happens and the list keeps its
        // previous rows, while "Bos" queries the database.
        if (searchText != null && searchText.length() >= 3) {

            NSDatabase nsDB = null;
            try {
                List<Location> searchLocations;
                nsDB = new NSDatabase(getActivity());
                searchLocations = nsDB.findLocationsLike(searchText);
                // An empty result is shown as one placeholder Location whose city is "No Results",
                // so the user sees feedback rather than a blank list.
                if (searchLocations.size() == 0) {
                    Location noResults = new Location();
                    noResults.setCity("No Results"); //TODO externalize
                    ArrayList<Location> noResultsList = new ArrayList<Location>();
                    noResultsList.add(noResults);
                    itemListView.setAdapter(new ActivityAdapter(noResultsList));

                } else {
                    itemListView.setAdapter(new ActivityAdapter(searchLocations));
                }

            } catch (Exception e) {
                // search failures are ignored

            } finally {
                // Any exception during the search leaves the current list unchanged. The database
                // is closed here in every case, and errors from closing are swallowed too.
                try {
                    nsDB.closeAll();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Backs the result list with the given Location list, used as is, and uses each row's position
     * as its item ID.
     */
    public class ActivityAdapter extends BaseAdapter {

        List<Location> mLocationList;

        public ActivityAdapter(List<Location> locationList) {
            mLocationList = locationList;
        }

        public int getCount() {
            return mLocationList.size();
        }

        public Object getItem(int position) {
            return mLocationList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean isEnabled(int position) {
            boolean retVal = true;

            // The placeholder is recognized by its city text, so a row is disabled exactly when
            // its city equals "No Results".
            if ("No Results".equals(mLocationList.get(position).getCity())) {
                retVal = false;
            }

            return retVal;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) SearchLocationActivity.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call instead of reusing convertView. Each row gets
            // full width and a fixed height of 50 pixels.
            View v = vi.inflate(R.layout.display_location_item, null);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 50);
            v.setLayoutParams(lp);

            final Location location = mLocationList.get(position);

            TextView textView = (TextView) v.findViewById(R.id.item_text);
            textView.setText(location.getFormattedName());

            Button accessoryButton = (Button) v.findViewById(R.id.item_accessory);
            // The row layout's accessory button is hidden because these rows have no secondary
            // action.
            accessoryButton.setVisibility(View.GONE);

            return v;
        }

    }

}
