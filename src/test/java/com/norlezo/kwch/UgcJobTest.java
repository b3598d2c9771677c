/*
 * Covers the user-content form reached through More: choosing media, checking the fields, and the
 * upload service sending files to the stub station service in chunks. Before each test, setup
 * writes a random-pixel JPEG larger than two chunks, registers a media-store provider that gives
 * the file path for one URI, launches the app and opens the form, storing the activity, form view
 * and photo file in fields the tests share. The tests either submit through the form or build
 * UGCUploadService themselves with hand-built intents, then find the finished upload on disk
 * through the fields file that holds a unique title line.
 */
package com.norlezo.kwch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.display.AppMoreActivity;
import com.norlezo.common.display.UGCActivity;
import com.norlezo.common.network.UGCUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import stubserver.StationServices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UGC submission (J17): More > "Send It To 12", a photo picked from the library (the media store
 * gives its file path), the form handed to UGCUploadService, which uploads the file in chunks to
 * the station's UGC service; and each missing field refused in the form's order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UgcJobTest {

	/**
	 * The only URI the provider below answers with a file path.
	 */
	private static final Uri PHOTO = Uri.parse("content://media/external/images/media/42");

	private LaunchActivity mActivity;
	private View mForm;
	private File mPhotoFile;

	/** The media store: the file path (DATA column) of the picked photo. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; it is set in setup
		 * before the provider is created.
		 */
		static String sPath;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns a cursor with just the DATA column; a URI other than PHOTO gets
			// it with no rows.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			if (PHOTO.equals(uri)) {
				cursor.addRow(new Object[] {sPath});
			}
			return cursor;
		}

		/**
		 * Returning true reports that the provider loaded.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Inserts, deletes and updates change nothing; only queries matter here.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void openForm() throws Exception {
		// a camera photo of some hundred KB (several upload chunks)
		mPhotoFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0042.jpg");
		// Random opaque colours for every pixel make the JPEG hard to compress, so the file is
		// large; the fixed seed makes it the same each run.
		Bitmap photo = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
		Random random = new Random(42);
		for (int i = 0; i < 480 * 360; i++) {
			// i walks the pixels in row order: for example i = 481 gives x = 481 % 480 = 1 and y =
			// 481 / 480 = 1; OR-ing with 0xFF000000 sets full alpha.
			photo.setPixel(i % 480, i / 480, 0xFF000000 | random.nextInt(0xFFFFFF));
		}
		FileOutputStream out = new FileOutputStream(mPhotoFile);
		photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// More than twice the chunk size means at least three chunks are sent for this file.
		assertTrue(mPhotoFile.length() > 2 * StationServices.UGC_CHUNK_SIZE);
		MediaStoreProvider.sPath = mPhotoFile.getPath();
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");

		mActivity = JobSupport.launch();
		// Opens the form display from the More screen and keeps its view for the field lookups.
		mForm = JobSupport.openFromMore(mActivity, "Send It To 12", UGCActivity.class).getView();
	}

	@Test
	public void photoIsUploadedInChunksAndAssembledOnServer() throws Exception {
		// nanoTime makes the title unique, so the fields file of this run can be told apart from
		// files left by earlier runs in the same directory.
		String title = "Hail on Kellogg " + System.nanoTime();
		pickPhoto();
		assertEquals(View.VISIBLE, mForm.findViewById(R.id.add_image_image).getVisibility());
		fill(R.id.name_text, "Pat Lee");
		fill(R.id.email_text, "pat@example.org");
		fill(R.id.phone_text, "316-555-0142");
		fill(R.id.title_text, title);
		fill(R.id.description_text, "Golf-ball hail at Kellogg and Rock.");
		((CheckBox) mForm.findViewById(R.id.tou_checkbox)).setChecked(true);
		((CheckBox) mForm.findViewById(R.id.save_data_checkbox)).setChecked(true);
		mForm.findViewById(R.id.submit_btn).performClick();

		// After submission the form reports the upload and then returns to the More screen.
		assertTrue(JobSupport.dialogMessage(JobSupport.waitForDialog("Thank You")).startsWith("Your information is being uploaded."));
		JobSupport.waitForTop(mActivity, AppMoreActivity.class);
		// With save-data checked, the name is kept in the UGC preferences.
		assertEquals("Pat Lee", mActivity.getSharedPreferences("NS_UGCPrefs", Context.MODE_PRIVATE).getString("UGCName", null));

		// the upload intent reaches UGCUploadService, run as the system would
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric only records the started service, so the test builds and runs it below from
		// the same intent.
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals("com.norlezo.kwch.android.ugc.START_UGC_UPLOAD", upload.getAction());
		// Resolving the intent through the package manager checks that the action leads to
		// UGCUploadService.
		assertEquals(UGCUploadService.class.getName(), app.getPackageManager().resolveService(upload, 0).serviceInfo.name);
		// startCommand with flags 0 and start id 1 runs the service the way the system would after
		// a start request.
		final UGCUploadService service = Robolectric.buildService(UGCUploadService.class, upload).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		final File[] fields = new File[1];
		final String marker = "Title=" + title + "\n";
		JobSupport.waitFor("upload finished", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				fields[0] = uploadFields(marker);
				// Done only when the server has written the fields file and the service has
				// stopped itself.
				return fields[0] != null && shadowOf(service).isStoppedBySelf();
			}
		});
		// The fields file is named by the session id plus .txt, so removing .txt gives the id of
		// the assembled file.
		File assembled = StationServices.ugcFile(fields[0].getName().replace(".txt", ""));
		// Byte-for-byte equality shows every chunk arrived and was joined in order.
		assertArrayEquals(Files.readAllBytes(mPhotoFile.toPath()), Files.readAllBytes(assembled.toPath()));
		String sent = new String(Files.readAllBytes(fields[0].toPath()), "UTF-8");
		assertTrue(sent, sent.contains("MediaType=image\n") && sent.contains("MimeType=image/jpeg\n")
				&& sent.contains("Name=Pat Lee\n") && sent.contains("DisplayID=ugc\n") && sent.contains("MediaUri=" + PHOTO + "\n"));
	}

	@Test
	public void eachUploadSendsItsOwnFileOneWithoutAFileIsFinishedAndAFailedOneIsShown() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// A unique suffix keeps this run's titles apart from files left by earlier runs.
		String run = " " + System.nanoTime();
		// The media store gave no file path for the picked media, so the form goes without one.
		UGCUploadService service = Robolectric.buildService(UGCUploadService.class, upload("No file" + run, null))
				.create().startCommand(0, 1).get();
		waitForUpload("No file" + run);

		// Two uploads started one right after the other each send their own file.
		File clip = new File(app.getCacheDir(), "VID_0043.3gp");
		// One chunk plus 1000 bytes, so the clip goes in two chunks, the second of 1000 bytes.
		byte[] clipBytes = new byte[StationServices.UGC_CHUNK_SIZE + 1000];
		new Random(43).nextBytes(clipBytes);
		Files.write(clip.toPath(), clipBytes);
		// Start ids 2 and 3 reach the same service instance one after the other, and each upload
		// must end with its own file's bytes.
		service.onStartCommand(upload("Photo" + run, mPhotoFile), 0, 2);
		service.onStartCommand(upload("Clip" + run, clip), 0, 3);
		assertArrayEquals(Files.readAllBytes(mPhotoFile.toPath()), Files.readAllBytes(waitForUpload("Photo" + run).toPath()));
		assertArrayEquals(clipBytes, Files.readAllBytes(waitForUpload("Clip" + run).toPath()));

		// The picked photo is gone from the device before it is read: the notification says the
		// upload failed.
		service.onStartCommand(upload("Gone" + run, new File(app.getCacheDir(), "IMG_0044.jpg")), 0, 4);
		JobSupport.waitFor("failure shown", new Callable<Boolean>() {
			public Boolean call() {
				for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
					// The custom content view is inflated with apply so its title text can be
					// read.
					String title = JobSupport.text(n.contentView.apply(app, null), R.id.title);
					if (title != null && title.endsWith("upload failed. Please send it again.")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The form UGCActivity hands to the service, with the media's file path (none when null). */
	private static Intent upload(String title, File media) {
		Intent upload = new Intent(RuntimeEnvironment.getApplication(), UGCUploadService.class).putExtra("Name", "Pat Lee")
				.putExtra("Email", "pat@example.org").putExtra("Phone", "316-555-0142").putExtra("Title", title)
				.putExtra("Description", "Hail downtown.").putExtra("MediaUri", PHOTO.toString())
				.putExtra("MimeType", "image/jpeg").putExtra("MediaType", "image").putExtra("DisplayID", "ugc");
		// MediaPath is added only when a file is given; with null the intent has no path at all.
		return media == null ? upload : upload.putExtra("MediaPath", media.getPath());
	}

	/** Waits for the upload with this title to be finished on the server; returns the file assembled there. */
	private static File waitForUpload(String title) throws Exception {
		// The trailing newline keeps one title from matching a longer one: Title=Photo 12 then
		// does not match a file holding Title=Photo 123.
		final String marker = "Title=" + title + "\n";
		JobSupport.waitFor("upload " + title, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return uploadFields(marker) != null;
			}
		});
		// Looks the file up again after the wait and maps it to the assembled upload through its
		// session id.
		return StationServices.ugcFile(uploadFields(marker).getName().replace(".txt", ""));
	}

	@Test
	public void eachMissingFieldIsRefusedInOrder() throws Exception {
		// Each submit is refused for the first missing item in form order: media, name, e-mail,
		// phone, title, description, then the terms checkbox.
		submitExpecting("Please add a photo or video.");
		pickPhoto();
		submitExpecting("Please enter a name.");
		fill(R.id.name_text, "Pat Lee");
		submitExpecting("Please enter an e-mail address.");
		fill(R.id.email_text, "pat@example.org");
		submitExpecting("Please enter a phone number.");
		fill(R.id.phone_text, "316-555-0142");
		submitExpecting("Please enter a title.");
		fill(R.id.title_text, "Hail");
		submitExpecting("Please enter a description.");
		fill(R.id.description_text, "Hail downtown.");
		submitExpecting("Please accept the terms of use.");
		// No refused submission started the upload service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The form is still the root display after all the refusals.
		assertTrue(StartExample.rootDisplay(mActivity) instanceof UGCActivity);
	}

	@Test
	public void cancelledCameraKeepsThePhotoAndAVideoWithoutPathIsTaken() throws Exception {
		pickPhoto();
		// Add Photos or Video > Camera, and the camera is left without a picture
		shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		mForm.findViewById(R.id.add_image_frame).performClick();
		shadowOf(JobSupport.waitForDialog("Pick a media source")).clickOnItem(2);
		Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A cancelled camera returns no data; the photo picked earlier stays, so validation moves
		// on to the name.
		shadowOf(mActivity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		submitExpecting("Please enter a name.");

		// Video Library > a clip from an app that gives no file path
		mForm.findViewById(R.id.add_image_frame).performClick();
		shadowOf(JobSupport.waitForDialog("Pick a media source")).clickOnItem(1);
		Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// The returned URI is outside the media authority the provider answers, so no file path is
		// found for it; the form still takes the clip.
		shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://clips.example/video/7")));
		assertEquals("Video Selected", ((TextView) mForm.findViewById(R.id.add_image_text)).getText().toString());
	}

	/** Add Photos or Video > Image Library; the library hands back the photo. */
	private void pickPhoto() throws Exception {
		mForm.findViewById(R.id.add_image_frame).performClick();
		shadowOf(JobSupport.waitForDialog("Pick a media source")).clickOnItem(0);
		Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// Hands back PHOTO as the picked item, which the provider resolves to the file written in
		// setup.
		shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PHOTO));
	}

	private void submitExpecting(String message) throws Exception {
		// Submits, expects the validation dialog with exactly this message, then dismisses it so
		// the next submit can show its own.
		mForm.findViewById(R.id.submit_btn).performClick();
		AlertDialog error = JobSupport.waitForDialog("Validation Error");
		assertEquals(message, JobSupport.dialogMessage(error));
		error.dismiss();
	}

	private void fill(int id, String text) {
		((TextView) mForm.findViewById(id)).setText(text);
	}

	/** The form fields the UGC service keeps beside a finished upload (session id + ".txt") holding this line. */
	private static File uploadFields(String line) throws Exception {
		// The directory comes from the stubs.ugc.dir property, or stub-ugc under the temp
		// directory when it is not set; listFiles gives null if the directory is missing, which
		// the loop guard handles by returning null.
		File[] files = new File(System.getProperty("stubs.ugc.dir", System.getProperty("java.io.tmpdir") + "/stub-ugc")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only .txt files are read, each in full as UTF-8, and the first one holding the line
			// is returned.
			if (files[i].getName().endsWith(".txt") && new String(Files.readAllBytes(files[i].toPath()), "UTF-8").contains(line)) {
				return files[i];
			}
		}
		return null;
	}
}
