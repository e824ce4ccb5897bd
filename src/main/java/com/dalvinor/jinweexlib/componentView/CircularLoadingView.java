/*
 * Loading spinner that draws a 320-degree arc outline and spins it with a repeating rotation.
 * Size, stroke and color are read on each draw, so setColor and setLineWidth only need an
 * invalidate. setAnimate starts or stops the spin; when startAlpha is below 1, it also fades the
 * view in alongside the rotation.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class CircularLoadingView extends View {

    private final Context context;

    private final RectF arcBounds;
    private final Paint paint;

    private boolean animate;
    private RotateAnimation rotateAnimation;
    /**
     * Stroke width in pixels; it also sets how far the arc is inset from the view's edges.
     */
    private int lineWidth = 6;
    private int color = 0XFFCCCCCC;

    /**
     * Fade-in start opacity and delay in ms; only setAnimate reads them, so they must be set
     * before it is called.
     */
    public float startAlpha = 1f;
    public int startOffset = 0;

    public CircularLoadingView(Context context) {
        super(context);

        this.context = context;

        arcBounds = new RectF();
        paint = new Paint();
    }

    /**
     * Sets a 2000 ms fade delay together with the start opacity.
     */
    private void setStartAlpha(float alpha) {
        startAlpha = alpha;
        startOffset = 2000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws in a square of side min(width, height) anchored at the top-left, so a 100x60 view
        // draws in a 60x60 square.
        int w = getWidth();
        int h = getHeight();
        if (w != h) {
            if (w > h) {
                w = h;
            } else {
                h = w;
            }
        }

        paint.setAntiAlias(true);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Insetting by half the stroke keeps the stroke, which is centered on the path, inside the
        // view: lineWidth 6 in a 60 square gives bounds 3..57. Integer division drops the half
        // pixel for odd widths.
        arcBounds.left = lineWidth / 2; // Shape starting x coordinate
        arcBounds.top = lineWidth / 2; // Shape starting y coordinate
        arcBounds.right = w - lineWidth / 2; // Shape ending x coordinate
        arcBounds.bottom = h - lineWidth / 2; //Shape ending y coordinate

        paint.setColor(color);
        // Starts at 0 degrees (3 o'clock) and sweeps 320 clockwise, leaving a 40-degree gap that
        // makes the rotation visible.
        canvas.drawArc(arcBounds, 0f, 320f, false, paint);
    }

    public void setAnimate(boolean enable) {
        animate = enable;
        // Clearing first means false just stops the current animation, and true restarts it from
        // the beginning.
        this.clearAnimation();

        if (animate) {
            // The rotation is built once and reused: one turn every 600 ms about the view center,
            // linear, repeated Integer.MAX_VALUE times.
            if (rotateAnimation == null) {
                rotateAnimation = new RotateAnimation(0f, 360f,
                        RotateAnimation.RELATIVE_TO_SELF,
                        0.5f,
                        RotateAnimation.RELATIVE_TO_SELF,
                        0.5f);

                rotateAnimation.setFillAfter(false);
                rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
                rotateAnimation.setDuration(600);
                rotateAnimation.setInterpolator(new LinearInterpolator());
            }

            if (startAlpha >= 1f) {
                setAnimation(rotateAnimation);
                rotateAnimation.start();
            } else {
                // With shareInterpolator false, each child keeps its own interpolator. The fade
                // waits startOffset ms, then runs from startAlpha to 1 over 1000 ms while the spin
                // continues.
                AnimationSet animationSet = new AnimationSet(false);

                AlphaAnimation alpha = new AlphaAnimation(startAlpha, 1f);
                alpha.setInterpolator(new LinearInterpolator());
                alpha.setDuration(1000);
                alpha.setStartOffset(startOffset);

                animationSet.addAnimation(rotateAnimation);
                animationSet.addAnimation(alpha);
                setAnimation(animationSet);
                animationSet.start();
            }
        }
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setLineWidth(int width) {
        lineWidth = width;
        invalidate();
    }
}
