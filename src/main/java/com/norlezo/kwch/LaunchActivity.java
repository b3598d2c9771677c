/*
 * Subclasses MainActivity, passing it a fixed ID, the x_splash drawable and a string.
 */
package com.norlezo.kwch;

import com.norlezo.common.app.MainActivity;

public class LaunchActivity extends MainActivity {

    // Application ID
    public static final String APP_ID = "63";

    public LaunchActivity() {
                super(APP_ID, R.drawable.x_splash, "KWCH 12");
    }
}
