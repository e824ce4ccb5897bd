/*
 * Draws a masked version of its image, with the mask amount set by a percent capped at 1. When
 * tinting is enabled it masks the tinted color bitmap; otherwise it masks the drawable's own
 * bitmap. With no drawable it falls back to normal drawing.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.beltatra.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

public class MaskImageView extends ColorImageView {

	private Paint paint = new Paint();

	private float percent;

	private boolean useColorBitmap = true;

	public MaskImageView(Context context) {
		this(context, null);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the tint flag in this class too, so onDraw knows which bitmap to mask.
	 */
	@Override
	public void setEnableTinColor(boolean value) {
		this.useColorBitmap = value;
		super.setEnableTinColor(value);
	}

	public float getPercent() {
		return percent;
	}

	/**
	 * Only the upper bound is clamped; values below zero pass through unchanged. Each call
	 * triggers a redraw.
	 */
	public void setPercent(float percent) {
		this.percent = percent;
		if (this.percent > 1) {
			this.percent = 1;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap mask;
		Drawable d = getDrawable();
		if (d != null) {
			Bitmap drawable;
			if (this.useColorBitmap) {
				drawable = getColorBitmap();
			} else {
				// When tinting is off, this cast requires the drawable to be a BitmapDrawable.
				drawable = ((BitmapDrawable) d).getBitmap();
			}
			mask = BitmapUtils.createMaskBitmap(drawable, percent);
			// Source and destination are the same rectangle, so the mask is drawn unscaled from
			// the top-left corner.
			Rect rect = new Rect(0, 0, mask.getWidth(), mask.getHeight());
			paint.reset();
			canvas.drawBitmap(mask, rect, rect, paint);
		} else {
			super.onDraw(canvas);
		}
	}
}
