/*
 * Checks the gallery, player and live stream displays, each reached through the More grid from a
 * fresh launch. The tests play the system's part around the app: they answer video callbacks by
 * hand through ShadowVideoView's listeners, and take the service intents the app starts off the
 * application's queue. They hand those intents to a MyService built by Robolectric, and replace
 * stub-server handlers to slow or change what the app fetches. Ordinary waits use JobSupport's
 * timed idling, while the autoplaying gallery is driven one looper task at a time by stepUntil.
 */
package com.norlezo.kwch;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.ImageDisplayActivity;
import com.norlezo.common.display.LiveStreamActivity;
import com.norlezo.common.display.MediaPlayerActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.display.StoryListActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ContentServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Image gallery (J8), media player (J9) and live stream (J10), opened from the More grid. The
 * stream audio plays in MyService, which gets the intents the app starts as the system would
 * deliver them; Robolectric's players stand in for the platform's (prepared and error callbacks).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobTest {

	/**
	 * A fresh launch before every test.
	 */
	private LaunchActivity mActivity;

	@Before
	public void launch() throws Exception {
		mActivity = JobSupport.launch();
	}

	@Test
	public void galleryShowsFeedImagesWithCaptionsAndArrows() throws Exception {
		final View v = JobSupport.openFromMore(mActivity, "Photos", ImageDisplayActivity.class).getView();
		JobSupport.waitFor("images loaded", new Callable<Boolean>() {
			public Boolean call() {
				// The loading container hides once the gallery has its images.
				return v.findViewById(R.id.loadingContainer).getVisibility() == View.GONE;
			}
		});
		// one image per item of the photos feed, fetched from the server replacement
		ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.image_display_flipper);
		// Four items in the feed give four images.
		assertEquals(4, flipper.getChildCount());
		assertNotNull(((BitmapDrawable) ((ImageView) flipper.getChildAt(3)).getDrawable()).getBitmap());
		TextView caption = (TextView) v.findViewById(R.id.image_label_txt);
		assertEquals(0, flipper.getDisplayedChild());
		assertTrue(caption.getText().toString(), caption.getText().toString().contains("sunset at Cheney Lake"));
		// The back arrow hides on the first image, as the forward arrow does on the last.
		assertEquals(View.GONE, v.findViewById(R.id.image_display_back).getVisibility());

		v.findViewById(R.id.image_display_forward).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(caption.getText().toString().contains("wall cloud formed west of Hutchinson"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.image_display_back).getVisibility());
		v.findViewById(R.id.image_display_forward).performClick();
		v.findViewById(R.id.image_display_forward).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals(View.GONE, v.findViewById(R.id.image_display_forward).getVisibility());
	}

	@Test
	public void storyVideoPlaysInPlayerAndPlayerErrorIsShown() throws Exception {
		// on a mobile network stories link their low-rate video
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is set by reflection for code that reads
		// getTypeName.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		// Makes the mobile network the active one before the story loads.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		JobSupport.tapIcon(mActivity, "More");
		JobSupport.tapIcon(mActivity, "More News");
		JobSupport.tapIcon(mActivity, "Newscasts");
		// The Newscasts list must have at least one row before its first row is tapped.
		ListView rows = JobSupport.waitForRows((ListView) JobSupport.waitForTop(mActivity, StoryListActivity.class).getView().findViewById(android.R.id.list), 1);
		JobSupport.tapRow(rows, 0);
		StoryActivity story = JobSupport.waitForTop(mActivity, StoryActivity.class);

		// the story page's "Play Video" link, as the user taps it
		View first = JobSupport.waitForStoryPage(story, 0, "href=\"idvideo:");
		// Captures the whole idvideo link out of the page's HTML.
		Matcher link = Pattern.compile("href=\"(idvideo:[^\"]+)\"").matcher(JobSupport.html(first));
		assertTrue(link.find());
		String mediaUrl = "http://feeds.alerts-host.example/media/evening-newscast-low.mp4";
		// The link is the low-rate media URL with its scheme swapped to idvideo.
		assertEquals(mediaUrl.replace("http:", "idvideo:"), link.group(1));
		// A real request to the stub server, to show the linked file is served.
		assertEquals(200, status(mediaUrl));
		JobSupport.pauseBetweenTaps();
		WebView page = JobSupport.webView(first);
		// Passing the link to the page's WebViewClient is the user's tap; true means the app
		// handled the link itself and opened the player.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));

		View v = JobSupport.waitForTop(mActivity, MediaPlayerActivity.class).getView();
		ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.media_player_video));
		assertEquals(mediaUrl, video.getVideoURIString());
		// The video is started as soon as the player opens.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.VISIBLE, v.findViewById(R.id.loadingContainer).getVisibility());
		// The app's prepared listener is called by hand, with no MediaPlayer, and hides the
		// loading container.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, v.findViewById(R.id.loadingContainer).getVisibility());

		// A server-died error while the player is on top shows the playback error dialog.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		AlertDialog error = JobSupport.waitForDialog("Playback Error");
		assertEquals("Unable to play the selected stream at this time.", JobSupport.dialogMessage(error));

		// an error that arrives once the player is left shows nothing
		error.dismiss();
		JobSupport.pressBackKey(mActivity);
		JobSupport.waitForTop(mActivity, StoryActivity.class);
		// The listener kept from the player that was left.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertNull(JobSupport.shownDialog());
	}

	@Test
	public void audioStreamPlaysPausesAndStopsInMyService() throws Exception {
		// The "radio" display's settings in the loaded manifest hold the stream URL and the
		// description HTML.
		Map<String, String> settings = ((NorleZoApp) mActivity.getApplication()).getAppManifest().findDisplayID("radio").getSettings().getSettings();
		Uri stream = Uri.parse(settings.get("AndroidStreamUrl"));
		assertEquals(200, status(stream.toString()));
		// Registers the stream with a 600000 ms duration and no preparation delay, so a player
		// given this source prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records every player created, so the test can count them and read their states.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});

		View live = JobSupport.openFromMore(mActivity, "Listen Live", LiveStreamActivity.class).getView();
		WebView description = (WebView) live.findViewById(R.id.now_playing_desc);
		assertEquals(settings.get("DescriptionHtml"), shadowOf(description).getLastLoadDataWithBaseURL().data);
		View audioButton = mActivity.findViewById(R.id.background_audio_btn);
		assertEquals(View.VISIBLE, audioButton.getVisibility());
		// The pause icon shows as soon as the stream is asked to play.
		assertEquals(R.drawable.ic_media_pause, playPauseIcon(live));

		// the stream goes to MyService with the display it belongs to
		Intent url = nextMusicIntent("URL");
		assertEquals(stream, url.getData());
		assertEquals("radio", url.getStringExtra("DisplayID"));
		// Robolectric records started services without running them, so the service is built by
		// hand with the URL intent and start id 1; later commands use 2, 3 and 4.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class, url).create().startCommand(0, 1);
		JobSupport.waitFor("the stream playing", new Callable<Boolean>() {
			public Boolean call() {
				return players.get(0).getState() == ShadowMediaPlayer.State.STARTED;
			}
		});
		// Playing the stream made exactly one player.
		assertEquals(1, players.size());
		Notification playing = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Listen Live", playing.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification reopens LaunchActivity with the playing display's id.
		Intent reopen = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(LaunchActivity.class.getName(), reopen.getComponent().getClassName());
		assertEquals("radio", reopen.getStringExtra("BackgroundAudioDisplayID"));

		// the screen's pause / play / stop buttons
		View controls = live.findViewById(R.id.media_controls);
		controls.findViewById(R.id.play_pause_btn).performClick();
		// The button only starts a PAUSE intent; the test delivers it to the service as the system
		// would.
		service.withIntent(nextMusicIntent("PAUSE")).startCommand(0, 2);
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
		// The background audio button hides while the stream is paused.
		assertEquals(View.GONE, audioButton.getVisibility());
		assertEquals(R.drawable.ic_media_play, playPauseIcon(live));
		controls.findViewById(R.id.play_pause_btn).performClick();
		// PLAY resumes the same player rather than making a new one.
		service.withIntent(nextMusicIntent("PLAY")).startCommand(0, 3);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(R.drawable.ic_media_pause, playPauseIcon(live));
		controls.findViewById(R.id.stop_btn).performClick();
		service.withIntent(nextMusicIntent("STOP")).startCommand(0, 4);
		// STOP releases the player, and the service then stops itself.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(View.GONE, audioButton.getVisibility());
	}

	@Test
	public void videoStreamOpensLivePlayerWithNavPlayPause() throws Exception {
		String streamUrl = ((NorleZoApp) mActivity.getApplication()).getAppManifest().findDisplayID("tv").getSettings().getSettings().get("AndroidStreamUrl");
		assertEquals(200, status(streamUrl));
		MediaPlayerActivity player = JobSupport.openFromMore(mActivity, "Watch Live", MediaPlayerActivity.class);
		ShadowVideoView video = shadowOf((VideoView) player.getView().findViewById(R.id.media_player_video));
		// The tv display's stream goes straight to the video view and starts.
		assertEquals(streamUrl, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// live video: the nav bar's play/pause button pauses and resumes it
		View navPlayPause = mActivity.findViewById(R.id.main_navbar).findViewById(R.id.play_pause_btn_container);
		assertEquals(View.VISIBLE, navPlayPause.getVisibility());
		// performClick returns true only if the button has a click listener.
		assertTrue(navPlayPause.performClick());
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertTrue(navPlayPause.performClick());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void audioStreamStartsWhileAnotherDisplaysAudioPlays() throws Exception {
		// a manifest with two audio streams: "Watch Live" is made one
		Map<String, String> tv = ((NorleZoApp) mActivity.getApplication()).getAppManifest().findDisplayID("tv").getSettings().getSettings();
		// The "tv" display's settings are changed through the map the manifest hands back before
		// the display opens, making it an audio stream.
		tv.put("StreamType", "Audio");
		tv.put("AndroidStreamUrl", "http://feeds.alerts-host.example/media/second.mp3");
		JobSupport.openFromMore(mActivity, "Watch Live", LiveStreamActivity.class);
		// Opening it sends a URL intent for "tv".
		assertEquals("tv", nextMusicIntent("URL").getStringExtra("DisplayID"));

		JobSupport.openFromMore(mActivity, "Listen Live", LiveStreamActivity.class);
		// Opening a second audio display sends its own URL intent, while the first stream's intent
		// is never delivered to a service.
		Intent url = nextMusicIntent("URL");
		assertEquals("radio", url.getStringExtra("DisplayID"));
		assertEquals("http://feeds.alerts-host.example/media/live.mp3", url.getData().toString());
	}

	@Test
	public void autoplayGalleryLoadsAndPlaysAgainAfterPauses() throws Exception {
		// the second image is slow, so the screen is paused while the images still load
		final CountDownLatch slowImage = new CountDownLatch(1);
		// Blocks the second image's fetch on the stub server's thread until the latch opens.
		StubServer.register("feeds.alerts-host.example", "/img/skyline2", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					slowImage.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// Then answers the request as the content server would.
				new ContentServer().handle(exchange);
			}
		});
		// The activity thread's Instrumentation pauses and resumes the activity the way the system
		// calls it.
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		final View v;
		try {
			v = JobSupport.openFromMore(mActivity, "Skyline Cam", ImageDisplayActivity.class).getView();
			JobSupport.waitFor("first image", new Callable<Boolean>() {
				public Boolean call() {
					// Exactly one image is in while the second fetch is held.
					return ((ViewFlipper) v.findViewById(R.id.image_display_flipper)).getChildCount() == 1;
				}
			});
			// Pause and resume come while the second image is still loading.
			instrumentation.callActivityOnPause(mActivity);
			instrumentation.callActivityOnResume(mActivity);
		} finally {
			// Inside finally, so the held server thread is released even when the test fails, and
			// the plain handler is put back.
			slowImage.countDown();
			StubServer.register("feeds.alerts-host.example", "/img/skyline2", new ContentServer());
		}
		final ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.image_display_flipper);
		// Once all three images are in, autoplay must have moved on to the second.
		stepUntil("images loaded and playing", new Callable<Boolean>() {
			public Boolean call() {
				return v.findViewById(R.id.loadingContainer).getVisibility() == View.GONE && flipper.getChildCount() == 3
						&& flipper.getDisplayedChild() == 1;
			}
		});

		// paused while playing: it plays on once resumed
		instrumentation.callActivityOnPause(mActivity);
		// Once paused, autoplay posts nothing more, so the looper drains and goes idle.
		stepUntil("pause", mainLooperIdle());
		instrumentation.callActivityOnResume(mActivity);
		// After the resume, autoplay moves on to the third image.
		stepUntil("playing again", new Callable<Boolean>() {
			public Boolean call() {
				return flipper.getDisplayedChild() == 2;
			}
		});
		assertEquals(3, flipper.getChildCount());
		instrumentation.callActivityOnPause(mActivity);
		// Ends paused and idle, so no autoplay keeps running after the test.
		stepUntil("pause", mainLooperIdle());
	}

	/**
	 * Runs the main looper a task at a time until the condition holds: autoplay's steps do not
	 * wait under the test clock, so the looper is never idle while a gallery plays.
	 */
	private static void stepUntil(String what, Callable<Boolean> condition) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before every task, so it is caught at the first step where it
		// holds.
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// When nothing is due, a short sleep lets background threads post their results
			// instead of spinning.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/**
	 * Holds once nothing due is left on the main looper.
	 */
	private static Callable<Boolean> mainLooperIdle() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(Looper.getMainLooper()).isIdle();
			}
		};
	}

	/** The drawable that the screen's play/pause icon shows. */
	private static int playPauseIcon(View live) {
		// The resource id the shown drawable was made from.
		return shadowOf(((ImageView) live.findViewById(R.id.play_pause_img)).getDrawable()).getCreatedFromResId();
	}

	/** The next service intent the app started: this music player action, resolving to MyService. */
	private static Intent nextMusicIntent(String action) {
		Application app = RuntimeEnvironment.getApplication();
		// Each call takes the next intent off the application's queue of started services, so
		// calls see the intents in the order the app started them.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("service started for " + action, intent);
		assertEquals("com.norlezo.kwch.android.musicplayer.action." + action, intent.getAction());
		// The intent must resolve to MyService through the app's manifest, not just carry the
		// right action.
		assertEquals(MyService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		return intent;
	}

	private static int status(String url) throws Exception {
		// A real HTTP request to the stub server; only the status code is read.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			return con.getResponseCode();
		} finally {
			// Disconnects whether the request succeeded or threw.
			con.disconnect();
		}
	}
}
