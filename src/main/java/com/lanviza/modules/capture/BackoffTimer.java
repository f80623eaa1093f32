/*
 * Adjusts a wait interval from measured times: it doubles after a measurement above THRESHOLD_MS
 * and halves after one below, staying between minInterval and MAX_INTERVAL_MS.
 */
package com.lanviza.modules.capture;

public class BackoffTimer {

    public static final long THRESHOLD_MS = 150;
    public static final long MAX_INTERVAL_MS = 32000;

    private final long minInterval;
    private long interval;

    public BackoffTimer(long minInterval) {
        this.minInterval = minInterval;
        interval = minInterval;
    }

    /**
     * A value of exactly 150 changes nothing. With minInterval 500, adjust(200) gives 1000 and
     * adjust(90) then gives 500 again. With minInterval 0 the interval stays 0, because doubling 0
     * is still 0.
     */
    public void adjust(long value) {
        if (value > THRESHOLD_MS) {
            interval = Math.min(MAX_INTERVAL_MS, interval * 2);
        } else if (value < THRESHOLD_MS) {
            interval = Math.max(minInterval, interval / 2);
        }
    }

    public long getInterval() {
        return interval;
    }
}
