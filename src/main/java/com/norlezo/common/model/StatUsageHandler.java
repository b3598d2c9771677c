/*
 * Forwards each app usage event to every registered StatUsageTracker, in the order the trackers
 * were added, passing each one the same arguments. Trackers are only ever added, never removed,
 * and one added twice receives each event twice.
 */
package com.norlezo.common.model;

import java.util.ArrayList;
import java.util.Map;

public class StatUsageHandler {

    /**
     * An unsynchronized ArrayList iterated with for-each, so adding a tracker from inside a
     * callback during dispatch throws ConcurrentModificationException.
     */
    private ArrayList<StatUsageTracker> eventListeners;

    public StatUsageHandler() {
        eventListeners = new ArrayList<StatUsageTracker>();
    }

    public void addUsageListener(StatUsageTracker toAdd) {
        eventListeners.add(toAdd);
    }

    public void onColdStart(Map<String, String> trackingData) {
        // An exception thrown by one tracker propagates to the caller, and the trackers after it
        // are not called; the same holds for every dispatch method below.
        for (StatUsageTracker hl : eventListeners)
            hl.onColdStart(trackingData);
    }

    public void onPageView(Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onPageView(trackingData);
    }

    public void onStoryView(Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onStoryView(trackingData);
    }

    public void onDisplayViewed(Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onDisplayViewed(trackingData);
    }

    public void onAppResumed(Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onAppResumed(trackingData);
    }

    public void onShare(String shareTypeMsg, Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onShare(shareTypeMsg, trackingData);
    }

    public void onMultiMediaPlayed(String mediaType, Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onMultiMediaPlayed(mediaType, trackingData);
    }

    public void onMiscViewed(String featureViewed, Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onMiscViewed(featureViewed, trackingData);
    }

    public void onDestroy(Map<String, String> trackingData) {
        for (StatUsageTracker hl : eventListeners)
            hl.onDestroy(trackingData);
    }

}
