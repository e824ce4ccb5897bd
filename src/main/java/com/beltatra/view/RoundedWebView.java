/*
 * Draws a web view with rounded corners. After normal drawing it erases every pixel outside a
 * rounded rectangle that covers the visible area. onSizeChanged records the size and the corner
 * radius that onDraw uses.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class RoundedWebView extends ObservableWebView {
    private int viewWidth;
    private int viewHeight;
    private int cornerRadius;
    private Path clipPath = new Path();
    private Context context;

    public RoundedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setContext(context);
    }

    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setContext(context);
    }

    public RoundedWebView(Context context) {
        super(context);
        this.setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewWidth = w;
        viewHeight = h;
        // The radius is 10 passed through DisplayUtils.dip2px, recomputed on each size change.
        cornerRadius = DisplayUtils.dip2px(this.context, 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is shifted by getScrollY, so the rounding follows the visible window
        // rather than the top of the page content.
        RectF rectf = new RectF(0, this.getScrollY(), viewWidth, this.getScrollY() + viewHeight);
        clipPath.reset();
        // The inverse fill type makes the path cover everything outside the rounded rectangle,
        // which inside the view means only the four corners.
        clipPath.setFillType(Path.FillType.INVERSE_WINDING);
        clipPath.addRoundRect(rectf, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.drawPath(clipPath, createClearPaint());
    }

    /**
     * CLEAR mode ignores the paint colour and makes the covered pixels fully transparent. A new
     * Paint is built on every draw.
     */
    private Paint createClearPaint() {
        Paint clear = new Paint();
        clear.setColor(this.getResources().getColor(R.color.black_transparent));
        clear.setStyle(Paint.Style.FILL);
        clear.setAntiAlias(true);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return clear;
    }
}
