/*
 * Shows an icon grid built by the host activity: the general "more" grid when no "DisplayID"
 * argument is given, otherwise a grid of the named display's child displays. onCreate must run
 * first, because it sets mApp and displayId. When the manifest is missing, onCreate asks the
 * activity to reload and sets refreshingApp, and the container is then left empty.
 */
package com.norlezo.common.display;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;

public class AppMoreActivity extends Fragment { 
	private NorleZoApp mApp;
	private boolean refreshingApp;
	private String displayId;
	
	@Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
	    View v = inflater.inflate(R.layout.display_more, container, false);
	    
		if (!refreshingApp) {
			if (displayId == null) {
			    ((FrameLayout)v.findViewById(R.id.moreMenuContainer))
			      	.addView(((MainActivity)getActivity()).buildMoreIconGrid());
			} else {
				// The ID must be found in the manifest, because the grid is built from that
				// display's children.
				ManifestDisplay display = mApp.getAppManifest().findDisplayID(displayId);	
				((FrameLayout)v.findViewById(R.id.moreMenuContainer))
		      	.addView(((MainActivity)getActivity()).buildIconGrid(display.getChildDisplays()));
			}
		}
	    
	    return v;
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	    
		mApp = (NorleZoApp)getActivity().getApplication();
	    refreshingApp = false;
		
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
			refreshingApp = true;
		} else {
			displayId = getArguments().getString("DisplayID");
		}
	}
}
