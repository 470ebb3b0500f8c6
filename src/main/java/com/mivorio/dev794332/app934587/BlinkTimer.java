/*
 * Drives a repeating tick on the main looper. start() posts a self-reposting runnable after 500
 * ms, each run calls the tick and schedules itself again, and stop() removes it.
 */
package com.mivorio.dev794332.app934587;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means each interval counts from when the tick returns. The
            // loop ends only through removeCallbacks.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start restarts the interval rather than adding a second timer. */
    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
