/*
 * Shows a feedback form, checks that its fields are filled in and posts them with details about
 * the device to the data source's feedback URL. onCreate must set mApp before onCreateView reads
 * branding from it. The fragment lifecycle guarantees this order. onSubmit validates the fields,
 * gathers them into a sorted map and starts SubmitFeedbackTask. The task posts the map in the
 * background with the session cookie, then shows either a thank-you dialog and pops the display,
 * or an error dialog. The orientation and destroy callbacks toggle the host MainActivity's nav
 * bar, tab bar and branding done button.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Fragment {
	
	private NorleZoApp mApp;
	private SubmitFeedbackTask submitFeedbackTask;
	
	public final String TAG = "FeedbackActivity";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {

		View v = inflater.inflate(R.layout.display_feedback, container, false);
		
		TextView feedbackDesc = (TextView) v.findViewById(R.id.feedback_description);
		feedbackDesc.setText(mApp.getBrandingFeedbackDesc());
		
		Button submitBtn = (Button) v.findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubmit(view);
			}
		});
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		mApp = (NorleZoApp) getActivity().getApplication();
        
        // With no manifest the host activity is asked to reload, but this method still returns
        // normally and the fragment goes on to build its view.
        if(mApp.getAppManifest() == null) {
        	((MainActivity) getActivity()).reload();      	
        }
	}
	
	/**
	 * Hides the done button and shows the tab bar again, the same state the portrait branch below
	 * sets, so leaving this form while in landscape does not keep the tab bar hidden.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

    	((MainActivity) getActivity()).toggleBrandingDoneBtn(false);
    	((MainActivity) getActivity()).toggleTabBar(true);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape hides the nav bar and tab bar and shows the branding done button. Any other
		// orientation restores the nav bar and tab bar and hides the button.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			((MainActivity) getActivity()).toggleNavBarView(false);
			((MainActivity) getActivity()).toggleBrandingDoneBtn(true);
			((MainActivity) getActivity()).toggleTabBar(false);
		} else {
			((MainActivity) getActivity()).toggleNavBarView(true);
			((MainActivity) getActivity()).toggleBrandingDoneBtn(false);
			((MainActivity) getActivity()).toggleTabBar(true);
		}
			
		super.onConfigurationChanged(newConfig);
	}
	
	private boolean validateTextView(int id) {
		TextView textView = (TextView) getView().findViewById(id);
		String text = textView.getText().toString();
		// Only an empty string fails, so a field holding just a space counts as filled in.
		return (text == null || text.length() == 0) ? false : true;
	}
	
	/**
	 * Fields are checked in a fixed order and only the first empty one is reported. For example,
	 * with both last name and e-mail empty, the dialog says only "Last name is required.", and the
	 * user sees the next error only on the next submit.
	 */
	private boolean validateForm() {
		boolean valid = true;
		String msg = null;
		if(validateTextView(R.id.first_name_text) == false) {
			msg = "First name is required.";
		} else if(validateTextView(R.id.last_name_text) == false) {
			msg = "Last name is required.";
		} else if(validateTextView(R.id.email_text) == false) {
			msg = "E-mail is required.";
		} else if(validateTextView(R.id.phone_text) == false) {
			msg = "Phone is required.";
		} else if(validateTextView(R.id.feedback_text) == false) {
			msg = "Feedback is required.";
		}
		
		if(msg != null) {
			valid = false;
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle("Feedback Error");
			adb.setMessage(msg);
			adb.setPositiveButton("Continue", null);
			adb.show();			
		}
		
		return valid;
	}
		
	public void onSubmit(View v) {
		
		if(validateForm()) {
			// The search for focus is limited to the feedback form, so the keyboard is hidden only
			// when one of its fields holds focus.
			View focusView = getView().findViewById(R.id.feedback_form).findFocus();
			
			if(focusView != null) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
			}	
					
			// A TreeMap keeps keys in String order, so the posted pairs come out sorted with
			// capitalised keys first, for example "AppVersion", "Carrier", ... "SDK_Level", then
			// "email", "feedback", "firstname".
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("firstname", ((TextView) getView().findViewById(R.id.first_name_text)).getText().toString());
			params.put("lastname", ((TextView) getView().findViewById(R.id.last_name_text)).getText().toString());
			params.put("email", ((TextView) getView().findViewById(R.id.email_text)).getText().toString());
			params.put("phone", ((TextView) getView().findViewById(R.id.phone_text)).getText().toString());
			params.put("feedback", ((TextView) getView().findViewById(R.id.feedback_text)).getText().toString());
			
			// All device fields share one try block. If one lookup throws, the fields after it are
			// left out, but the form fields and any device fields already added are still sent.
			try {
				params.put("AppVersion", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
				params.put("Device", android.os.Build.DEVICE);
				params.put("Manufacturer", android.os.Build.MANUFACTURER);
				params.put("Product", android.os.Build.PRODUCT);
				params.put("Carrier", ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
				params.put("SDK_Level", String.valueOf(android.os.Build.VERSION.SDK_INT));
				LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			    String locationEnabled = "false";
			    // Only the GPS provider is checked, and the result is sent as the text "true" or
			    // "false".
			    if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			    	locationEnabled = "true";
			    }
			    params.put("GEO_Enabled", locationEnabled);
			} catch (PackageManager.NameNotFoundException e) {
				Log.i(TAG, String.valueOf(e.getMessage()));
			} catch (Exception e) {
				Log.i(TAG, String.valueOf(e.getMessage()));
			}
			
			submitFeedbackTask = new SubmitFeedbackTask(params);
			submitFeedbackTask.execute();
		}	
	}
	
	/**
	 * Inner class, so it uses the fragment's mApp, getActivity and isAdded rather than its own
	 * copies.
	 */
	public class SubmitFeedbackTask extends AsyncTask<Void, Boolean, Boolean> {
		
		private Map<String, String> mParams;
		private ProgressDialog mProgressDialog;
		
		public SubmitFeedbackTask(Map<String, String> params) {
			mParams = params;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled by the user, but no cancel listener is set, so
			// cancelling only closes the dialog while the post keeps running.
			mProgressDialog = ProgressDialog.show(getActivity(), "Sending Feedback", "Please wait...");
			mProgressDialog.setCancelable(true);
		}
		
		@Override 
		protected Boolean doInBackground(Void... nothing) {
			
			String url = mApp.getDataSource().getFeedbackUrl();

			try {
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(url);
		        
		        // The session cookie and the URL both come from the app's data source, so the post
		        // is made with the same session as other requests.
		        httppost.setHeader("Cookie", mApp.getDataSource().getCookie());
		        
		        // A null or empty map sends a post with no body.
		        if (mParams != null && !mParams.isEmpty()) {
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(mParams.size());
		            Set<String> itKeys = mParams.keySet();
		            String k;
		            String v;
		            Iterator<String> itKeysIt = itKeys.iterator();
		            while(itKeysIt.hasNext()) {
		            	k = itKeysIt.next();
		            	v = mParams.get(k);
		            	nameValuePairs.add(new BasicNameValuePair(k, v));
		            }
		            			  
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        }

		        HttpResponse response = httpclient.execute(httppost);

		        // Any status other than 200 is treated as a failure, including other 2xx codes.
		        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		        	return false;
		        }

			} catch (Exception e) {
				// Any exception while building or sending the request, such as a network error, is
				// logged and reported as a failure.
				Log.i(TAG, String.valueOf(e.getMessage()));
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		
		@Override
        protected void onProgressUpdate(Boolean... nothing) {

        }
		
		@Override
		protected void onPostExecute(Boolean success) {
			// Dismissed before the isAdded check, so the dialog is closed even when the result is
			// then ignored.
			mProgressDialog.dismiss();
			
			// The progress dialog can be cancelled and the form left before the post is done; then
			// there is no form to thank for or to pop.
			if(!isAdded()) {
				return;
			}
			
			if(success) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle("Thank You");
				adb.setMessage("Your feedback has been received.");
				adb.setPositiveButton("Continue", null);
				adb.show();
				// The display is popped right after the thank-you dialog is shown. A failure keeps
				// the form open so the user can submit again.
				mApp.getDisplayManager().popDisplay();
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle("Feedback Error");
				adb.setMessage("An error occurred when sending your feedback. Please try again..");
				adb.setPositiveButton("Continue", null);
				adb.show();
			}

		}

	}
	
}
