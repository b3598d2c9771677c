/*
 * Shows every saved location with its current weather and alert count in one list, and sends a
 * tapped row to a radar screen or to another display. onCreate reads the display and location from
 * the fragment arguments and reports usage, or asks the host activity to reload when the app has
 * no manifest. onActivityCreated then builds the adapter, requests a conditions update, and
 * registers a listener so a change to the location list triggers another update and redraw. Each
 * row reads conditions and alerts from its location's data map under that map's lock. Row taps go
 * to launchRadarForLocation, which picks the target by whether the maps library is present.
 */
package com.norlezo.common.display;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.feed.wxc.WxStationConditions;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.StatUsageHandler;
import com.norlezo.common.network.WeatherIconManager;
import com.norlezo.common.network.WeatherProvider;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class BelviLiaActivity extends Fragment {
    private static final String TAG = "BelviLiaActivity";

    private NorleZoApp mApp;
    private ManifestDisplay mDisplay;
    private Location mLocation;
    /**
     * Set in onCreate when no manifest exists; onActivityCreated then builds no list, since
     * mDisplay and mLocation were never resolved.
     */
    private boolean isReloading;
    private boolean isRefreshing;
    /**
     * Created once per view in onActivityCreated; both update callbacks redraw this same instance.
     */
    private WeatherAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
        View v = inflater.inflate(R.layout.display_weather_central, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a manifest the activity is already reloading, so no adapter or listener is set
        // up.
        if (!isReloading) {
            View v = getView();
            ListView itemListView = (ListView)v.findViewById(R.id.cities_list);

            adapter = new WeatherAdapter();
            itemListView.setAdapter(adapter);

            updateCurrentConditions(adapter);

            // we will need to update if the locations are changed
            mApp.setOnLocationsChanged(new NorleZoApp.OnLocationsChanged() {
                @Override
                public void onLocationsChanged() {
                    // A changed location list first gets fresh conditions, so rows are redrawn
                    // only once the provider calls back.
                    mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler() {
                        @Override
                        public void onWxUpdated() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        isRefreshing = false;
        // Every later member goes through mApp, so this cast must happen before onActivityCreated
        // and onResume use it.
        mApp = (NorleZoApp)getActivity().getApplication();
        if (mApp.getAppManifest() == null) {
            (((MainActivity)getActivity())).reload();
            isReloading = true;
        } else {
            isReloading = false;
            mDisplay = mApp.getAppManifest().findDisplayID((String)getArguments().get("DisplayID"));
            // findLocationIdxByID reports a miss as -1; mLocation then stays null and the fallback
            // below picks index 0.
            int locIdx = mApp.findLocationIdxByID((String)getArguments().get("LocationID"));
            if (locIdx != -1) {
                mLocation = mApp.getLocations().get(locIdx);
            }

            // fall back to the first location
            if (mLocation == null) {
                // Needs at least one location, because get(0) on an empty list throws.
                mLocation = mApp.getLocations().get(0);
            }

            Log.i("System.err", "locIdx is now " + locIdx + " and mlocation is " + mLocation.getFormattedName());

            // report usage
            TreeMap<String, String> usageParams = new TreeMap<String, String>();
            usageParams.put("location id", mLocation.getLocationID() );
            usageParams.put("location name", mLocation.getFormattedName() );
            // The breadcrumb is the trimmed city in upper case plus a suffix: a city of " Austin "
            // gives AUSTIN_CONDITIONS, and a null city gives just the suffix.
            usageParams.put("Breadcrumbs", ((MainActivity)getActivity()).getVDIStackBreadcrumbs( StringUtils.trimToEmpty(mLocation.getCity()).toUpperCase() + "_CONDITIONS") );
            StatUsageHandler handler = mApp.getUsageTrackingHandler();
            handler.onMiscViewed("Weather Central Display", usageParams);
            handler.onPageView(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload if the manifest is gone
        if (mApp.getAppManifest() == null) {
            (((MainActivity)getActivity())).reload();
        }
    }

    /**
     * The adapter is passed in, so the callback redraws the instance built in onActivityCreated
     * and clears isRefreshing afterwards.
     */
    private void updateCurrentConditions(final WeatherAdapter adapter) {
        // update with weather
        mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler() {
            @Override
            public void onWxUpdated() {
                adapter.notifyDataSetChanged();
                isRefreshing = false;
            }
        });
    }

    //
    // Adapters
    //

    public class WeatherAdapter extends BaseAdapter {
        private List<Location> mLocations;

        public WeatherAdapter() {
            // The list reference is taken once, when the adapter is built.
            this.mLocations = mApp.getLocations();
        }

        @Override
        public int getCount() {
            return mLocations.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = convertView;
            if (convertView == null) {
                v = vi.inflate(R.layout.wxc_city_item, null);
            }

            // Recycled rows keep their old state, so the alert badge and header image are hidden
            // first and re-shown below only when needed.
            v.findViewById(R.id.alert_icon).setVisibility(View.GONE);
            v.findViewById(R.id.header_image_btn).setVisibility(View.GONE);

            // A final copy of the position for the click listener, so each row opens its own
            // location.
            final int idx = position;
            LinearLayout cityItem = (LinearLayout)v.findViewById(R.id.city_item);
            cityItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("System.err", "launch for " + idx);
                    launchRadarForLocation(idx);
                }
            });


            // The header belongs only to position 0; the else branch hides it on recycled rows
            // that once held it.
            if (position == 0) {
                LinearLayout header = (LinearLayout)v.findViewById(R.id.header);
                header.setVisibility(View.VISIBLE);
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                TextView headertext = (TextView)v.findViewById(R.id.header_text);
                headertext.setText("Current Weather");
                Button editBtn = (Button)v.findViewById(R.id.header_more_btn);
                editBtn.setText("Edit");
                // Edit pushes the ManageLocations display with mDisplay as its parent; without a
                // display manager the activity reloads instead.
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TreeMap<String, String> parameters = new TreeMap<String, String>();
                        parameters.put("DisplayName", "Edit Locations");
                        if (mApp.getDisplayManager() != null) {
                            mApp.getDisplayManager().pushDisplayType("ManageLocations", parameters, mDisplay, true);
                        } else {
                            (((MainActivity)getActivity())).reload();
                        }
                    }
                });
            } else {
                v.findViewById(R.id.header).setVisibility(View.GONE);
            }

            Location location = mLocations.get(position);

            TextView textView = (TextView)v.findViewById(R.id.item_text);
            if (textView != null) {
                textView.setText(location.getFormattedName());
            }

            ImageView iconImageView = (ImageView)v.findViewById(R.id.item_icon);
            TextView tempTextView = (TextView)v.findViewById(R.id.item_temperature);
            TextView alertIconView = (TextView)v.findViewById(R.id.alert_icon);

            // Both entries are read under the data map's lock, so they come from one consistent
            // state as long as writers lock the same map.
            synchronized (location.getLocationData()) {
                WxCurrentConditions currentConditions = (WxCurrentConditions) location.getLocationData().get("WxCurrentConditions");
                if (currentConditions != null) {
                    // Only the first station's conditions are shown.
                    WxStationConditions stationConditions = currentConditions.get(0);

                    iconImageView.setImageResource(WeatherIconManager.getSmallIcon(stationConditions.getIconSelect()));
                    // The temperature is rounded to the nearest whole degree: 71.5 shows as 72˚
                    // and 71.4 as 71˚.
                    tempTextView.setText(String.format("%d˚", Math.round(stationConditions.getTemperature().doubleValue())));
                } else {
                    // With no conditions stored yet, the row shows the not-available icon and
                    // dashes.
                    iconImageView.setImageResource(R.drawable.wxc_na);
                    tempTextView.setText("--˚");
                }

                WxAlerts alerts = (WxAlerts) location.getLocationData().get("WxAlerts");
                // The badge shows the alert count, so 3 alerts display "3"; with none it stays
                // hidden from the reset at the top.
                if (alerts != null && alerts.size() > 0) {
                    alertIconView.setText(String.valueOf(alerts.size()));
                    alertIconView.setVisibility(View.VISIBLE);
                }
            }

            return v;
        }
    } // WeatherAdapter

    /**
     * idx is a position in the app's location list, in the same order the adapter shows.
     */
    private void launchRadarForLocation(int idx) {
        Log.i("System.err", "launchRadarForLocation idx " + idx);
        Location location = mApp.getLocations().get(idx);
        // report usage
        TreeMap<String, String> usageParams = new TreeMap<String, String>();
        usageParams.put("location id", mLocation.getLocationID() );
        usageParams.put("location name", mLocation.getFormattedName() );
        usageParams.put("Breadcrumbs", ((MainActivity)getActivity()).getVDIStackBreadcrumbs("WEATHER_RADAR") );
        StatUsageHandler handler = mApp.getUsageTrackingHandler();

        // Set on both paths before either navigation starts.
        mApp.setNoSplashResume(true);

        // With the maps library the radar activity opens; otherwise the BelviLiaAlt display
        // is pushed for the tapped location.
        if (mApp.hasGoogleMapLibrary()) {
            String displayOverlay = "Radar";
            // The display's DefaultOverlay setting, when present, replaces the Radar default.
            if (mDisplay.getSettings().getSettings().get("DefaultOverlay") != null) {
                displayOverlay = mDisplay.getSettings().getSettings().get("DefaultOverlay");
            }

            // non-US clients get Futurecast instead of Radar
            if (!mApp.isUSClient() && displayOverlay.equals("Radar")) {
                // A non-US client with no setting gets Futurecast, while one whose setting names
                // another overlay keeps it.
                displayOverlay = "Futurecast";
            }

            Intent intent = new Intent(getActivity(), WxCRadarActivity.class);
            Log.i("System.err", "add to intent " + location.getLocationID() + " with idx " + idx);
            // The index is sent as a string, alongside the location ID.
            intent.putExtra("LocationIdx", "" + idx);
            intent.putExtra("LocationID", location.getLocationID());
            intent.putExtra("DisplayName", "Radar");
            intent.putExtra("OverlayType", displayOverlay);

            startActivity(intent);

            handler.onMiscViewed("Weather Radar", usageParams);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("LocationID", location.getLocationID());
            mApp.getDisplayManager().pushDisplayType("BelviLiaAlt", params, mDisplay, true);

            handler.onMiscViewed("Weather Alt Details", usageParams);
        }

        // Both branches end with a single page-view report after their own usage event.
        handler.onPageView(null);
    }
}
