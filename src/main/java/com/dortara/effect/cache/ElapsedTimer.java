/*
 * Records SystemClock.elapsedRealtime milliseconds at start and stop; stopTime minus startTime
 * gives the span.
 */
package com.dortara.effect.cache;

import android.os.SystemClock;

public class ElapsedTimer {
    public long startTime;
    public long stopTime;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }
}
