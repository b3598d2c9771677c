/*
 * An activity that shows one location on a map with a marker and, when a title is given, a bold
 * title and description label. The Latitude, Longitude, Title and Description intent extras supply
 * the values, and fixed coordinates are used when the latitude or longitude extra is absent.
 * Coordinates are converted to the integer microdegrees that GeoPoint expects. A private overlay
 * class holds the single marker item.
 */
package com.norlezo.common.display;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;

import java.util.ArrayList;

public class AdPayMapActivity extends MapActivity {

    private MyItemizedOverlay mItemizedOverlay;
    private NorleZoApp mApp;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.display_adpay_map);
        mItemizedOverlay = new MyItemizedOverlay(this.getResources().getDrawable(R.drawable.icon_map));
        mApp = (NorleZoApp) getApplication();

        //get values from intent
        Double latitude = Double.valueOf(45); // start point
        Double longitude = Double.valueOf(-93.1); // start point

        String latString = getIntent().getStringExtra("Latitude");
        String longString = getIntent().getStringExtra("Longitude");

        // A malformed extra makes parseDouble throw NumberFormatException, and the activity does
        // not catch it.
        if (latString != null) latitude = Double.parseDouble(latString);
        if (longString != null) longitude = Double.parseDouble(longString);

        // This scales degrees to microdegrees, so 45 becomes 45000000; intValue below drops any
        // remaining fraction.
        latitude = latitude * 1E6;
        longitude = longitude * 1E6;

        String title = getIntent().getStringExtra("Title");
        String desc = getIntent().getStringExtra("Description");
        // Defaulting to empty keeps the label from printing "null" after the title.
        if (desc == null) desc = "";

        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setStreetView(true);
        mapView.setBuiltInZoomControls(true);

        GeoPoint center = new GeoPoint(latitude.intValue(), longitude.intValue());
        MapController mapCtlr = mapView.getController();
        mapCtlr.setCenter(center);
        mapCtlr.setZoom(16);

        // The marker's snippet is empty; the description appears only in the text label.
        OverlayItem overlayItem = new OverlayItem(center, title, "");
        mItemizedOverlay.addOverlay(overlayItem);
        mapView.getOverlays().add(mItemizedOverlay);


        TextView descView = (TextView) findViewById(R.id.adpay_ad_desc_txt);
        // The label is shown only for a non-empty title; otherwise it is hidden entirely.
        if (title != null && title.length() > 0) {
            descView.setText(Html.fromHtml(String.format("<b>%s</b><br>%s", title, desc)));
        } else {
            descView.setVisibility(TextView.GONE);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this map.
        return false;
    }

    private static class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays;

        public MyItemizedOverlay(Drawable defaultMarker) {
            // boundCenterBottom anchors the marker's bottom center on the point.
            super(boundCenterBottom(defaultMarker));
            mOverlays = new ArrayList<OverlayItem>();
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate has to follow each add so that ItemizedOverlay re-reads size and
            // createItem.
            populate();
        }


        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }
    }

}
