package com.norlezo.kwch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norlezo.common.view.IconView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting, tapping and reading shared by WidgetJobTest, AdsJobTest and TrackingJobTest. */
final class T6Support {

    private T6Support() {
    }

    /** Runs the main looper (the app fetches on threads of its own) until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + StartExample.START_TIMEOUT_MILLIS;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Runs the main looper for a while; a second tap within a second of the last is dropped by the app. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Taps the shown tab or grid icon with this label. */
    static void tap(Activity activity, String label) {
        IconView icon = icon(activity.getWindow().getDecorView(), label);
        assertNotNull("icon " + label, icon);
        icon.performClick();
    }

    private static IconView icon(View view, String label) {
        if (view instanceof IconView && label.equals(((IconView) view).getLabel()) && view.isShown()) {
            return (IconView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            IconView icon = icon(((ViewGroup) view).getChildAt(i), label);
            if (icon != null) {
                return icon;
            }
        }
        return null;
    }

    /** The HTML last loaded into the first WebView in the view, or null. */
    static String html(View view) {
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            return data == null ? null : data.data;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String html = html(((ViewGroup) view).getChildAt(i));
            if (html != null) {
                return html;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
