package com.dalvinor.jinweexlib.view.bubble;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Singleton of animation helpers. Target sizes and positions are in dp. Every frame converts back
 * to px through the shared DisplayHelper.
 */
final class ViewEffects {
    private static ViewEffects instance;
    private static DisplayHelper displayHelper;

    static {
        displayHelper = DisplayHelper.getInstance();
    }

    /**
     * Paints the view's background as a filled rounded rectangle. All eight radii are equal, so
     * every corner gets the same radius.
     */
    private static void applyRoundBackground(final View view, final int cornerRadiusDp, final int color) {
        final int radiusInPx = DisplayHelper.getInstance().dpToPx(cornerRadiusDp);
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0}, new RectF(0.0f, 0.0f, 0.0f, 0.0f), new float[]{radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx}));
        shapeDrawable.getPaint().setColor(color);
        // setBackground exists only from API 16; older levels need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shapeDrawable);
        } else {
            view.setBackgroundDrawable(shapeDrawable);
        }
    }

    static int dpToPx(final int n) {
        return DisplayHelper.getInstance().dpToPx(n);
    }

    static synchronized ViewEffects getInstance() {
        if (ViewEffects.instance == null) {
            ViewEffects.instance = new ViewEffects();
        }
        return ViewEffects.instance;
    }

    /**
     * Fades from the view's current alpha, not from a fixed start, so a fade that is already
     * running can be retargeted smoothly.
     */
    final void animateAlpha(final View view, final float n) {
        final ValueAnimator ofFloat = ValueAnimator.ofFloat(view.getAlpha(), n);
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                view.setAlpha((float) valueAnimator.getAnimatedValue());
            }
        });
        ofFloat.start();
    }

    /**
     * Targets are in dp. The current size is read in px and converted to dp. If the layout params
     * are null, the size starts from 0.
     */
    final void animateSize(final View view, final int n, final int n2) {
        int width;
        if (view.getLayoutParams() == null) {
            width = 0;
        } else {
            width = view.getLayoutParams().width;
        }
        final int pxToDp = ViewEffects.displayHelper.pxToDp(width);
        final int n3 = (view.getLayoutParams() == null) ? 0 : view.getLayoutParams().height;
        final int pxToDp2 = ViewEffects.displayHelper.pxToDp(n3);
        final int n4 = n - pxToDp;
        final int n5 = n2 - pxToDp2;
        final ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Interpolates in whole dp and converts to px each frame. At density 2, 10dp
                // becomes 20px. The params object is replaced each frame, so earlier margins or
                // rules are not carried over.
                view.setLayoutParams(new RelativeLayout.LayoutParams(DisplayHelper.getInstance().dpToPx((int) (pxToDp + n4 * (float) valueAnimator.getAnimatedValue())), DisplayHelper.getInstance().dpToPx((int) (pxToDp2 + n5 * (float) valueAnimator.getAnimatedValue()))));
                view.postInvalidate();
            }
        });
        ofFloat.start();
    }

    /**
     * Targets are in dp. The start point is the view's current x and y, rounded to whole dp.
     */
    final void animatePosition(final View view, final int n, final int n2) {
        final int pxToDp = ViewEffects.displayHelper.pxToDp((int) view.getX());
        final int pxToDp2 = ViewEffects.displayHelper.pxToDp((int) view.getY());
        final int i = n - pxToDp;
        final int j = n2 - pxToDp2;
        final ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                view.setX((float) DisplayHelper.getInstance().dpToPx((int) (pxToDp + i * (float) valueAnimator.getAnimatedValue())));
                view.setY((float) DisplayHelper.getInstance().dpToPx((int) (pxToDp2 + j * (float) valueAnimator.getAnimatedValue())));
                view.postInvalidate();
            }
        });
        ofFloat.start();
    }

    /**
     * The start colour comes from a ColorDrawable or ShapeDrawable background. Any other
     * background, including none, starts from transparent white.
     */
    final void animateBackgroundColor(final View view, final int cornerRadiusDp, final int n) {
        int color = Color.argb(0, 255, 255, 255);
        final Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        if (background instanceof ShapeDrawable) {
            color = ((ShapeDrawable) background).getPaint().getColor();
        }
        // Split start colour into ARGB channels and compute per-channel deltas to the target colour
        final int n2 = (color & 0xFF000000) >>> 24;
        final int n3 = (color & 0xFF0000) >> 16;
        final int n4 = (color & 0xFF00) >> 8;
        final int n5 = color & 0xFF;
        final int n6 = ((n & 0xFF000000) >>> 24) - n2;
        final int n7 = ((n & 0xFF0000) >> 16) - n3;
        final int n8 = ((n & 0xFF00) >> 8) - n4;
        final int n9 = (n & 0xFF) - n5;
        final ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                final int argb = Color.argb((int) (n2 + n6 * (float) valueAnimator.getAnimatedValue()), (int) (n3 + n7 * (float) valueAnimator.getAnimatedValue()), (int) (n4 + n8 * (float) valueAnimator.getAnimatedValue()), (int) (n5 + n9 * (float) valueAnimator.getAnimatedValue()));
                // A radius of 0 gives a plain colour. Any other radius builds a new rounded
                // drawable on every frame.
                if (cornerRadiusDp == 0) {
                    view.setBackgroundColor(argb);
                    return;
                }
                applyRoundBackground(view, cornerRadiusDp, argb);
            }
        });
        ofFloat.start();
    }
}
