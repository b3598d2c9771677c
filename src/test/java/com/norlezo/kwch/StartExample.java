/*
 * Starts the app under Robolectric against StubServer, waits until the first display has loaded,
 * and saves a PNG of the window. idleUntilFirstDisplay alternates idling the main looper with
 * short sleeps until isFirstDisplayLoaded finds the splash gone, the tab bar built and the root
 * fragment's list filled. buildDir and saveScreen then place and write the picture under the build
 * folder.
 */
package com.norlezo.kwch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start as the host does it: the server replacement runs, LaunchActivity starts under
 * Robolectric, and once the first display is loaded a picture of the screen is saved to
 * target/screens/start.png. Not part of the normal test run (its name does not end in Test):
 * run it with -Dtest=StartExample. MainActivity is never destroyed (its onDestroy exits).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /**
     * The limit is five minutes (300,000 ms); after it runs out the screen is saved as it stands.
     */
    static final long START_TIMEOUT_MILLIS = 300000;

    @Test
    public void start() throws Exception {
        StubServer.start();

        // setup() takes the activity through create, start and resume, so the views exist before
        // the polling starts.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // A timeout is only reported, not treated as a failure, so the picture still shows how far
        // the start got.
        if (!idleUntilFirstDisplay(activity, START_TIMEOUT_MILLIS)) {
            System.out.println("StartExample: the first display did not load within " + START_TIMEOUT_MILLIS + " ms");
        }
        File screen = new File(buildDir(), "screens/start.png");
        saveScreen(activity, screen);
        System.out.println("StartExample: screen saved to " + screen);
    }

    /**
     * Runs the main looper (the app's background tasks run on their own threads) until the
     * splash is gone, the tab bar is built and the root display's list is filled.
     */
    static boolean idleUntilFirstDisplay(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        boolean loaded = false;
        while (!loaded && System.currentTimeMillis() < end) {
            // Idling runs what the background work has posted to the main thread; the 50 ms sleep
            // gives those threads time to do more.
            ShadowLooper.idleMainLooper();
            loaded = isFirstDisplayLoaded(activity);
            if (!loaded) {
                Thread.sleep(50);
            }
        }
        return loaded;
    }

    static boolean isFirstDisplayLoaded(Activity activity) {
        View splash = activity.findViewById(com.norlezo.common.R.id.main_splash_img);
        if (splash != null && splash.getVisibility() == View.VISIBLE) {
            return false;
        }
        ViewGroup tabBarFrame = (ViewGroup) activity.findViewById(com.norlezo.common.R.id.main_tabbar);
        // The tab bar counts as built only once a view tagged "NSTABBAR" is inside the frame.
        if (tabBarFrame == null || tabBarFrame.findViewWithTag("NSTABBAR") == null) {
            return false;
        }
        Fragment display = rootDisplay(activity);
        if (display == null || display.getView() == null) {
            return false;
        }
        View list = display.getView().findViewById(android.R.id.list);
        // The display counts as loaded only when the list has an adapter with at least one row; an
        // empty adapter keeps the wait going.
        return list instanceof ListView && ((ListView) list).getAdapter() != null
                && ((ListView) list).getAdapter().getCount() > 0;
    }

    static Fragment rootDisplay(Activity activity) {
        // Assumes the activity is a FragmentActivity; any other activity would cause a
        // ClassCastException here.
        return ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(com.norlezo.common.R.id.displayViewContainer);
    }

    /** The build directory: the parent of the test classes folder (target unless set otherwise). */
    static File buildDir() throws Exception {
        // The properties file sits in the test classes folder, so two getParentFile calls go from
        // the file to that folder and on to its parent. For example,
        // target/test-classes/robolectric.properties gives target.
        java.net.URL properties = StartExample.class.getClassLoader().getResource("robolectric.properties");
        if (properties != null && "file".equals(properties.getProtocol())) {
            return new File(properties.toURI()).getParentFile().getParentFile();
        }
        // If the resource is missing or is not a plain file, the path falls back to "target",
        // relative to the working directory.
        return new File("target");
    }

    static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The sizes are kept at least 1 because createBitmap rejects a width or height of 0, which
        // an unlaid-out window would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the screens folder on the first run.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed in finally so that it is released even if compress throws.
            out.close();
        }
    }
}
