package com.norlezo.common.model;

import com.norlezo.common.app.NorleZoApp;

import java.util.Map;

/**
 * Base for usage trackers registered with StatUsageHandler. Each callback gets the caller's map
 * itself, the same instance every other tracker receives, so changes to it are visible to trackers
 * notified later.
 */
public abstract class StatUsageTracker {
    public static final String VIDEO_TAG = "VIDEO_PLAYED";
    public static final String AUDIO_TAG = "AUDIO_PLAYED";
    public static final String STORY_SHARED = "STORY_SHARED";
    public static final String APP_SHARED = "APP_SHARED";
    public static final String TAG_NAME = "TAG_NAME";

    /**
     * Public and not final, so code outside the tracker can replace the app after construction.
     */
    public NorleZoApp app;

    /**
     * The app is stored as given; null is not checked here.
     */
    public StatUsageTracker(NorleZoApp app) {
        this.app = app;
    }

    /**
     * cold start of the app, no bg, stopped etc
     *
     * @param trackingData
     */
    public abstract void onColdStart(Map<String, String> trackingData);

    /**
     * The user viewed a page
     *
     * @param trackingData
     */
    public abstract void onPageView(Map<String, String> trackingData);

    /**
     * the user viewed a story
     *
     * @param trackingData
     */
    public abstract void onStoryView(Map<String, String> trackingData);

    /**
     * the user viewed a display
     *
     * @param trackingData
     */
    public abstract void onDisplayViewed(Map<String, String> trackingData);

    /**
     * the app resumed after having been stopped for some reason
     *
     * @param trackingData
     */
    public abstract void onAppResumed(Map<String, String> trackingData);

    /**
     * the user shared something
     *
     * @param shareTrackingMsg
     * @param trackingData
     */
    public abstract void onShare(String shareTrackingMsg, Map<String, String> trackingData);

    /**
     * the user played some multimedia
     *
     * @param mediaType
     * @param trackingData
     */
    public abstract void onMultiMediaPlayed(String mediaType, Map<String, String> trackingData);

    /**
     * The user viewed something in this list
     *
     * @param featureViewed
     * @param trackingData
     */
    public abstract void onMiscViewed(String featureViewed, Map<String, String> trackingData);

    /**
     * The application is being destroyed
     *
     * @param data
     */
    public abstract void onDestroy(Map<String, String> data);
}
