package com.dalvinor.jinweexlib.view.bubble;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalvinor.jinweexlib.view.bubble.painter.DrawListener;

/**
 * The loading icon: a three-quarter ring in the title colour turning once per animation round.
 */
public class IconTitleLayoutStyle3 implements DrawListener {
  private final BubbleInfo bubbleInfo;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public IconTitleLayoutStyle3(BubbleInfo bubbleInfo) {
    this.bubbleInfo = bubbleInfo;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  public void draw(Canvas canvas, float percent) {
    Rect bounds = canvas.getClipBounds();
    float size = Math.min(bounds.width(), bounds.height());
    paint.setColor(bubbleInfo.titleColor);
    paint.setStrokeWidth(size / 20);
    canvas.drawArc(new RectF(size * .1f, size * .1f, size * .9f, size * .9f), 360 * percent, 270, false, paint);
  }
}
