/*
 * Shows a fixed menu of information pages and actions and reacts to a tap according to the item's
 * label. "Feedback" opens the Feedback display, and "Refresh Data" asks for confirmation before
 * clearing the data cache and reinitializing the host activity. Every other item loads its HTML
 * file from the app assets, fills its placeholders from manifest settings and the app version
 * through HtmlTemplater, and opens the result as a WebPage display. mApp is set in onCreate, and
 * only the tap handlers read it.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AppManifest;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.utility.HtmlTemplater;
import com.norlezo.common.utility.StringUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppInfoActivity extends Fragment {
	private final static String TAG = "AppInfoActivity";
	private NorleZoApp mApp;
	
	@Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
		View v = inflater.inflate(R.layout.display_app_info, container, false);
    
		ArrayList<WebPageItem> items = new ArrayList<WebPageItem>();
    items.add(new WebPageItem("What is Sample Media?", "about.html"));
    items.add(new WebPageItem("How to Advertise", "advertise.html"));
    items.add(new WebPageItem("Terms of Use", "terms_of_use.html"));
    items.add(new WebPageItem("Privacy Policy", "privacy_policy.html"));
    items.add(new WebPageItem("Feedback", "feedback.html"));
    items.add(new WebPageItem("Version", "version.html"));
    // Items are dispatched by label, not by position, so renaming one changes what it does.
    // Feedback's file is never opened because its label is matched first, and Refresh Data has no
    // file at all.
    items.add(new WebPageItem("Refresh Data", null));

	  final ListView myListView = (ListView) v.findViewById(R.id.item_list);
	  myListView.setAdapter(new ActivityAdapter(getActivity(), items));
	  myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      	WebPageItem pageItem = (WebPageItem)myListView.getItemAtPosition(position);
    		      
      	if (pageItem.getName().equals("Feedback")) {
      		mApp.getDisplayManager().pushDisplayType("Feedback", null);
      	} else if (pageItem.getName().equals("Refresh Data")) {
      		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    	    adb.setTitle("Refresh Data");
    	    adb.setMessage("Are you sure you want to refresh the application data?");
    	    // The clearing and reinitializing run only on Yes; No closes the dialog and changes
    	    // nothing.
    	    adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dlg, int which) {
    	    		mApp.getDataCache().clearCache(true);
    	    		// The cache is cleared first, then this fragment's onDestroy is called
    	    		// directly, then the host activity is reinitialized.
    	    		AppInfoActivity.this.onDestroy();
    	    		
    	    		((MainActivity)getActivity()).initialize(false);
    	    	}
    	    });
    	    adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dlg, int which) {
    	    		//nothing
    	    	}
    	    });
    	    adb.show();
      	} else {
      		String html = "";
        	
      		boolean templateError = false;
      		InputStream is = null;
      		
      		try {
      			is = getActivity().getAssets().open(pageItem.getUrlString());
                html = StringUtility.stringFromStream(is);
             
                HtmlTemplater htmlTemplater = new HtmlTemplater(html);
              	// The same parameter map is built for every page, whichever page was tapped.
              	Map<String, String> parameters = pageItem.getParameters(mApp);
              
              	html = htmlTemplater.applyTemplateTo(parameters);
                } catch (Exception e) {
                	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
      	      	adb.setTitle("Error");
      	     	adb.setMessage("Unable to load web page: " + pageItem.getName());
      	    	adb.setPositiveButton("Continue", null);
      	    	adb.show();
                	
                	templateError = true;
                } finally {
                	try {
                		// Any failure while closing is ignored, including when the asset never
                		// opened.
                		is.close();
                	} catch (Exception squish) {
                	}
                }
      		
          // A page is pushed only after it loaded and was templated without error. It carries its
          // finished HTML and its label as the display name, and the tap is recorded as an
          // analytics event and a page view.
          if (!templateError) {
          	TreeMap<String, String> parameters = new TreeMap<String, String>();
          	parameters.put("Html", html);
          	parameters.put("DisplayName", pageItem.getName());
            
          	FlurryAgent.onEvent(pageItem.getName());
          	FlurryAgent.onPageView();
            mApp.getDisplayManager().pushDisplayType("WebPage", parameters, null, true);
          } 
      	}
      }
    });

    return v;
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (NorleZoApp)getActivity().getApplication();
		
		// Without a manifest the host activity is asked to reload.
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
		}
	}
	
    /**
     * Each row is inflated anew at a fixed height of 50 pixels and shows only the item's label.
     */
    public class ActivityAdapter extends BaseAdapter {
        private Context mContext;
        private List<WebPageItem> mWebPageItemList;

        public ActivityAdapter(Context context, List<WebPageItem> webPageItemList) {
        	mContext = context;
        	mWebPageItemList = webPageItemList;
        }

        public int getCount() {
            return mWebPageItemList.size();
        }

        public Object getItem(int position) {
            return mWebPageItemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) { 
        	 String infService = Context.LAYOUT_INFLATER_SERVICE; 
      		 LayoutInflater li = (LayoutInflater)getActivity().getSystemService(infService); 
      		 View v = li.inflate(R.layout.display_app_info_item, null);
      		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 50);
      		v.setLayoutParams(lp); 

      		WebPageItem webPageItem = mWebPageItemList.get(position);

      		TextView textView = (TextView)v.findViewById(R.id.item_text);
      		textView.setText(webPageItem.getName());

      		return v;
        }
    }
	
	/**
	 * A menu entry: the label shown in the list and an asset file name, which is null for entries
	 * that are actions rather than pages.
	 */
	public class WebPageItem {
		private String mName;
		private String mUrlString;
		
		public String getName() {
			return mName;
		}
		
		public String getUrlString() {
			return mUrlString;
		}
		
		public WebPageItem(String name, String urlString) {
			mName = name;
			mUrlString = urlString;
		}
		
		/**
		 * Collects the advertising texts and email from the "Ads" settings group, the feedback
		 * texts from "Branding", and the app version name into one map keyed by placeholder name.
		 * Any exception raised here reaches the caller's catch, which shows the error dialog.
		 */
		public Map<String, String> getParameters(NorleZoApp app) {
			AppManifest manifest = app.getAppManifest();
			TreeMap<String, String> parameters = new TreeMap<String, String>();
			MapBuilder adsSettings = manifest.getSettings().get("Ads");
			parameters.put("HowToAdvertiseText", adsSettings.get("HowToAdvertiseText"));
			parameters.put("HowToAdvertiseEmail", adsSettings.get("HowToAdvertiseEmail"));
			
			MapBuilder brandingSettings = manifest.getSettings().get("Branding");
			parameters.put("FeedbackDescription", brandingSettings.get("FeedbackDescription"));
			parameters.put("FeedbackEmail", brandingSettings.get("FeedbackEmail"));
			parameters.put("Version", app.getAppVersionName());
			
			return parameters;
		}
	}
}
