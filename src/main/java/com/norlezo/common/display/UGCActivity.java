/*
 * Fragment that runs a form for submitting one user photo or video, together with name, e-mail,
 * phone, title, description and a terms-of-use checkbox. onCreate looks up the display from the
 * app manifest using the DisplayID argument, and onCreateView wires up the form only when that
 * lookup produced a display. Media picked from a library or captured by the camera comes back
 * through onActivityResult, which sets mMediaUri, mIsImage and, for video, mMimeType. onSubmit
 * reads those fields after validateInput passes, sends everything to an upload service in an
 * intent, then saves or erases the contact details in NS_UGCPrefs and clears the form. The
 * CAMERA_ISSUE_DETECTED flag in NorleZoPrefs is shared state that startCaptureIntent and
 * onActivityResult both read.
 */
package com.norlezo.common.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AppManifest;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.model.Location;
import com.norlezo.common.utility.HtmlTemplater;
import com.norlezo.common.utility.MediaUtility;
import com.norlezo.common.utility.StringUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class UGCActivity extends Fragment {
	private static final String TAG = "UGCActivity";
	/**
	 * Static, so one value is shared by every instance of this fragment. onCreate sets it to 1
	 * only on the first creation, when notificationIds is still null.
	 */
	public static int notificationId;
	/**
	 * Also static. onCreate creates the list once and keeps it for later instances.
	 */
	public static ArrayList<String> notificationIds;
	private NorleZoApp mApp;
	private ManifestDisplay mDisplay;
	private String mDisplayID;

	/**
	 * Image results set this to true and video results set it to false. onSubmit checks it first,
	 * so it decides between "image/jpeg" and the video MIME type.
	 */
	private boolean mIsImage;
	/**
	 * The attached media. Null means nothing is attached, which makes validateInput fail with its
	 * first message. clearForm and the onClear confirmation both reset it to null.
	 */
	private Uri 	mMediaUri;
	/**
	 * Destination prepared in startCaptureIntent before the camera starts. It is read only when a
	 * capture result carries no data URI.
	 */
	private Uri 	mCaptureUri;
	/**
	 * Set only when a video path yields a non-empty extension, so it can keep the value from an
	 * earlier video. When it is null, onSubmit sends "video/mpeg".
	 */
	private String 	mMimeType;

	/**
	 * When mDisplay is null (no manifest, or an unknown DisplayID), the layout is returned without
	 * listeners or prefilled values.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
		View v = inflater.inflate(R.layout.display_ugc, container, false);
		
		if (mDisplay != null){    	
	    	TextView tou = (TextView)v.findViewById(R.id.tou_text);
	        
	        // Set underline.
	        SpannableString content = new SpannableString(tou.getText());
	        // The span covers index 0 to the full length, so the whole terms link is underlined. A
	        // flags value of 0 is passed.
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        tou.setText(content);
	        
	        tou.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                displayTermsOfUse(view);
	            }
	        });
	        
	        Button submitBtn = (Button)v.findViewById(R.id.submit_btn);
			submitBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onSubmit(v);
				}
			});

			Button clearBtn = (Button)v.findViewById(R.id.clear_btn);
			clearBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onClear(v);
				}
			});

			ViewGroup addImageViewGroup = (ViewGroup)v.findViewById(R.id.add_image_frame);

			addImageViewGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index of each item is the dialog's item argument in the switch below.
					// Without a camera the list has only two entries, so cases 2 and 3 cannot be
					// chosen.
					CharSequence[] items = {"Image Library", "Video Library", "Camera", "Video"};

	                PackageManager packageManager = getActivity().getPackageManager(); 
	                boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	                
	                if(hasCamera == false) { 
	                	items = new CharSequence[] {"Image Library", "Video Library"};
	                }

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    	builder.setTitle("Pick a media source");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// This is set for every choice, before any picker or camera activity
							// is launched.
							mApp.setNoSplashResume(true);

							switch (item) {
							case 0: {
								// Select picture from library.
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								// The UGC_ACTIVITY_* request codes are matched in onActivityResult. Both
								// image codes share one branch, and both video codes share the
								// other.
								startActivityForResult(Intent.createChooser(intent, "Select Picture"), MainActivity.UGC_ACTIVITY_CHOOSE_PICTURE);
								break;
							}

							case 1: {
								// Select video from library.
								Intent intent = new Intent();
								intent.setType("video/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(Intent.createChooser(intent, "Select Video"), MainActivity.UGC_ACTIVITY_CHOOSE_VIDEO);
								break;
							}

							// The third argument of startCaptureIntent is handed to
							// MediaUtility.getNewMediaFilePath as its media value, together with
							// the content resolver.
							case 2: {
								// Select image from camera.
								startCaptureIntent(MediaStore.ACTION_IMAGE_CAPTURE, MainActivity.UGC_ACTIVITY_TAKE_PHOTO, 
										1001);
								break;
							}

							case 3: {
								// Select video from camera.
								startCaptureIntent(MediaStore.ACTION_VIDEO_CAPTURE, MainActivity.UGC_ACTIVITY_TAKE_VIDEO, 
										1002);
								break;
							}

							}
						}
					});
					builder.show();
				}
			});
			
			// Scroll focused fields into view
			final ScrollView scrollView = (ScrollView)v.findViewById(R.id.ugc_scroll);
			
			View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus we want to put the view in a good position to edit
					if (hasFocus == true)
					{
						// Scrolls so that the focused field's top edge, as reported by getTop, is
						// at the top of the scroll view. Losing focus does nothing.
						scrollView.scrollTo(0, v.getTop());	
					}
				}};
			
			// Set focus change listeners
			EditText nameText			= (EditText)v.findViewById(R.id.name_text);
			EditText emailText			= (EditText)v.findViewById(R.id.email_text);
			EditText phoneText			= (EditText)v.findViewById(R.id.phone_text);
			EditText titleText			= (EditText)v.findViewById(R.id.title_text);
			final EditText descText		= (EditText)v.findViewById(R.id.description_text);
			CheckBox touCheckBox        = (CheckBox) v.findViewById(R.id.tou_checkbox);
			TextView ugcTeaseText       = (TextView) v.findViewById(R.id.tease_text);
			
			// Get saved values.
			SharedPreferences settings = getActivity().getSharedPreferences("NS_UGCPrefs", 0);
			// Only non-empty saved values replace the layout text, so a contact field that was
			// never saved keeps its default.
			if (settings != null){
				if (StringUtils.isNotEmpty(settings.getString("UGCName", "")) == true) {
					nameText.setText(settings.getString("UGCName", "").toString());
				}
				
				if (StringUtils.isNotEmpty(settings.getString("UGCEmail", "")) == true) {
					emailText.setText(settings.getString("UGCEmail", "").toString());
				}
				
				if (StringUtils.isNotEmpty(settings.getString("UGCPhone", "")) == true) {
					phoneText.setText(settings.getString("UGCPhone", "").toString());
				}
			}
			
			nameText.setOnFocusChangeListener(focusChangeListener);
			emailText.setOnFocusChangeListener(focusChangeListener);
			phoneText.setOnFocusChangeListener(focusChangeListener);
			titleText.setOnFocusChangeListener(focusChangeListener);
			descText.setOnFocusChangeListener(focusChangeListener);
			
			// TeaseText is read from the display's settings map.
			ugcTeaseText.setText(mDisplay.getSettings().getSettings().get("TeaseText"));
			
			// On ACTION_DOWN of Enter or D-pad centre, the keyboard is hidden and true is
			// returned, which consumes the key. Key-up events and all other keys return false and
			// pass through.
			descText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean itWorked = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case KeyEvent.KEYCODE_ENTER:
								// Hide the soft keyboard.
								InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(descText.getWindowToken(), 0);
							    itWorked = true;
						    }
					}
					return itWorked;
				}
			 });	
		} 
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The null check makes the static list and counter initialise once per process, not once
		// per fragment.
		if (notificationIds == null) {
			notificationIds = new ArrayList<String>();
			notificationId = 1;
		}

		mApp = (NorleZoApp)getActivity().getApplication();
		// With no manifest, the main activity reloads and mDisplay stays null, which leaves
		// onCreateView's form inert.
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
		} else {
			// Requires fragment arguments holding "DisplayID". The same ID is later sent with the
			// upload.
			mDisplayID = (String)this.getArguments().get("DisplayID");
			mDisplay = mApp.getAppManifest().findDisplayID(mDisplayID);
		}
	}

	/**
	 * Restores the portrait chrome (tab bar shown, branding done button hidden), so leaving this
	 * screen in landscape does not leave the bars hidden.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		((MainActivity)getActivity()).toggleBrandingDoneBtn(false);
		((MainActivity)getActivity()).toggleTabBar(true);
	}
	
	/**
	 * Landscape hides the nav bar and tab bar and shows the branding done button. Any other
	 * orientation reverses all three.
	 */
	public void onConfigurationChanged(Configuration newConfig) { 
	     if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
	    	 ((MainActivity)getActivity()).toggleNavBarView(false);
	    	 ((MainActivity)getActivity()).toggleBrandingDoneBtn(true);
	    	 ((MainActivity)getActivity()).toggleTabBar(false);
	     } else {
	    	 ((MainActivity)getActivity()).toggleNavBarView(true);
	    	 ((MainActivity)getActivity()).toggleBrandingDoneBtn(false);
			 ((MainActivity)getActivity()).toggleTabBar(true);
	     }
	     super.onConfigurationChanged(newConfig);
	}

	/**
	 * requestCode decides which branch of onActivityResult handles the result. The URI from
	 * getNewMediaFilePath is stored in mCaptureUri even when it is not passed to the camera.
	 */
	protected void startCaptureIntent(String actionCode, int requestCode, int media) {		
		Intent i = new Intent(actionCode);
		// mCaptureUri is set before launch even when EXTRA_OUTPUT is not passed. onActivityResult
		// falls back to it when the capture's result carries no data URI. A cancelled capture
		// leaves mMediaUri as it was.
		mCaptureUri = MediaUtility.getNewMediaFilePath(media, this.getActivity().getContentResolver());
		SharedPreferences settings = getActivity().getSharedPreferences("NorleZoPrefs", 0);
		// The flag is stored as the string "true" or "false", not as a boolean, and it defaults to
		// "false" when absent.
		String hasCameraIssue = settings.getString("CAMERA_ISSUE_DETECTED", "false");
		if (hasCameraIssue.equals("true")) {
			i.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri); 
		}
		
		startActivityForResult(i, requestCode);
	}

	/**
	 * Returns the DATA column from the first row the provider returns for the URI. It returns null
	 * for a null URI or when the query yields no cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String path = null;
		if (contentUri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().managedQuery( contentUri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}
		}

		return path;
	}

	@Override
	public void onActivityCreated(Bundle d) {
		super.onActivityCreated(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than RESULT_OK, such as a cancel, is ignored, so the earlier mMediaUri
		// and preview stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
				// Picked image, handled in the same manner as a captured image
				case MainActivity.UGC_ACTIVITY_CHOOSE_PICTURE:
				// Captured image
				case MainActivity.UGC_ACTIVITY_TAKE_PHOTO: {
					mIsImage = true;
					SharedPreferences settings = getActivity().getSharedPreferences("NorleZoPrefs", 0);
					String hasCameraIssue = settings.getString("CAMERA_ISSUE_DETECTED", "false");
					Uri imageUri = null;
					// A camera that wrote to EXTRA_OUTPUT may return a null intent. getData then
					// throws, and the catch leaves imageUri null, so the flag and fallback logic
					// below takes over.
					try {
						imageUri = intent.getData();
					} catch (Exception e) {
						// Leave imageUri null
					}
					// The first image result with no data URI sets CAMERA_ISSUE_DETECTED and asks
					// the user to retry. After that, startCaptureIntent passes EXTRA_OUTPUT, and a
					// later null URI from a capture falls through to mCaptureUri (from a pick, to
					// mMediaUri as it was). Library picks pass the same check, so a pick with no
					// data also sets the flag. Nothing shown sets the flag back to "false".
					if (imageUri == null && hasCameraIssue.equals("false"))
					{
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("CAMERA_ISSUE_DETECTED", "true");
						editor.commit();
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle("UGC device camera issue");
						adb.setMessage("An issue with your device and current OS has been detected for submitting content. " +
								"An attempt has been made to resolve this. Please try to attach a media file again.");
						adb.setCancelable(true);
						adb.setNeutralButton("Ok", null);
						adb.show();
						
					} else {
					
						if (imageUri != null) {
							mMediaUri = imageUri;
						} else if (requestCode == MainActivity.UGC_ACTIVITY_TAKE_PHOTO) {
							mMediaUri = mCaptureUri;
						}

						// mMediaUri is now the returned URI, the one prepared in startCaptureIntent,
						// or for a pick with no data URI the earlier choice.
						String imagePath = getRealPathFromURI(mMediaUri);

						try {
							// Attempt to read the bitmap and shrink it at the same time.
							Bitmap photoBitmap = null;
	
							// Scaled loading.
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size of 8 keeps one pixel in eight along each side. A
							// 3264x2448 photo decodes to 408x306, one sixty-fourth of the pixels,
							// which is enough for the preview.
							options.inSampleSize = 8;
	
							// An unreadable file makes decodeFile return null instead of throwing,
							// so the preview is shown empty. The catch handles exceptions from the
							// view lookups and from decoding.
							photoBitmap = BitmapFactory.decodeFile(imagePath, options);
							
							ImageView ugcImage = (ImageView)getView().findViewById(R.id.add_image_image);
							TextView ugcImageText = (TextView)getView().findViewById(R.id.add_image_text);
							ugcImage.setVisibility(View.VISIBLE);
							ugcImageText.setVisibility(View.GONE);
							ugcImage.setImageBitmap(photoBitmap);
							
						} catch (Exception e) {
							AlertDialog.Builder builder = new AlertDialog.Builder( this.getActivity());
							builder.setMessage("Unable to use the selected picture.")
								   .setTitle("Picture Error")
								   .setPositiveButton("Continue", null);
							builder.show();
						}
					}
					break;
				}

				// Picked video
				case MainActivity.UGC_ACTIVITY_CHOOSE_VIDEO:
				// Captured video
				case MainActivity.UGC_ACTIVITY_TAKE_VIDEO: {
					// Set before the flag check, so even the first-failure path marks the
					// attachment as video.
					mIsImage = false;
					// the resulting video fill be located at URI extra EXTRA_OUTPUT,'output' 
					
					Uri imageUri = null;
					try {
						imageUri = intent.getData();
					} catch (Exception e) {
						// Leave imageUri null
					}
					SharedPreferences settings = getActivity().getSharedPreferences("NorleZoPrefs", 0);
					String hasCameraIssue = settings.getString("CAMERA_ISSUE_DETECTED", "false");
					// Same rule as the image branch: the first result with no data URI only sets
					// the flag and warns. Later null URIs from a capture fall back to mCaptureUri.
					if (imageUri == null && hasCameraIssue.equals("false"))
					{
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("CAMERA_ISSUE_DETECTED", "true");
						editor.commit();
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle("UGC device camera issue");
						adb.setMessage("An issue with your device and current OS has been detected for submitting content. " +
								"An attempt has been made to resolve this. Please try to attach a media file again.");
						adb.setCancelable(true);
						adb.setNeutralButton("Ok", null);
						adb.show();
						
					} else {
					
						// use this URI as the media path
						if (imageUri != null) {
							mMediaUri = imageUri;
						} else if (requestCode == MainActivity.UGC_ACTIVITY_TAKE_VIDEO) {
							mMediaUri = mCaptureUri;
						}
							
						String imagePath = getRealPathFromURI(mMediaUri);
	
						// Get the extension from the selected file (none when the provider gives no
						// path)
						String regex = "(?<=\\.).*$";
						Pattern pattern = Pattern.compile(regex);
						// defaultString turns a null path into "", so find() fails and extension
						// stays null.
						Matcher matcher = pattern.matcher(StringUtils.defaultString(imagePath));
	
						String extension = null;
						if (matcher.find()) {
							// Sets mime type from the file extension
							extension = matcher.group();
						}
	
						// getMimeTypeFromExtension returns null for an extension it does not know.
						// That null reaches mMimeType, and onSubmit then sends "video/mpeg".
						if (StringUtils.isNotEmpty(extension)) {
							MimeTypeMap mtm = MimeTypeMap.getSingleton();
							mMimeType       = mtm.getMimeTypeFromExtension(extension);
						}

						ImageView ugcImage = (ImageView)getView().findViewById(R.id.add_image_image);
						TextView ugcImageText = (TextView)getView().findViewById(R.id.add_image_text);
						// Videos get no thumbnail. The label changes to "Video Selected" and the
						// image view is hidden.
						ugcImageText.setText("Video Selected");
						ugcImageText.setVisibility(View.VISIBLE);
						ugcImage.setVisibility(View.GONE);
					}
				}
				
			}
		}
	}
	
	/**
	 * Checks run in a fixed order, and each later check requires message to still be null, so only
	 * the first failure is reported in a single dialog. With no media and an empty name, the user
	 * sees only "Please add a photo or video." Fields are tested only for being empty.
	 */
	private boolean validateInput() {
		boolean validated = true;
		String message = null;
		
		EditText nameText			= (EditText)getView().findViewById(R.id.name_text);
		EditText emailText			= (EditText)getView().findViewById(R.id.email_text);
		EditText phoneText			= (EditText)getView().findViewById(R.id.phone_text);
		EditText titleText			= (EditText)getView().findViewById(R.id.title_text);
		EditText descText			= (EditText)getView().findViewById(R.id.description_text);
		CheckBox touCheckBox        = (CheckBox) getView().findViewById(R.id.tou_checkbox);
		
		if (validated == true && mMediaUri == null) {
			message     = "Please add a photo or video.";
			validated   = false;
		}
		
		if (message == null && nameText.getText().length() == 0) {
			message   = "Please enter a name.";
			validated = false;
		}
		
		if (message == null && emailText.getText().length() == 0) {
			message   = "Please enter an e-mail address.";
			validated = false;
		}
		
		if (message == null && phoneText.getText().length() == 0) {
			message   = "Please enter a phone number.";
			validated = false;
		}
		
		if (message == null && titleText.getText().length() == 0) {
			message   = "Please enter a title.";
			validated = false;
		}
		
		if (message == null && descText.getText().length() == 0) {
			message   = "Please enter a description.";
			validated = false;
		}
		
		if (message == null && touCheckBox.isChecked() == false) {
			message   = "Please accept the terms of use.";
			validated = false;
		}
		
		if (validated == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(message)
				   .setTitle("Validation Error")
				   .setPositiveButton("Continue", null);
			builder.show();
		}
		
		return validated;
	}
	
	/**
	 * Called after a successful submit. It empties the fields, then refills name, e-mail and phone
	 * from NS_UGCPrefs, so details saved by that submit reappear at once.
	 */
	private void clearForm() {
		mMediaUri = null;
		
		EditText nameText			= (EditText)getView().findViewById(R.id.name_text);
		EditText emailText			= (EditText)getView().findViewById(R.id.email_text);
		EditText phoneText			= (EditText)getView().findViewById(R.id.phone_text);
		EditText titleText			= (EditText)getView().findViewById(R.id.title_text);
		EditText descText			= (EditText)getView().findViewById(R.id.description_text);
		CheckBox touCheckBox        = (CheckBox) getView().findViewById(R.id.tou_checkbox);
		ImageView ugcImage          = (ImageView)getView().findViewById(R.id.add_image_image);
		TextView ugcImageText       = (TextView)getView().findViewById(R.id.add_image_text);
		
		nameText.setText("");
		emailText.setText("");
		phoneText.setText("");
		titleText.setText("");
		descText.setText("");
		
		// Get saved values.
		SharedPreferences settings = getActivity().getSharedPreferences("NS_UGCPrefs", 0);
		if (settings != null){
			if (StringUtils.isNotEmpty(settings.getString("UGCName", "")) == true) {
				nameText.setText(settings.getString("UGCName", "").toString());
			}
			
			if (StringUtils.isNotEmpty(settings.getString("UGCEmail", "")) == true) {
				emailText.setText(settings.getString("UGCEmail", "").toString());
			}
			
			if (StringUtils.isNotEmpty(settings.getString("UGCPhone", "")) == true) {
				phoneText.setText(settings.getString("UGCPhone", "").toString());
			}
		}

		// The terms box is unchecked, so every new submission must accept the terms again.
		touCheckBox.setChecked(false);
		ugcImage.setImageBitmap(null);
		ugcImageText.setText("+ Add Photos or Video");
		
		ugcImage.setVisibility(View.GONE);
		ugcImageText.setVisibility(View.VISIBLE);
	}
	
    /**
     * Fills the terms_of_use.html asset with Ads and Branding settings and the app version, then
     * pushes it as a WebPage display. Any exception along the way shows an error dialog and
     * nothing is pushed.
     */
    public void displayTermsOfUse(View v)
    {
    	InputStream is = null;
    	
    	boolean templateError = false;
    	String html = "";
    	try {    
    		is = getActivity().getAssets().open("terms_of_use.html");
    		html = StringUtility.stringFromStream(is);

    		HtmlTemplater htmlTemplater = new HtmlTemplater(html);
    		
        	AppManifest manifest = mApp.getAppManifest();
        	
        	
    		TreeMap<String, String> parameters = new TreeMap<String, String>();
        	
    		// Both the Ads and Branding groups must exist in the manifest settings. Otherwise the
    		// lookup fails, and the catch below reports the page as not loadable.
    		MapBuilder adsSettings = manifest.getSettings().get("Ads");
    		parameters.put("HowToAdvertiseText", adsSettings.get("HowToAdvertiseText"));
    		parameters.put("HowToAdvertiseEmail", adsSettings.get("HowToAdvertiseEmail"));
    		
    		MapBuilder brandingSettings = manifest.getSettings().get("Branding");
    		parameters.put("FeedbackDescription", brandingSettings.get("FeedbackDescription"));
    		parameters.put("FeedbackEmail", brandingSettings.get("FeedbackEmail"));
    		
    		parameters.put("Version", mApp.getAppVersionName());
    		
    		html = htmlTemplater.applyTemplateTo(parameters);
    				
    	} catch(Exception e) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle("Error");
            adb.setMessage("Unable to load web page: " + "Terms of Use");
            adb.setPositiveButton("Continue", null);
            adb.show();
            templateError = true;
        } finally {
			// The catch also absorbs the failure when the asset never opened and is is still null.
			try {
				is.close();
			} catch (Exception ex) {}
		}
    	
    	// The page is pushed only when templating finished. On error the user stays on the form.
    	if (templateError == false)
        {
			TreeMap<String, String> parameters = new TreeMap<String, String>();
			parameters.put("Html", html);
			parameters.put("DisplayName", "Terms Of Use");
			mApp.getDisplayManager().pushDisplayType("WebPage", parameters, null, true);
        }
    }
    
    /**
     * Asks for confirmation first. OK clears every text field and the attached media and erases
     * NS_UGCPrefs. Unlike clearForm, it does not refill any values and leaves the terms checkbox
     * as it is.
     */
    public void onClear(View v)
    {
        // Clear the user data attached to this account.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("Clear User Data");
		adb.setMessage("Do you wish to clear all user data? This affects all user data used in submission forms for this app.");
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int whcih) {
				View v = getView();
				EditText nameText = (EditText)v.findViewById(R.id.name_text);
				nameText.setText("");
				
				EditText emailText = (EditText)v.findViewById(R.id.email_text);
				emailText.setText("");
				
				EditText phoneText = (EditText)v.findViewById(R.id.phone_text);
				phoneText.setText("");
				
				EditText titleText = (EditText)v.findViewById(R.id.title_text);
				titleText.setText("");
				
				EditText descriptionText = (EditText)v.findViewById(R.id.description_text);
				descriptionText.setText("");
				
				ImageView ugcImage = (ImageView)v.findViewById(R.id.add_image_image);
				ugcImage.setImageBitmap(null);
				ugcImage.setVisibility(View.GONE);
				mMediaUri = null;
				
				TextView ugcImageText = (TextView)v.findViewById(R.id.add_image_text);
				ugcImageText.setVisibility(View.VISIBLE);
				ugcImageText.setText("+ Add Photos or Video");
				
				SharedPreferences settings = getActivity().getSharedPreferences("NS_UGCPrefs", 0);
            	SharedPreferences.Editor editor = settings.edit();	
            	// clear removes every key in NS_UGCPrefs, not just the three contact entries.
            	editor.clear();
            	editor.commit();
			}});
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int whcih) {
			}});
		adb.show();
    }
    
    /**
     * Nothing is sent unless validateInput passes, which guarantees that mMediaUri is non-null for
     * the toString call below.
     */
    public void onSubmit(View v) {
    	if (validateInput() == true)
    	{
	    	TreeMap<String, Object> parameters = new TreeMap<String, Object>();
			
			EditText nameText			 = (EditText)getView().findViewById(R.id.name_text);
			EditText emailText			 = (EditText)getView().findViewById(R.id.email_text);
			EditText phoneText			 = (EditText)getView().findViewById(R.id.phone_text);
			EditText titleText			 = (EditText)getView().findViewById(R.id.title_text);
			EditText descriptionText	 = (EditText)getView().findViewById(R.id.description_text);
			
			String bundlePath = "";
			try {
				// bundlePath becomes this app's package name. If the lookup throws it stays "",
				// and the action becomes ".android.ugc.START_UGC_UPLOAD" with an empty package.
				bundlePath = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0 ).packageName;
			} catch (Exception e) {}
			
			// The action is the package name plus a fixed suffix. For a package "org.sample.app"
			// it is "org.sample.app.android.ugc.START_UGC_UPLOAD". setPackage limits delivery to
			// this app's package.
			Intent i = new Intent(bundlePath + ".android.ugc.START_UGC_UPLOAD").setPackage(bundlePath);
			
			i.putExtra("Name", nameText.getText().toString());
			i.putExtra("Email", emailText.getText().toString());
			i.putExtra("Phone", phoneText.getText().toString());
			i.putExtra("Title", titleText.getText().toString());
			i.putExtra("Description", descriptionText.getText().toString());
			i.putExtra("MediaUri", mMediaUri.toString());
			// MediaPath can be null when the provider query returns no cursor, while MediaUri is
			// always present.
			i.putExtra("MediaPath", getRealPathFromURI(mMediaUri));
			
			// Images are always labelled "image/jpeg", whatever their actual format. Videos use
			// the extension-derived type when there is one, otherwise "video/mpeg".
			if (mIsImage == true) {
				i.putExtra("MimeType", "image/jpeg");
				i.putExtra("MediaType", "image");
			} else if (mMimeType != null) {
				i.putExtra("MimeType", mMimeType);
				i.putExtra("MediaType", "video");
			} else {
				i.putExtra("MimeType", "video/mpeg");
				i.putExtra("MediaType", "video");
			}
	
			i.putExtra("DisplayID", mDisplayID);
			
			Location yourLocation = mApp.getYourLocation();
			if (yourLocation != null) {
				// Coordinates are added only when a location is known, so GeoLat and GeoLon may be
				// absent from the intent.
				i.putExtra("GeoLat", yourLocation.getLatitude());
				i.putExtra("GeoLon", yourLocation.getLongitude());
			}
			
			CheckBox saveDataCheckBox = (CheckBox)getView().findViewById(R.id.save_data_checkbox);
				
			// Checked overwrites the three saved contact values. Unchecked erases all of
			// NS_UGCPrefs. The commit happens before the form is cleared, so clearForm reads the
			// new state.
			boolean addUserData = saveDataCheckBox.isChecked();
			SharedPreferences settings = getActivity().getSharedPreferences("NS_UGCPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			
			if (addUserData)
        	{
            	editor.putString("UGCName", nameText.getText().toString());
            	editor.putString("UGCEmail", emailText.getText().toString());
            	editor.putString("UGCPhone", phoneText.getText().toString());
        	} else {
        		editor.clear();
        	}
			
			editor.commit();
			
			// The service is started on the application context, so the upload does not depend on
			// this fragment staying alive.
			getActivity().getApplicationContext().startService(i);
	
			// Notify the user.
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle("Thank You");
			adb.setMessage("Your information is being uploaded. Please check the notification area to follow the progress of this upload.");
			adb.setPositiveButton("Continue", null);
			adb.show();
			
			// The thank-you dialog is shown first, then the form resets, and a non-root display is
			// popped off the stack afterwards.
			clearForm();
			
			if (((MainActivity)getActivity()).atRootDisplay() == false)
            {
            	mApp.getDisplayManager().popDisplay();
            }	
		}
    }
	
	/**
	 * Inner, non-static task: it reaches the fragment's mApp, so it keeps the fragment referenced
	 * while it runs.
	 */
	public class UGCUploadTask extends AsyncTask<Void, Void, Integer> {
		private Map<String, Object> mUGCParams;
		private boolean   addUserData;
		
		public UGCUploadTask(Map<String, Object> ugcParams, boolean addUserData)
		{
			mUGCParams   = ugcParams;
			this.addUserData = addUserData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... locations) {
			// Runs uploadUGC with the given parameter map on the background thread. The task
			// returns 0 whatever the upload does, and the post-execute step does nothing with it.
			mApp.getDataSource().uploadUGC(mUGCParams);
			return 0;
		}

		@Override
		protected void onProgressUpdate(Void... voids) {
		}

		@Override
		protected void onPostExecute(Integer rc) {
		}
		
	}
	
	/**
	 * Reports zero items, and getView and getItem return null, so any list bound to this adapter
	 * shows nothing.
	 */
	public static class ActivityAdapter extends BaseAdapter {
		@Override public View getView(int position, View view, ViewGroup parent) { return null; }
		@Override public long getItemId(int position) { return position; }
		@Override public Object getItem(int position) { return null; }
		@Override public int getCount() { return 0; }
	}	
}
