/*
 * Plays one video or stream URL from the fragment arguments in a VideoView. When the app manifest
 * is present, onCreate lets onActivityCreated start a MediaAsyncTask. That task only hands the URL
 * back, so that onPostExecute can wire the listeners, add a media controller for non-live media
 * and start playback on the UI thread. A loading overlay is shown when the task is built and
 * hidden on prepare, completion or error. onPause cancels an unfinished task, and the host
 * MainActivity's play/pause control drives playback through isPlaying and navBarPlayPause.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.view.NSFragment;

public class MediaPlayerActivity extends NSFragment 
{
	private static final String TAG = "MediaPlayerActivity";
	/**
	 * Holds the current task, whether pending, running or finished; a new one replaces it each
	 * time playback is started.
	 */
	private MediaAsyncTask mediaAsyncTask;
	private String mMediaUrl;
	private String mTitle;
	/**
	 * True only when the LiveStreamVideo argument is exactly the string "true"; it drops the media
	 * controller, sets the host's play/pause button and keeps branding bars in portrait.
	 */
	private boolean isLiveStream;
	/**
	 * Set in onCreate when the manifest is missing and MainActivity.reload() has been called; it
	 * stops onActivityCreated from starting playback.
	 */
	private boolean isReloading;
	private NorleZoApp mApp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)
	{
		View v = inflater.inflate(R.layout.display_media_player, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);		

		mTitle = (String)getArguments().get("DisplayName");
		mMediaUrl = (String)getArguments().get("MediaUrl");
		// The check is case-sensitive, so "TRUE" or a missing argument gives false.
		isLiveStream = "true".equals(getArguments().getString("LiveStreamVideo"));
		
		// A new task starts only if none exists or the last one has finished, so a task that is
		// still pending or running is not duplicated.
		if(isReloading == false && (mediaAsyncTask == null || (mediaAsyncTask != null && mediaAsyncTask.getStatus() == AsyncTask.Status.FINISHED)))
		{
			// getView() is available here because onCreateView has already returned the inflated
			// layout.
			mediaAsyncTask = new MediaAsyncTask(mMediaUrl, mTitle, getView());
			mediaAsyncTask.execute();
		}
		
		// For live streams the host shows its play/pause button in the "PAUSE" state, since the
		// task starts playback on its own.
		if(isLiveStream == true){
			((MainActivity) getActivity()).showPlayPauseButton("PAUSE");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mApp = ((NorleZoApp)getActivity().getApplication());
		
		// A missing manifest triggers a host reload and marks this instance so that it starts no
		// playback.
		if (mApp.getAppManifest() == null){
			((MainActivity) getActivity()).reload();
			isReloading = true;
		}else{
			isReloading = false;
		}
	}	
	
	/**
	 * Starts a fresh task without the isReloading or status checks of onActivityCreated; the view
	 * must already exist, since the task constructor reads it.
	 */
	public void onRestart()
	{
		mediaAsyncTask = new MediaAsyncTask(mMediaUrl, mTitle, getView());
		mediaAsyncTask.execute();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (mediaAsyncTask != null && mediaAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
			// Once an AsyncTask is cancelled its onPostExecute is not run, so the VideoView is
			// never wired or started if the user leaves first.
			mediaAsyncTask.cancel(true);	//interrupt the lookup if we start to navigate away
		}		
	}

	/**
	 * Does no background work: doInBackground returns the URL unchanged, so the task only defers
	 * VideoView setup to onPostExecute on the UI thread.
	 */
	private class MediaAsyncTask extends AsyncTask<Void, Void, String> 
	{    	
		private String mediaUrl;
		private String title;
		private ProgressDialog progressDialog;
		/**
		 * The fragment root view in which the player widgets are looked up.
		 */
		private View v;
		
	    public MediaAsyncTask(String mediaUrl, String title, View v) 
	    {
	        this.mediaUrl = mediaUrl;
	        this.title = title;
	        this.v = v;
	        
	        // Runs on the thread that builds the task, the UI thread from lifecycle callbacks; the
	        // overlay stays visible until a media listener or the catch block hides it.
	        getView().findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
	    }
	 
	    
	    @Override
	    protected String doInBackground(Void... arg0) 
	    {
	    	//nothing to do here - just return 
	        return mediaUrl;    
	    } 
 
	    @Override
	    protected void onPostExecute(String mediaUrl) 
	    {
	    	try
	    	{
	    		RelativeLayout videoContainer = (RelativeLayout) v.findViewById(R.id.videoViewContainer);
	    		videoContainer.setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View view) {
						// do nothing - intercept clicks so the scrollview doesnt pick them up
					}
				});

	    		VideoView videoView = (VideoView) v.findViewById(R.id.media_player_video);
	    		// Uri.parse does not validate its input, so a malformed URL does not throw here.
	    		Uri video = Uri.parse(mediaUrl);
	    		
	    		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer player) {
			    		// Preparation can finish after the fragment's view is destroyed, hence
			    		// both null checks.
			    		if(getView() != null){
			    			LinearLayout loadingContainer = (LinearLayout) getView().findViewById(R.id.loadingContainer);
			    			if(loadingContainer != null){
			    				loadingContainer.setVisibility(View.GONE);
			    			}
			    		}
			    	}
				});
	    		MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {        
			        @Override
			        public void onCompletion(MediaPlayer mp) {
			        	if(getView() != null){
			        		getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);
			        	}
			        }
			    };  		
			    videoView.setOnCompletionListener(onCompletionListener);
			    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			        @Override
			        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			        	// Like onPrepared and onCompletion, this can arrive after the fragment's view
			        	// is gone; then there is nothing to hide or to show the error on.
			        	if(getView() == null){
			        		return true;
			        	}
			        	getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);
						
				        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				        adb.setTitle("Playback Error");
				        adb.setMessage("Unable to play the selected stream at this time.");
				        adb.setPositiveButton("OK", null);
				        adb.show();
			        	
			            return true;	//we handled this, don't call onCompletionListener anyway...
			        }
			    });
			    
			    // live streams get no media controller
			    if(!isLiveStream){
					MediaController mediaController = new MediaController(getActivity());
					mediaController.setAnchorView(videoView);
					videoView.setMediaController(mediaController);
			    }

	    		// Setting the URI begins asynchronous preparation; VideoView accepts start() right
	    		// away and begins playing once prepared.
	    		videoView.setVideoURI(video);
	    		videoView.start();
	    	}
	    	catch (Exception e)
	    	{
    			// Any exception while wiring ends here, such as a missing widget; the overlay is
    			// hidden and the exception text is appended to the dialog message.
    			getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);

		        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		        adb.setTitle("Playback Error");
		        adb.setMessage("Unable to play the selected stream at this time.\n\n" + e.toString());
		        adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int whcih)
					{
					}
				});
		        adb.show();
	    		e.printStackTrace();
	    	}
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Landscape hides the nav bar and branding bars; portrait restores the nav bar and shows
		// branding bars only for live streams.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			((MainActivity) getActivity()).toggleNavBarView(false);
			((MainActivity) getActivity()).toggleTabBrandingAdBars(false);
		}else{
			((MainActivity) getActivity()).toggleNavBarView(true);
			((MainActivity) getActivity()).toggleTabBrandingAdBars(isLiveStream ? true : false);
		}

        super.onConfigurationChanged(newConfig);
    }
	

	@Override
	public boolean isPlaying() {
		// Called by the host while the fragment's view exists.
		VideoView videoView = (VideoView) getView().findViewById(R.id.media_player_video);
		return videoView.isPlaying();
	}	
	
	@Override
	public void navBarPlayPause(String type){
		VideoView videoView = (VideoView) getView().findViewById(R.id.media_player_video);
		// Strings other than "PLAY" and "PAUSE" are ignored.
		if("PLAY".equals(type)){
			videoView.start();
		}else if("PAUSE".equals(type)){
			videoView.pause();
		}
	}
	
}
