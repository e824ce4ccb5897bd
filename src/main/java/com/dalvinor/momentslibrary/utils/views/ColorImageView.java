/*
 * An ImageView that shows its bitmap recolored by BitmapUtils.tint with tintColor. onDraw or
 * getColorBitmap builds the tinted bitmap on first need and keeps it in tintedBitmap until the
 * image or the tint color changes. setColorBitmap replaces that cached bitmap directly.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.utils.BitmapUtils;

public class ColorImageView extends ImageView {

    public ColorImageView(Context context) {
        super(context);
    }

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cleared by each image setter and by a changed tint color, so the next draw tints again.
     */
    private Bitmap tintedBitmap;
    
    @SuppressWarnings("deprecation")
	public Bitmap getColorBitmap(){
        if ( tintedBitmap == null && getDrawable() != null) {
            tintedBitmap = applyTint(((BitmapDrawable) getDrawable()).getBitmap());            
        }        
        return this.tintedBitmap;
    }
    
    public void setColorBitmap(Bitmap bitmap){
        this.tintedBitmap = bitmap;
    }

    private int tintColor = 0xff000000;
    
    
    public int getTinColor() {
        return tintColor;
    }

    public void setTinColor(int tinColor) {
        // Setting the same color skips the cache reset and the redraw.
        if ( this.tintColor != tinColor){
            this.tintColor = tinColor;
            tintedBitmap = null;
            invalidate();
        }
    }

	@Override
	public void setImageResource(int resId) {
		tintedBitmap = null;		
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		tintedBitmap = null;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageURI(Uri uri) {
		tintedBitmap = null;
		super.setImageURI(uri);
	}
    
    private Paint paint = new Paint();
    
    public void setEnableTinColor(boolean value){
        enableTint = value;
    }
    
    private boolean enableTint = true;
    @SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
    	Drawable drawable = getDrawable();
        // Only BitmapDrawables are tinted; with tint disabled, or with any other drawable type,
        // normal ImageView drawing runs.
        if (enableTint && drawable instanceof BitmapDrawable) {
            if (tintedBitmap == null) {
                tintedBitmap = applyTint(((BitmapDrawable) drawable).getBitmap());            
            }
            Rect dstRect = new Rect(0, 0, tintedBitmap.getWidth(), tintedBitmap.getHeight());
            Rect viewRect = new Rect();
            // The tinted bitmap is drawn at its own size, centered in the whole view: a 40x40
            // bitmap in a 100x80 view lands at left 30, top 20.
            viewRect.left = (getWidth() - dstRect.width()) / 2;
            viewRect.top = (getHeight() - dstRect.height()) / 2;
            viewRect.right = viewRect.left + dstRect.width();
            viewRect.bottom = viewRect.top + dstRect.height();
            // Resetting the paint keeps settings from earlier use out of this draw.
            paint.reset();
            canvas.drawBitmap(tintedBitmap, dstRect, viewRect, paint); 
        } else {
            super.onDraw(canvas);
        }
    }

    
    private Bitmap applyTint(Bitmap original) {
        return BitmapUtils.tint(original, tintColor);
    }
  
}
