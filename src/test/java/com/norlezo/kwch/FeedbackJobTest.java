/*
 * Robolectric tests of the feedback form. Before each test the app is launched, Feedback is opened
 * from More, and all five fields are filled from VALUES. StationServices records every post, and
 * each test counts posts before and after. A successful send adds exactly one post, a refusal adds
 * none, and a form left mid-send still posts once. FIELDS, VALUES, the posted keys and the refusal
 * messages are matched by index, so their orders must agree.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.AppMoreActivity;
import com.norlezo.common.display.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubserver.StationServices;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The feedback form (J18): More > Feedback; the filled form is posted with the session cookie to
 * the station's feedback service, and each empty field is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackJobTest {

	/**
	 * Same order as VALUES, and as the post keys and error messages in the tests.
	 */
	private static final int[] FIELDS = {R.id.first_name_text, R.id.last_name_text, R.id.email_text, R.id.phone_text, R.id.feedback_text};
	private static final String[] VALUES = {"Pat", "Lee", "pat@example.org", "316-555-0142", "The radar loop is great."};

	private LaunchActivity mActivity;
	private View mForm;

	@Before
	public void openFeedback() throws Exception {
		mActivity = JobSupport.launch();
		mForm = JobSupport.openFromMore(mActivity, "Feedback", FeedbackActivity.class).getView();
		for (int i = 0; i < FIELDS.length; i++) {
			((TextView) mForm.findViewById(FIELDS[i])).setText(VALUES[i]);
		}
	}

	@Test
	public void filledFormIsPostedAndThanked() throws Exception {
		String description = ((NorleZoApp) mActivity.getApplication()).getAppManifest().getSettings().get("Branding").get("FeedbackDescription");
		assertTrue(description.startsWith("Tell "));
		assertEquals(description, ((TextView) mForm.findViewById(R.id.feedback_description)).getText().toString());
		// The count is taken first because the recorded posts may include those of earlier tests.
		int before = StationServices.feedbackPosts().size();

		mForm.findViewById(R.id.submit_btn).performClick();

		assertEquals("Your feedback has been received.", JobSupport.dialogMessage(JobSupport.waitForDialog("Thank You")));
		List<Map<String, String>> posts = StationServices.feedbackPosts();
		assertEquals(before + 1, posts.size());
		// The new post sits at index before, just past the earlier ones.
		Map<String, String> post = posts.get(before);
		assertEquals("63", post.get("app"));
		// The cookie is the assertion message, so a mismatch shows its value.
		assertTrue(post.get("Cookie"), post.get("Cookie").startsWith(StationServices.SESSION_COOKIE + "="));
		String[] keys = {"firstname", "lastname", "email", "phone", "feedback"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(VALUES[i], post.get(keys[i]));
		}
		assertEquals("1.0", post.get("AppVersion"));
		assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), post.get("SDK_Level"));
		// the form is left for the More grid it was opened from
		JobSupport.waitForTop(mActivity, AppMoreActivity.class);
	}

	@Test
	public void eachEmptyFieldIsRefused() throws Exception {
		String[] messages = {"First name is required.", "Last name is required.", "E-mail is required.",
				"Phone is required.", "Feedback is required."};
		int before = StationServices.feedbackPosts().size();
		// Each pass empties one field while the others stay filled, so exactly that field's
		// message is expected. The field is refilled before the next pass.
		for (int i = 0; i < FIELDS.length; i++) {
			TextView field = (TextView) mForm.findViewById(FIELDS[i]);
			field.setText("");
			mForm.findViewById(R.id.submit_btn).performClick();
			AlertDialog error = JobSupport.waitForDialog("Feedback Error");
			assertEquals(messages[i], JobSupport.dialogMessage(error));
			// Dismissed so that the next waitForDialog finds the next error, not this one.
			error.dismiss();
			field.setText(VALUES[i]);
		}
		// The idle gives a stray post time to arrive before the count is compared.
		JobSupport.idleFor(300);
		assertEquals(before, StationServices.feedbackPosts().size());
		assertTrue(StartExample.rootDisplay(mActivity) instanceof FeedbackActivity);
	}

	@Test
	public void formLeftWhileSendingStaysLeft() throws Exception {
		final int before = StationServices.feedbackPosts().size();
		// The latch holds the server's answer until the user has left the form.
		final CountDownLatch answer = new CountDownLatch(1);
		// This handler waits on the latch, then answers as the normal feedback service would.
		StubServer.register("services.alerts-host.example", "/services/feedback.ashx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				new StationServices().handle(exchange);
			}
		});
		try {
			mForm.findViewById(R.id.submit_btn).performClick();
			// the user cancels "Sending Feedback" and goes back to the More grid
			ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(sending.isShowing());
			sending.cancel();
			JobSupport.pauseBetweenTaps();
			JobSupport.pressBackKey(mActivity);
			JobSupport.waitForTop(mActivity, AppMoreActivity.class);
		} finally {
			// Released in finally so the server thread is never left waiting. The normal handler
			// is then registered again.
			answer.countDown();
			StubServer.register("services.alerts-host.example", "/services/feedback.ashx", new StationServices());
		}
		// The cancelled send still reaches the server.
		JobSupport.waitFor("the post", new Callable<Boolean>() {
			public Boolean call() {
				return StationServices.feedbackPosts().size() > before;
			}
		});
		// After the late answer, the More grid must still be the root display: no Thank You step
		// pulls the user back.
		JobSupport.idleFor(500);
		assertTrue(StartExample.rootDisplay(mActivity) instanceof AppMoreActivity);
	}
}
