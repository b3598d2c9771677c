package com.norlezo.kwch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.view.IconView;
import com.norlezo.common.view.TabBarWidget;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Launch, wait and tap helpers of the navigation, web page, app info and rate prompt job tests. */
final class T1Support {

    static final long WAIT_MILLIS = 30000;

    static LaunchActivity launch() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
        return activity;
    }

    /** Runs the main looper until the top display is of a type and has its view. */
    static <T extends Fragment> T waitForTop(Activity activity, Class<T> type) throws InterruptedException {
        Fragment top = null;
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            top = StartExample.rootDisplay(activity);
            if (type.isInstance(top) && top.getView() != null) {
                return type.cast(top);
            }
        }
        fail("top display is " + top + ", not " + type.getSimpleName());
        return null;
    }

    static String rowText(ListView list, int position, int textId) {
        TextView text = (TextView) row(list, position).findViewById(textId);
        return (text == null) ? null : String.valueOf(text.getText());
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    static void tap(View view) {
        assertTrue("tapped", view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** The hardware back key. */
    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Manual pushes within a second of the last one are dropped (MainActivity.delayMultitouch). */
    static void pastTapGuard() throws InterruptedException {
        Thread.sleep(1100);
    }

    static String title(Activity activity) {
        return String.valueOf(((TextView) activity.findViewById(R.id.nav_title)).getText());
    }

    static List<IconView> tabs(Activity activity) {
        return ((TabBarWidget) activity.findViewById(R.id.main_tabbar).findViewWithTag("NSTABBAR")).getIconViews();
    }

    /** The visible icons under a view, in order. */
    static List<IconView> icons(View root) {
        List<IconView> icons = new ArrayList<IconView>();
        if (root instanceof IconView && root.getVisibility() == View.VISIBLE) {
            icons.add((IconView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                icons.addAll(icons(((ViewGroup) root).getChildAt(i)));
            }
        }
        return icons;
    }

    static List<String> labels(List<IconView> icons) {
        List<String> labels = new ArrayList<String>();
        for (IconView icon : icons) {
            labels.add(icon.getLabel());
        }
        return labels;
    }

    static IconView icon(List<IconView> icons, String label) {
        for (IconView icon : icons) {
            if (label.equals(icon.getLabel())) {
                return icon;
            }
        }
        fail("no icon " + label);
        return null;
    }

    /** The latest alert dialog still showing (not a progress dialog), or null. */
    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) ? dialog : null;
    }
}
