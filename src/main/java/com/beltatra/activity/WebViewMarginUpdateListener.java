/*
 * Moves ObjectInfoActivity's web view layout by animating its top margin. On each animation frame
 * the current value is written into the shared margin params, and those params are reapplied so
 * the layout updates.
 */
package com.beltatra.activity;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

final class WebViewMarginUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final ObjectInfoActivity activity;

	final ViewGroup.MarginLayoutParams params;

	WebViewMarginUpdateListener(final ObjectInfoActivity activity, final ViewGroup.MarginLayoutParams params) {
		this.activity = activity;
		this.params = params;
	}

	@Override
	public final void onAnimationUpdate(final ValueAnimator animation) {
		// The animator must yield Integer values, as ValueAnimator.ofInt does. A float animator
		// would fail this cast.
		final int currentValue = (Integer) animation.getAnimatedValue();
		params.topMargin = currentValue;
		activity.webviewLayout.setLayoutParams(params);
	}
}
