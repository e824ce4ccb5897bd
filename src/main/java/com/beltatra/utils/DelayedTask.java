package com.beltatra.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs onDelayExpired on the main thread once the delay given to schedule has passed.
 * Scheduling again before then restarts the delay; cancel drops a pending run.
 */
public abstract class DelayedTask {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            onDelayExpired();
        }
    };

    protected abstract void onDelayExpired();

    public void schedule(long delayMillis) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(runnable);
    }
}
