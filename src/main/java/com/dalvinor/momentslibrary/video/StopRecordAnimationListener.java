/*
 * Listens to the record button's shrink-and-fade-in animation. When it ends, the camera preview is
 * hidden and SaveVideoTask starts.
 */
package com.dalvinor.momentslibrary.video;

import android.view.View;
import android.view.animation.Animation;

final class StopRecordAnimationListener implements Animation.AnimationListener {
    final VideoRecorderActivity activity;

    StopRecordAnimationListener(VideoRecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // isStopped is already true here, so refreshUi shows the disabled "processing" state until
        // the save task finishes.
        activity.refreshUi();
        activity.cameraView.stopPreview();
        activity.cameraView.setVisibility(View.INVISIBLE);
        activity.getClass().getName();
        activity.new SaveVideoTask().execute(new Void[0]);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
