/*
 * An ImageView that can draw a tinted copy of its bitmap. When tinting is enabled and the drawable
 * is a BitmapDrawable, onDraw tints it once through BitmapUtils.tintBitmap with tinColor, caches
 * the result in tintedBitmap, and stretches it over the padded content area instead of using the
 * normal ImageView drawing. Setting a new image or a different tint color drops the cache, so the
 * next draw rebuilds it.
 */
package com.dalvinor.jinweexlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dalvinor.jinweexlib.ui.BitmapUtils;

public class ColorImageView extends AppCompatImageView {

    private PaintFlagsDrawFilter drawFilter;
    private Paint paint = new Paint();
    private boolean tinEnabled = false;
    private int tinColor = 0;
    /**
     * Package-visible so WeexNavigatorButton can clear it directly before loading a remote icon.
     */
    Bitmap tintedBitmap;

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Falls back to normal drawing for a null drawable, a non-bitmap drawable or disabled
        // tinting, so only BitmapDrawables are ever tinted.
        if (drawable == null || !tinEnabled || !(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
        } else {
            if (tintedBitmap == null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // tinEnabled is always true on this path, so the cached bitmap is always the
                // tinted copy.
                tintedBitmap = tinEnabled ? tint(bitmap) : bitmap;
            }

            // The whole bitmap is scaled into the padded box, regardless of scaleType. For
            // example, a 48x48 bitmap in a 100x60 view with 10 px padding on every side is drawn
            // at 80x40.
            Rect rectFrom = new Rect(0, 0, tintedBitmap.getWidth(), tintedBitmap.getHeight());
            Rect rectTo = new Rect();
            rectTo.left = getPaddingLeft();
            rectTo.top = getPaddingTop();
            rectTo.right = getWidth() - getPaddingRight();
            rectTo.bottom = getHeight() - getPaddingBottom();

            paint.reset();
            paint.setAntiAlias(true);
            canvas.drawBitmap(tintedBitmap, rectFrom, rectTo, paint);
        }
    }

    public ColorImageView(Context context) {
        super(context);
    }

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Bitmap tint(Bitmap bitmap) {
        return BitmapUtils.tintBitmap(bitmap, tinColor);
    }

    private void clearTintedBitmap() {
        tintedBitmap = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawFilter == null) {
            // Created once and reused, so every draw filters scaled bitmaps without allocating a
            // new filter.
            drawFilter = new PaintFlagsDrawFilter(0,
                    Paint.FILTER_BITMAP_FLAG);
        }
        canvas.setDrawFilter(drawFilter);
        super.dispatchDraw(canvas);
    }

    public int getTinColor() {
        return tinColor;
    }

    public void setEnableTinColor(boolean tinEnabled) {
        // Toggling the flag keeps the cached tinted bitmap, because the cache depends only on the
        // image and tinColor.
        if (this.tinEnabled != tinEnabled) {
            this.tinEnabled = tinEnabled;
            invalidate();
        }
    }

    @Override
    public void setImageResource(int resId) {
        // The cache is cleared before super, so the redraw that setting the image triggers tints
        // the new image.
        clearTintedBitmap();
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        clearTintedBitmap();
        super.setImageDrawable(drawable);
    }

    public void setTinColor(int tinColor) {
        // Setting the same color does nothing, which avoids rebuilding the tinted bitmap.
        if (this.tinColor != tinColor) {
            this.tinColor = tinColor;
            clearTintedBitmap();
            invalidate();
        }
    }

}
