/*
 * Shows an image view that runs a 0-to-1 ValueAnimator and passes its current value to the
 * bubble's custom drawer on each frame. setBubbleInfo restarts the animator with the bubble's
 * repeat setting and duration. Each update stores the value and invalidates the view. onDraw calls
 * the drawer only when the bubble has no images. Detaching cancels a running animation, and the
 * next attach starts it again.
 */
package com.dalvinor.jinweexlib.view.bubble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class BubbleView extends ImageView {
  private ValueAnimator animator;
  private float progress;
  private BubbleInfo bubbleInfo;
  /**
   * Set when a detach interrupts the animation, so onAttachedToWindow restarts it.
   */
  private boolean resumeOnAttach;

  public void setBubbleInfo(BubbleInfo bubbleInfo) {
    if (animator != null) animator.end();
    this.bubbleInfo = bubbleInfo;
    if (bubbleInfo != null) {
      animator.setRepeatCount(
              this.bubbleInfo.repeat
                      ? 99999999
                      : 0);
      animator.start();
      animator.setDuration(bubbleInfo.duration);
    }
  }

  public BubbleView(Context context) {
    super(context);
    if (animator != null) animator.end();
    else animator = ValueAnimator.ofFloat(0, 1);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public final void onAnimationUpdate(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        postInvalidate();
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (resumeOnAttach) {
      resumeOnAttach = false;
      animator.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (animator.isStarted()) {
      resumeOnAttach = true;
      animator.cancel();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bubbleInfo != null && bubbleInfo.drawer != null &&
            (bubbleInfo.images == null || bubbleInfo.images.size() == 0)) {
      bubbleInfo.drawer.draw(canvas, progress);
    }
  }
}
