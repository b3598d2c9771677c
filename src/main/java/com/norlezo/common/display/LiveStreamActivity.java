/*
 * A screen fragment that plays one live stream, either audio or video, chosen by the "StreamType"
 * argument. onCreate reads the stream URL, description, type and launch flags from the arguments
 * and looks up the manifest display by its ID. onActivityCreated then renders the HTML
 * description, shows the matching controls, and starts playback. Audio is started by sending a URL
 * intent to the app's music player service. Video is started by pushing a MediaPlayer display.
 * After that, the play/pause and stop buttons (onClick) and the navigation bar (navBarPlayPause)
 * drive the currentState machine and send PLAY, PAUSE or STOP intents to the service.
 */
package com.norlezo.common.display;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.view.NSFragment;

import java.util.TreeMap;

public class LiveStreamActivity extends NSFragment implements View.OnClickListener {

	
	/**
	 * Holds the app's own package name, read in onCreate. It is used both as the prefix of every
	 * music player action and as the target package of those intents.
	 */
	private String bundlePath;
	
	/**
	 * currentState starts as PLAYING and becomes STOPPED only through the stop button. A PAUSED
	 * state at destroy time makes onDestroy send STOP.
	 */
	enum State {
		PLAYING, PAUSED, STOPPED
	};
	
	private NorleZoApp mApp;
	
	private ManifestDisplay mDisplay;

	private String displayID;

	private Uri liveStreamURI;

	private String liveStreamURL;

	private String liveStreamType;

	private String liveStreamTitle;

	private String liveStreamDescription;

	private State currentState;

	/**
	 * True only when the "NewFragment" argument is exactly "true". For video, only a fresh launch
	 * pushes the media player from onActivityCreated.
	 */
	private boolean freshLaunch;
	
	/**
	 * Guards the audio URL request so an already running stream is not restarted.
	 */
	private boolean streamPlaying;
	
