/*
 * Animates a view's alpha, size, position and background colour with a default-length
 * ValueAnimator that starts at once. Size and position work in dp: the start value is read from
 * the view in pixels, converted to dp through the shared DisplayHelper, interpolated linearly,
 * then converted back to pixels on each frame. Colour is interpolated one ARGB channel at a time
 * and applied as a flat colour or as a rounded ShapeDrawable. Every conversion depends on
 * DisplayHelper having been initialised with metrics beforehand.
 */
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

final class ViewEffects {
    private static ViewEffects instance;
    /**
     * Cached at class load from the same singleton that the static helpers fetch, so both paths
     * use the same density.
     */
    private static DisplayHelper displayHelper;

    static {
        displayHelper = DisplayHelper.getInstance();
    }

    /**
     * The dp radius becomes pixels and fills all eight radius slots, an x and a y value for each
     * of the four corners.
     */
    private static void applyRoundBackground(final View view, final int cornerRadiusDp, final int color) {
        final int radiusInPx = DisplayHelper.getInstance().dpToPx(cornerRadiusDp);
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0, radiusInPx + 0}, new RectF(0.0f, 0.0f, 0.0f, 0.0f), new float[]{radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx}));
        shapeDrawable.getPaint().setColor(color);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shapeDrawable);
        } else {
            view.setBackgroundDrawable(shapeDrawable);
        }
    }

    static int dpToPx(final int dp) {
        return DisplayHelper.getInstance().dpToPx(dp);
    }

    static synchronized ViewEffects getInstance() {
        if (ViewEffects.instance == null) {
            ViewEffects.instance = new ViewEffects();
        }
        return ViewEffects.instance;
    }

    /**
     * Starts from the view's current alpha, and earlier animators are not cancelled, so
     * overlapping calls each keep writing alpha.
     */
    final void animateAlpha(final View view, final float targetAlpha) {
        final ValueAnimator animator = ValueAnimator.ofFloat(view.getAlpha(), targetAlpha);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                view.setAlpha((float) valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }

    final void animateSize(final View view, final int widthDp, final int heightDp) {
        int width;
        // Without layout params the start size counts as zero, so the view grows from nothing.
        if (view.getLayoutParams() == null) {
            width = 0;
        } else {
            width = view.getLayoutParams().width;
        }
        final int startWidthDp = ViewEffects.displayHelper.pxToDp(width);
        final int height = (view.getLayoutParams() == null) ? 0 : view.getLayoutParams().height;
        final int startHeightDp = ViewEffects.displayHelper.pxToDp(height);
        // At density 2, a 200 px width is 100 dp; a 150 dp target gives a delta of 50, so at
        // fraction 0.5 the width is 125 dp, or 250 px.
        final int deltaWidth = widthDp - startWidthDp;
        final int deltaHeight = heightDp - startHeightDp;
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Each frame installs fresh RelativeLayout.LayoutParams, so margins or rules
                // carried by the previous params are not kept.
                view.setLayoutParams(new RelativeLayout.LayoutParams(DisplayHelper.getInstance().dpToPx((int) (startWidthDp + deltaWidth * (float) valueAnimator.getAnimatedValue())), DisplayHelper.getInstance().dpToPx((int) (startHeightDp + deltaHeight * (float) valueAnimator.getAnimatedValue()))));
                view.postInvalidate();
            }
        });
        animator.start();
    }

    final void animatePosition(final View view, final int xDp, final int yDp) {
        final int startXDp = ViewEffects.displayHelper.pxToDp((int) view.getX());
        final int startYDp = ViewEffects.displayHelper.pxToDp((int) view.getY());
        final int deltaX = xDp - startXDp;
        final int deltaY = yDp - startYDp;
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // The interpolated dp value is truncated to an int before converting back, so the
                // view moves in whole-dp steps.
                view.setX((float) DisplayHelper.getInstance().dpToPx((int) (startXDp + deltaX * (float) valueAnimator.getAnimatedValue())));
                view.setY((float) DisplayHelper.getInstance().dpToPx((int) (startYDp + deltaY * (float) valueAnimator.getAnimatedValue())));
                view.postInvalidate();
            }
        });
        animator.start();
    }

    final void animateBackgroundColor(final View view, final int cornerRadiusDp, final int targetColor) {
        // Fully transparent white is the start colour when the background is neither a
        // ColorDrawable nor a ShapeDrawable, including when it is null.
        int color = Color.argb(0, 255, 255, 255);
        final Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        if (background instanceof ShapeDrawable) {
            color = ((ShapeDrawable) background).getPaint().getColor();
        }
        // Split start colour into ARGB channels and compute per-channel deltas to the target colour
        final int startAlpha = (color & 0xFF000000) >>> 24;
        final int startRed = (color & 0xFF0000) >> 16;
        final int startGreen = (color & 0xFF00) >> 8;
        final int startBlue = color & 0xFF;
        // The unsigned shift keeps alpha in 0 to 255; a signed shift would sign-extend, turning
        // 0xFF000000 >> 24 into -1.
        final int deltaAlpha = ((targetColor & 0xFF000000) >>> 24) - startAlpha;
        final int deltaRed = ((targetColor & 0xFF0000) >> 16) - startRed;
        final int deltaGreen = ((targetColor & 0xFF00) >> 8) - startGreen;
        final int deltaBlue = (targetColor & 0xFF) - startBlue;
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // With start alpha 0 and target 255 the delta is 255, so at fraction 0.4 alpha is
                // (int) 102.0 = 102.
                final int argb = Color.argb((int) (startAlpha + deltaAlpha * (float) valueAnimator.getAnimatedValue()), (int) (startRed + deltaRed * (float) valueAnimator.getAnimatedValue()), (int) (startGreen + deltaGreen * (float) valueAnimator.getAnimatedValue()), (int) (startBlue + deltaBlue * (float) valueAnimator.getAnimatedValue()));
                // A zero radius sets a plain colour; any other radius builds a new rounded
                // ShapeDrawable on every frame.
                if (cornerRadiusDp == 0) {
                    view.setBackgroundColor(argb);
                    return;
                }
                applyRoundBackground(view, cornerRadiusDp, argb);
            }
        });
        animator.start();
    }
}
