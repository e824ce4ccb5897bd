package com.dalvinor.momentslibrary.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs run() on the main thread once the scheduled delay has passed. Callers cancel() before
 * schedule(), so a burst of calls runs the work once.
 */
public abstract class DebouncedTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            DebouncedTask.this.run();
        }
    };

    protected abstract void run();

    public final void schedule(long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public final void cancel() {
        handler.removeCallbacks(runnable);
    }
}