	public LiveStreamActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (NorleZoApp) getActivity().getApplication();
		displayID = getArguments().getString("DisplayID");
		if (displayID != null) {
			mDisplay = mApp.getAppManifest().findDisplayID(displayID);
		} 
		liveStreamURL = getArguments().getString("AndroidStreamUrl");
		if (liveStreamURL != null) {
			liveStreamURI = Uri.parse(liveStreamURL);
		} 
		liveStreamType = getArguments().getString("StreamType");
		// The title stays null when there is no DisplayID or the manifest has no matching display,
		// so intents and params then carry a null title.
		if (mDisplay != null) {
			liveStreamTitle = mDisplay.getName();
		}
		liveStreamDescription = getArguments().getString("DescriptionHtml");
		// Comparing from the literal means a missing argument yields false instead of throwing.
		freshLaunch = "true".equals(getArguments().getString(
				"NewFragment"));
		streamPlaying = "true" .equals(getArguments().getString(
				"StreamActive")) ;
		// Counts the stream as playing if this display already owns background audio, so
		// onActivityCreated does not send a second URL request to the player service.
		streamPlaying = streamPlaying || (displayID != null && displayID.equals(mApp.getBackgroundAudioDisplayID()));
		// Set to PLAYING before any playback is requested, so the controls start in the playing
		// state.
		currentState = State.PLAYING;
		bundlePath = "";
		try {
			// Any lookup failure is swallowed and bundlePath keeps its initial value.
			bundlePath = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).packageName;
		} catch (Exception e) {
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.display_live_stream, container, false);
		
		// Video plays in a separate MediaPlayer display, so this screen only offers a play icon
		// for it.
		if ("Video" .equals(liveStreamType)) {
			((ImageView)v.findViewById(R.id.play_pause_img)).setImageResource(R.drawable.ic_media_play);
		} 
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = this.getView();
		WebView nowPlayingDesc = (WebView)v.findViewById(R.id.now_playing_desc);
		// A null base URL means the description is rendered as standalone HTML.
		nowPlayingDesc.loadDataWithBaseURL(null,liveStreamDescription, "text/html", "UTF-8", "");
		toggleLiveStreamType(liveStreamType);
		if (liveStreamType.equals("Video")) {
			if (freshLaunch) {
				launchMediaPlayer();
			}
			((MainActivity)getActivity()).toggleLiveStreamPlayPause(true); 
		} else if (liveStreamType.equals("Audio")) {
			// For example, with StreamActive "false" but this display already owning background
			// audio, streamPlaying is true and no URL intent is sent.
			if (!streamPlaying) {
				streamPlaying = true;
				loadFeed(liveStreamType);
			}
			((MainActivity)getActivity()).toggleLiveStreamPlayPause(true); 
		}
		Button btn = (Button)v.findViewById(R.id.play_pause_btn);
		btn.setOnClickListener(this);
		btn = (Button)v.findViewById(R.id.stop_btn);
		btn.setOnClickListener(this);
		
	}
	
	private void launchMediaPlayer()
	{
	       // Show the Media Player
        
        TreeMap<String, String> params = new TreeMap<String, String>();
        
        params.put("DisplayName", liveStreamTitle);
        params.put("LiveStreamVideo", "true");
        params.put("MediaUrl", liveStreamURL);
        
        // The params map carries the title, a live-video flag and the URL, and the current display
        // is passed along with them.
        mApp.getDisplayManager().pushDisplayType("MediaPlayer", params, mDisplay, true, true);

	}
	
	/**
	 * Shows both containers for audio but hides stop for video, whose stopping happens inside the
	 * media player. Any other type leaves the layout untouched.
	 */
	private void toggleLiveStreamType(String liveStreamType) {
		View playPauseContainer, stopContainer; 
		View v = this.getView();
		
		View  mediaControlsContainer = v.findViewById(R.id.media_controls);
		if ("Audio".equals(liveStreamType)) {
			playPauseContainer = mediaControlsContainer.findViewById(R.id.play_pause_btn_container);
			playPauseContainer.setVisibility(View.VISIBLE);
			stopContainer = mediaControlsContainer.findViewById(R.id.stop_btn_container);
			stopContainer.setVisibility(View.VISIBLE);
		} else if ("Video".equals(liveStreamType)) {
			playPauseContainer = mediaControlsContainer.findViewById(R.id.play_pause_btn_container);
			playPauseContainer.setVisibility(View.VISIBLE);
			stopContainer = mediaControlsContainer.findViewById(R.id.stop_btn_container);
			stopContainer.setVisibility(View.GONE);
		}
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A stream that is still playing is left running in the service. Only a paused one is
		// stopped when the fragment goes away.
		if (currentState == State.PAUSED) {
			getActivity().startService(new Intent(bundlePath + ".android.musicplayer.action.STOP").setPackage(bundlePath));
		}
	}

	
	public void togglePlayPause(Button b) {
		ViewGroup controlsView = (ViewGroup)b.getParent();
		ImageView icon = (ImageView)controlsView.findViewById(R.id.play_pause_img);
		// Cycles PLAYING to PAUSED, and both PAUSED and STOPPED to PLAYING. The icon shows the
		// action the next press performs.
		if (currentState == State.PLAYING) {
			icon.setImageResource(R.drawable.ic_media_play);
			currentState = State.PAUSED;
		} else if (currentState == State.PAUSED){
			icon.setImageResource(R.drawable.ic_media_pause);
			currentState = State.PLAYING;
		} else if (currentState == State.STOPPED){
			icon.setImageResource(R.drawable.ic_media_pause);
			currentState = State.PLAYING;
		}
	}
	
	private void loadFeed(String liveStreamType) {
		
		if ("Audio".equals(liveStreamType)) {
			// Sends the stream URI as data, with the display ID and title as extras, through the
			// application context. It then tells MainActivity that this display's live stream is
			// active.
			Intent i = new Intent(bundlePath + ".android.musicplayer.action.URL").setPackage(bundlePath);
			i.setData(liveStreamURI);
			i.putExtra("DisplayID", displayID);
			i.putExtra("MediaTitle", liveStreamTitle);
			getActivity().getApplicationContext().startService(i);
			((MainActivity)getActivity()).toggleLiveStream(true, displayID); 
		}

	}

	@Override
	public void navBarPlayPause(String action) {
    	// A PLAY from PAUSED resumes, a PLAY from STOPPED reloads the URL, and a PLAY while
    	// already PLAYING sends nothing. PAUSE always sends the intent.
    	if ("Audio" .equals(liveStreamType)) {
			if ("PLAY".equals(action)){
				if (currentState == State.PAUSED) {
					getActivity().startService(new Intent(bundlePath + ".android.musicplayer.action.PLAY").setPackage(bundlePath));
				} else if (currentState == State.STOPPED) {
					loadFeed("Audio");
				}
				currentState = State.PLAYING;
			} else if ("PAUSE".equals(action)){
				getActivity().startService(new Intent(bundlePath + ".android.musicplayer.action.PAUSE").setPackage(bundlePath));
				currentState = State.PAUSED;
			}
		}
		else if ("Video" .equals(liveStreamType)) {
			launchMediaPlayer();
		}
	}

	@Override
	public boolean isPlaying() {
		return currentState == State.PLAYING;
	}

	@Override
	public boolean isAudioStream() {
		return "Audio".equals(liveStreamType);
	}
	
	@Override
	public boolean shouldShowPause() {
		// The pause control is offered only for audio, matching isAudioStream.
		return  "Audio".equals(liveStreamType);
	}


	public boolean isPaused() {
		return currentState == State.PAUSED;
	}
	
	@Override
	public void onClick(View v) {
		ViewGroup parentView = (ViewGroup)v.getParent();
		// Buttons are told apart by identity against views found in the clicked view's parent, so
		// both buttons must share a parent.
		if (v == (Button)parentView.findViewById(R.id.play_pause_btn)) {
			if ("Audio" .equals(liveStreamType)) {
				// The service action is chosen from the state before togglePlayPause flips it. For
				// example, PAUSED sends PLAY and then becomes PLAYING.
				if (currentState == State.PAUSED) {
					((MainActivity)getActivity()).toggleLiveStream(true, displayID); 
					getActivity().startService(new Intent(bundlePath + ".android.musicplayer.action.PLAY").setPackage(bundlePath));
				} else if (currentState == State.PLAYING) {
					getActivity().startService(new Intent(bundlePath + ".android.musicplayer.action.PAUSE").setPackage(bundlePath));
					((MainActivity)getActivity()).toggleLiveStream(false, null); 
				} else if (currentState == State.STOPPED) {
					((MainActivity)getActivity()).toggleLiveStream(false, null); 
					loadFeed("Audio");
				}
				togglePlayPause((Button)v);
			}
			else if ("Video" .equals(liveStreamType)) {
				launchMediaPlayer();
			}
		} else if (v == (Button)parentView.findViewById(R.id.stop_btn)) {
			// The play/pause icon is looked up from the stop button's grandparent, which the
			// layout must share with that icon.
			ViewGroup controlsView = (ViewGroup)v.getParent().getParent();
			ImageView icon = (ImageView)controlsView.findViewById(R.id.play_pause_img);
			icon.setImageResource(R.drawable.ic_media_play);
			currentState = State.STOPPED;
			((MainActivity)getActivity()).toggleLiveStream(false, null); 
			getActivity().startService(new Intent(bundlePath + ".android.musicplayer.action.STOP").setPackage(bundlePath));
		} 

	}

}
