/*
 * Turns each animated float alpha into both a background color and a view alpha, and records it in
 * the fragment's lastAlpha. The alpha byte is ORed onto baseColor: alpha 0.5 gives (int)127.5 =
 * 127, so 0x7F000000 is ORed in, and any alpha bits already in baseColor stay set.
 */
package com.beltatra.fragment;

import android.animation.ValueAnimator;
import android.view.View;

final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final XWalkViewFragment fragment;
    final int baseColor;
    final View backgroundView;
    final View alphaView;

    private AlphaUpdateListener(XWalkViewFragment fragment, int baseColor, View backgroundView, View alphaView) {
        this.fragment = fragment;
        this.baseColor = baseColor;
        this.backgroundView = backgroundView;
        this.alphaView = alphaView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        Float alpha = (Float) animation.getAnimatedValue();
        this.backgroundView.setBackgroundColor(this.baseColor | ((int) (alpha * 255)) << 24);
        this.alphaView.setAlpha(alpha);
        this.fragment.lastAlpha = alpha;
    }
}
