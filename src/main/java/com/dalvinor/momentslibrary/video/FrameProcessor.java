/*
 * Defines a frame-processing stage: lifecycle and progress callbacks, a transform applied to each
 * bitmap, and an enabled check.
 */
package com.dalvinor.momentslibrary.video;

import android.graphics.Bitmap;

public interface FrameProcessor {
    public void onStart();

    public void onProgress(float per);

    public void onStop();

    public void onPause();

    public void onResume();

    public Bitmap processBitmap(Bitmap bitmap);

    public boolean isEnabled();
}
