/*
 * Plays one audio stream at a time in the background, driven by start intents. onStartCommand
 * strips the package-specific action prefix and dispatches to playUrl, play, pause or stop.
 * playUrl builds a MediaPlayer that prepares asynchronously; onPrepared starts playback if it is
 * still wanted, and play starts only once audio focus is granted. Focus changes pause, duck or
 * resume the player through the MusicFocusable methods. An error, completion or STOP releases the
 * player, abandons focus, leaves the foreground and stops the service.
 */
package com.norlezo.kwch;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.norlezo.common.media.MusicFocusable;

/**
 * Plays a live audio stream in the background. It takes the actions
 * "<package>.android.musicplayer.action.URL" (the stream Uri as data, extras DisplayID and
 * MediaTitle), "...PLAY", "...PAUSE" and "...STOP". While a stream is loaded it runs in the
 * foreground with a notification that reopens the app on the stream's display.
 */
public class MyService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MusicFocusable {

	private static final String TAG = "MyService";

	private static final String ACTION_PREFIX = ".android.musicplayer.action.";
	private static final int NOTIFICATION_ID = 1;
	// volume while another app holds audio focus but lets this one play quietly
	private static final float DUCK_VOLUME = 0.1f;

	private MediaPlayer mPlayer;
	private boolean mPrepared;
	// whether the stream should play once prepared or once audio focus returns
	private boolean mPlayWanted;
	private String mDisplayID;
	private String mTitle;

	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				onGainedAudioFocus();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				onLostAudioFocus(false);
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				onLostAudioFocus(true);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an action without this package's prefix, does nothing.
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// killing it.
		String action = (intent != null) ? intent.getAction() : null;
		String prefix = getPackageName() + ACTION_PREFIX;
		if (action == null || !action.startsWith(prefix)) {
			return START_NOT_STICKY;
		}
		// For example, in package com.norlezo.kwch the action
		// com.norlezo.kwch.android.musicplayer.action.PLAY leaves PLAY.
		action = action.substring(prefix.length());

		if (action.equals("URL")) {
			playUrl(intent.getData(), intent.getStringExtra("DisplayID"), intent.getStringExtra("MediaTitle"));
		} else if (action.equals("PLAY")) {
			play();
		} else if (action.equals("PAUSE")) {
			pause();
		} else if (action.equals("STOP")) {
			stop();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void playUrl(Uri uri, String displayID, String title) {
		// Any earlier stream is released first, so a new URL replaces it; a null Uri stops the
		// service altogether.
		releasePlayer();
		if (uri == null) {
			stop();
			return;
		}
		mDisplayID = displayID;
		mTitle = title;
		// Set before preparing, so onPrepared starts playback without a separate PLAY.
		mPlayWanted = true;
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setDataSource(this, uri);
			mPlayer.prepareAsync();
			// The notification is shown while the stream is still preparing. Any exception in the
			// steps above goes to stop instead.
			startForeground(NOTIFICATION_ID, buildNotification());
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + uri + ": " + e);
			stop();
		}
	}

	private void play() {
		mPlayWanted = true;
		// Before preparation only the wish is recorded, and onPrepared calls back here. Full
		// volume is restored in case an earlier duck lowered it.
		if (mPrepared && !mPlayer.isPlaying() && requestAudioFocus()) {
			mPlayer.setVolume(1.0f, 1.0f);
			mPlayer.start();
		}
	}

	private void pause() {
		// Clearing the wish keeps onPrepared and a regained focus from restarting playback.
		mPlayWanted = false;
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	private void stop() {
		mPlayWanted = false;
		releasePlayer();
		// The player is released before focus is abandoned and the notification removed. stopSelf
		// leads to onDestroy, whose second release finds mPlayer null and does nothing.
		mAudioManager.abandonAudioFocus(mFocusListener);
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Cleared even when there was no player, so the mPrepared checks in play, pause and the
		// focus handlers fail once the player is gone.
		mPrepared = false;
	}

	private boolean requestAudioFocus() {
		// Asks for lasting focus on the music stream. Unless the request is granted, play does not
		// start the player.
		return mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * The notification reopens the app's launch activity, which shows the stream's display again.
	 */
	private Notification buildNotification() {
		// The display ID travels as the extra BackgroundAudioDisplayID. FLAG_UPDATE_CURRENT
		// replaces the extras of an earlier pending intent with request code 0, so the
		// notification points at the latest stream.
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setComponent(new ComponentName(this, getPackageName() + ".LaunchActivity"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("BackgroundAudioDisplayID", mDisplayID);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_media_play);
		builder.setContentTitle(mTitle);
		builder.setContentText("Now playing");
		builder.setContentIntent(pi);
		builder.setOngoing(true);
		return builder.getNotification();
	}

	// MediaPlayer listeners

	public void onPrepared(MediaPlayer player) {
		mPrepared = true;
		if (mPlayWanted) {
			play();
		}
	}

	public boolean onError(MediaPlayer player, int what, int extra) {
		Log.e(TAG, "Stream error " + what + "/" + extra);
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void onCompletion(MediaPlayer player) {
		// A stream that ends is handled like STOP.
		stop();
	}

	// MusicFocusable

	public void onGainedAudioFocus() {
		// A focus gain before preparation is ignored; onPrepared starts playback itself.
		if (mPrepared) {
			mPlayer.setVolume(1.0f, 1.0f);
			if (mPlayWanted && !mPlayer.isPlaying()) {
				mPlayer.start();
			}
		}
	}

	public void onLostAudioFocus(boolean canDuck) {
		if (!mPrepared) {
			return;
		}
		// Ducking only lowers the volume to DUCK_VOLUME and keeps playing; onGainedAudioFocus
		// restores 1.0.
		if (canDuck) {
			mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else if (mPlayer.isPlaying()) {
			// mPlayWanted stays, so the stream resumes when focus returns
			mPlayer.pause();
		}
	}
}
