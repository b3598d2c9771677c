/*
 * Shows a set of images as a slideshow in a ViewFlipper. onCreate looks up the display and RSS
 * channel named in the arguments and reads the animation and caption settings. onActivityCreated
 * then builds parallel lists of image URLs and labels and starts RetrieveImagesTask. The task
 * loads each bitmap from the data cache and publishes it to be added as a flipper child, then
 * signals that loading is done. When animating, it keeps publishing ticks that advance the slide
 * until it is cancelled. mIsPlaying is shared with the task and hides the arrows while set.
 * onPause and onStop cancel the task, and onResume reloads the images from scratch.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.utility.IntegerUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageDisplayActivity extends Fragment {
	
	private final static String TAG = "ImageDisplayActivity";
	
	private NorleZoApp mApp;
	private ManifestDisplay mDisplay;
	private RssChannel mRssChannel;
	private ProgressDialog mProgressDialog;
	private RetrieveImagesTask imagesTask;
	private boolean mIsAnimation;
	private int mAnimationSpeed;
	/**
	 * Parallel to mImageLabels: index i in both lists describes flipper child i, and
	 * setCurrentIndex relies on that.
	 */
	private List<String> mImageUrls;
	private List<String> mImageLabels;
	/**
	 * While true, both arrows are hidden and onBack and onForward do nothing.
	 */
	private boolean mIsPlaying;
	private boolean mHideCaptions;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
		
		View v = inflater.inflate(R.layout.display_image_display, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // mDisplay stays null when onCreate took the reload path, and then nothing is set up.
	    if(mDisplay != null) {
	    	
	    	collectImageUrlsFromFeed();
	      
	    	View v = getView();
	    	
	    	((ImageView) v.findViewById(R.id.image_display_forward)).setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					onForward(v);
				}
	    	});
			
	    	((ImageView) v.findViewById(R.id.image_display_back)).setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					onBack(v);
				}
	    	});
			
	    	ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.image_display_flipper);
	      
			// With no images an error dialog is shown, both arrows are hidden and no task is
			// started.
			if(mImageUrls.size() == 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle("Image Retrieval Error");
				adb.setMessage("Sorry, the images for this view cannot be found.");
				adb.setPositiveButton("OK", null);
				adb.show();
						
				v.findViewById(R.id.image_display_back).setVisibility(View.GONE);
				v.findViewById(R.id.image_display_forward).setVisibility(View.GONE);
				
			} else {
				// The interval is used only by ViewFlipper's own flipping in onPlay. The slideshow
				// normally advances through the task's "playing" ticks.
				flipper.setFlipInterval(mAnimationSpeed);  
			      
				// With a single image there is nothing to step to, so both arrows are hidden.
				if(mImageUrls.size() <= 1) {
					v.findViewById(R.id.image_display_back).setVisibility(View.GONE);
					v.findViewById(R.id.image_display_forward).setVisibility(View.GONE);
				} else {
					if(mIsAnimation) {
						mIsPlaying = true;
					}
				}
			      
				TextView imageLabel = (TextView) v.findViewById(R.id.image_label_txt);
				imageLabel.setVisibility(mHideCaptions ? View.GONE : View.VISIBLE);
				
				imagesTask = new RetrieveImagesTask(getActivity(), mApp, mImageUrls, mImageLabels, mIsAnimation, getView());
				imagesTask.execute();		      			
			}
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (NorleZoApp) getActivity().getApplication();
        
        if(mApp.getAppManifest() == null) {
        	((MainActivity) getActivity()).reload();      	
        } else {
        	// The display is found by the "DisplayID" argument and the channel by "ChannelID". A
        	// null channel makes collectImageUrlsFromFeed use fixed images instead.
        	mDisplay = mApp.getAppManifest().findDisplayID((String)getArguments().get("DisplayID"));
        	mRssChannel = mApp.getChannelManager().getChannel((String)getArguments().get("ChannelID"));
        	
        	Map<String, String> settings = mDisplay.getSettings().getSettings();
        	// Boolean.valueOf is true only for "true" in any case. A missing setting gives false.
        	mIsAnimation = Boolean.valueOf(settings.get("IsAnimation"));
        	mAnimationSpeed = IntegerUtility.valueOf(settings.get("AnimationSpeed"));
        	mHideCaptions = Boolean.valueOf(settings.get("HideCaptions"));
        }
	}
	
	/**
	 * Without a channel, each "FixedImages" map adds its "Url" and "Title". Otherwise each RSS
	 * item adds its "Original" image, or its default image if there is none, labelled with the
	 * item's description. Items with neither image are skipped, so three items with the middle one
	 * lacking both images give two URLs.
	 */
	private void collectImageUrlsFromFeed() {
		mImageUrls = new ArrayList<String>();
		mImageLabels = new ArrayList<String>();
		
		if(mRssChannel == null) {
			List<Map<String, String>> fixedImages = mDisplay.getSettings().getComplexSettings().get("FixedImages");
			
			if(fixedImages != null) {
				for(Map<String, String> fixedImage : fixedImages) {
					mImageUrls.add(fixedImage.get("Url"));
					mImageLabels.add(fixedImage.get("Title"));
				}
			}
			
		} else {
			String imageUrl;

			for(RssChannelItem item : mRssChannel.getItems()) {

				imageUrl = item.getImageUrl("Original");

				if(imageUrl == null) {
					imageUrl = item.getImageUrl();
				}

				if(imageUrl != null) {
					mImageUrls.add(imageUrl);
					mImageLabels.add(item.getDescription());
				}
			}
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A task that onPause or onStop cancelled loads the images again, and autoplay starts again
		// once they are loaded.
		if(imagesTask != null && imagesTask.isCancelled()) {
			((ViewFlipper) getView().findViewById(R.id.image_display_flipper)).removeAllViews();
			// The flipper is emptied just above so the reloaded bitmaps are not appended after the
			// old children.
			imagesTask = new RetrieveImagesTask(getActivity(), mApp, mImageUrls, mImageLabels, mIsAnimation, getView());
			imagesTask.execute();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
			
		// Cancels here only while playing. A task that is still loading is left to onStop.
		if(mIsPlaying) {
			mIsPlaying = false;
			
			if(!imagesTask.isCancelled() && imagesTask.getStatus() != AsyncTask.Status.FINISHED) {
				imagesTask.cancel(true);
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(mIsPlaying) {
			mIsPlaying = false;
		}
		
		// Cancels any unfinished task, loading or playing, so that onResume finds it cancelled and
		// starts a fresh one.
		if(imagesTask != null) {
			if(imagesTask.getStatus() != AsyncTask.Status.FINISHED && !imagesTask.isCancelled()) {
				imagesTask.cancel(true);
			}
		}
	}
	
	private void updateControls() {
		updateControls(getView());
	}
	
	/**
	 * While playing, both arrows are hidden. Otherwise back is hidden on the first image and
	 * forward on the last. For example, with four images at index 3, back is shown and forward is
	 * hidden.
	 */
	private void updateControls(View v) {
		if(mIsPlaying) {
			View backArrow = v.findViewById(R.id.image_display_back);
			backArrow.setVisibility(View.GONE);

			View forwardArrow = v.findViewById(R.id.image_display_forward);
			forwardArrow.setVisibility(View.GONE);

		} else {
			int currentIndex = getCurrentIndex(v);
			if(currentIndex != -1) {
				View backArrow = v.findViewById(R.id.image_display_back);
				backArrow.setVisibility(currentIndex == 0 ? View.GONE : View.VISIBLE);
				
				View forwardArrow = v.findViewById(R.id.image_display_forward);					
				forwardArrow.setVisibility(currentIndex < mImageUrls.size() - 1 ? View.VISIBLE : View.GONE);	
			}
		}
	}
	
	public int getCurrentIndex() {
		return getCurrentIndex(getView());
	}
	
	public int getCurrentIndex(View v) {
		// Returns -1 only when no view is given, and updateControls then leaves the arrows
		// unchanged.
		if(v == null) {
			return -1;
		} else {
			ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.image_display_flipper);
			return flipper.getDisplayedChild();
		}
	}
	
	/**
	 * Wraps to the start: with three images, index 2 moves to 0.
	 */
	public void playingNext() {
		int idx = getCurrentIndex() + 1;
		if(idx >= mImageUrls.size()) {
			idx = 0;
		}
		setCurrentIndex(idx);
	}
	
	public void setCurrentIndex(int index) {
		
		ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.image_display_flipper);
		flipper.setDisplayedChild(index);
		
		TextView imageLabel = (TextView) getView().findViewById(R.id.image_label_txt);
		// The label is set only when there are labels, and index must then be within mImageLabels.
		if(mImageLabels != null && mImageLabels.size() > 0) {
			imageLabel.setText(mImageLabels.get(index));
		}
		
		updateControls();
	}
	
	public void onBack(View v) {
		if(!mIsPlaying) {
			// Clamped at the first image, so back from index 0 stays at 0.
			int newIndex = Math.max(0, getCurrentIndex() - 1);
			setCurrentIndex(newIndex);
		}
	}
	
	public void onForward(View v) {
		if(!mIsPlaying) {
			// Clamped at the last image, so forward from the end stays there.
			int newIndex = Math.min(mImageUrls.size() - 1, getCurrentIndex() + 1);
			setCurrentIndex(newIndex);
		}
	}
	
	//Play/Stop is deactivated.
	public void onPlay(View v) {
		
	    // Switches ViewFlipper's own timed flipping on or off at the interval set in
	    // onActivityCreated, separately from the task's ticks.
	    ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.image_display_flipper);
	    if(mIsPlaying) {
	    	flipper.stopFlipping();
	    } else {
	    	flipper.startFlipping();
	    }
	    
	    mIsPlaying = !mIsPlaying;
	    
	    updateControls();
		 
	}
	
	/**
	 * Carries one progress message from doInBackground to onProgressUpdate: a type string matching
	 * one of the three constants, a caption, and a bitmap when one has been loaded.
	 */
	private class ViewFlipperHelper {
		
		public final String LOADING = "loading";
		public final String PLAYING = "playing";
		public final String DONE_LOADING = "loaddone";
		
		private String type;
		private String caption;
		private Bitmap bitmap;
		
		public ViewFlipperHelper(String type, String caption, Bitmap bitmap) {
			this.type = type;
			this.caption = caption;
			this.bitmap = bitmap;
		}
		
		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = caption;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
	}
	
	/**
	 * Loads the images and then, when animating, drives the slideshow until cancelled.
	 */
	public class RetrieveImagesTask extends AsyncTask<Void, ViewFlipperHelper, Integer> {
			
		private Context mContext;
		private NorleZoApp mApp;
		private List<String> mImageUrls;
		private boolean isAnimation;
		private int animationSpeed;
		
		private ProgressBar subProgressBar;
		private View v;
		
		public RetrieveImagesTask(Context context, NorleZoApp app, List<String> imageUrls, List<String> imageLabels, boolean isAnimation, View v) {
			mContext = context;
			mApp = app;
			this.isAnimation = isAnimation;
			mImageUrls = imageUrls;
			this.v = v;
		}
			
		@Override
		protected void onPreExecute() {  
			
			if(isAnimation) {
				// Copied from the fragment only when animating. Otherwise it stays 0 and the tick
				// loop does not run.
				animationSpeed = mAnimationSpeed;
			}
			
			getView().findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.loadingContainer).findViewById(R.id.pull_to_refresh_text)).setText("Loading Images...");
			
			subProgressBar = (ProgressBar) ((LinearLayout) getView().findViewById(R.id.loadingContainer)).findViewById(R.id.subProgressBar);
			// One step per URL, advanced as each bitmap is added to the flipper.
			subProgressBar.setMax(mImageUrls.size());
			subProgressBar.setProgress(0);
		}

		@Override
		protected Integer doInBackground(Void... nothing) {
			
			Bitmap imageBitmap;
			for(String imageUrl : mImageUrls) {
				// URLs are processed in list order, so flipper child i shows the bitmap for
				// mImageUrls entry i.
				imageBitmap = mApp.getDataCache().retrieveCachedBitmap(imageUrl);
				publishProgress(new ViewFlipperHelper("loading", "", imageBitmap));
			}
				
			publishProgress(new ViewFlipperHelper("loaddone", "", null));
			
			if(isAnimation) {
				// This loop ends only when the task is cancelled, so an animating task never
				// finishes on its own and stays running until onPause or onStop cancels it. The
				// sleep length sets the slide interval in milliseconds.
				while(!isCancelled()) {
					SystemClock.sleep(animationSpeed);
					publishProgress(new ViewFlipperHelper("playing", "", null));
				}				
			}
			
		    return(0);
		  }
		  
		@Override
		protected void onProgressUpdate(ViewFlipperHelper... helper) {

			ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.image_display_flipper);
			
			// Messages that arrive after cancellation are dropped, so a cancelled task does not
			// add views or advance slides.
			if(!isCancelled()) {
				if(helper[0].LOADING.equals(helper[0].getType())) {
					ImageView imageView = new ImageView(mContext);
					imageView.setImageBitmap(helper[0].getBitmap());
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					flipper.addView(imageView,	new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
					updateControls();
					subProgressBar.incrementProgressBy(1);
				} else if(helper[0].PLAYING.equals(helper[0].getType())) {
					if(!isCancelled()) {
						playingNext();
					}
				} else if(helper[0].DONE_LOADING.equals(helper[0].getType())) {
					// After the last bitmap, the loading panel is hidden, play mode is entered
					// when animating, and the first image and its label are shown.
					getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);
					if(isAnimation) {
						mIsPlaying = true;
					}
					setCurrentIndex(0);
				}
			}
		}
		
		/**
		 * Nothing to do here: each result is handled as it is published in onProgressUpdate.
		 */
		@Override
		protected void onPostExecute(Integer result) {
		}
	}	
}
