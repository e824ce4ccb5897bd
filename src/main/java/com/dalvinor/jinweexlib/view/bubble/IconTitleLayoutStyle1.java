package com.dalvinor.jinweexlib.view.bubble;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalvinor.jinweexlib.view.bubble.painter.DrawListener;

/**
 * The success icon in the title colour: a ring closing as the animation runs, then a check mark.
 */
public class IconTitleLayoutStyle1 implements DrawListener {
  final BubbleInfo bubbleInfo;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public IconTitleLayoutStyle1(BubbleInfo bubbleInfo) {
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
    canvas.drawArc(new RectF(size * .1f, size * .1f, size * .9f, size * .9f), -90, 360 * percent, false, paint);
    if (percent > .5f) {
      canvas.drawPath(mark(size), paint);
    }
  }

  Path mark(float size) {
    Path path = new Path();
    path.moveTo(size * .3f, size * .5f);
    path.lineTo(size * .45f, size * .65f);
    path.lineTo(size * .7f, size * .38f);
    return path;
  }
}
