/*
 * Listens to the record button's grow-and-fade animation that starts a take. The start, end and
 * repeat callbacks are all empty, so the animation drives no further steps.
 */
package com.dalvinor.momentslibrary.video;

import android.view.animation.Animation;

final class StartRecordAnimationListener implements Animation.AnimationListener {
    final VideoRecorderActivity activity;

    StartRecordAnimationListener(VideoRecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
