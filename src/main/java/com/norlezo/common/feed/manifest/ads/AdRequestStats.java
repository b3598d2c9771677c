/*
 * Times one ad request and records how it ended, keyed by network id. Call startTimer before the
 * request and stopTimer after it, then record the outcome with recordResult or recordError.
 */
package com.norlezo.common.feed.manifest.ads;

/**
 * This class is used to compute information for ad reporting
 * implying how well an ad network is performing
 */
public class AdRequestStats {

    private long startNanos;
    private long endNanos;
    private long elapsedTime;

    /**
     * Holds one of the constants below and stays NO_RESULT until a record method runs.
     */
    private int result;
    public static final int NO_RESULT = -1;
    public static final int EXCEPTION = 0;
    public static final int NO_ADD_RETURNED = 1;
    public static final int SUCCESSFUL_AD_RETRIEVAL = 2;
    public static final int INTERRUPTED = 3;

    private String adNetworkId;

    public AdRequestStats(String networkId) {
        adNetworkId = networkId;
        elapsedTime = 0;
        result = NO_RESULT;
    }

    /** start the timer. Elapsed time is reported in milliseconds */
    public void startTimer() {
        startNanos = System.nanoTime();
    }

    /** stop the timer and record the elapsed time */
    public void stopTimer() {
        endNanos = System.nanoTime();
        // Integer division truncates, so 2,750,000 ns becomes 2 ms. Without an earlier startTimer,
        // startNanos is still 0 and the elapsed time is measured from zero.
        elapsedTime = (endNanos - startNanos) / 1000000; // convert from nanoseconds to milliseconds
    }

    /** generally report an error result */
    public void recordError() {
        result = EXCEPTION;
    }

    /** record the result */
    public void recordResult(boolean result, boolean preempted) {
        // Success takes priority over preemption: (true, true) gives SUCCESSFUL_AD_RETRIEVAL,
        // (false, true) gives INTERRUPTED and (false, false) gives NO_ADD_RETURNED.
        this.result = result ? SUCCESSFUL_AD_RETRIEVAL : preempted ? INTERRUPTED : NO_ADD_RETURNED;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public int getResult() {
        return result;
    }

    public String getAdNetworkId() {
        return adNetworkId;
    }
}
