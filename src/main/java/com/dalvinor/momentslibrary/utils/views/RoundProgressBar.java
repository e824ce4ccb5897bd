/*
 * A circular progress view drawn entirely in onDraw. Colors, text size, ring width, max, text
 * visibility and style come from the RoundProgressBar styleable, with built-in defaults. Each draw
 * paints a full background ring. Style 0 then adds a centered percentage label and a stroked arc,
 * and style 1 a filled pie wedge; both sweep clockwise from the 3 o'clock position in proportion
 * to progress/max. setProgress clamps the value and redraws.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dalvinor.momentslibrary.R;

public class RoundProgressBar extends View {

	private Paint paint;
	private int circleColor;
	private int circleProgressColor;
	private int textColor;

	private float textSize;
	private float roundWidth;

	private int max;
	private int progress;
	private boolean textIsDisplayable;
	/**
	 * 0 draws a stroked arc with text, 1 a filled wedge without text; other values draw only the
	 * ring.
	 */
	private int style;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

		circleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor,
				Color.RED);

		circleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor,
				Color.GREEN);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		// The defaults of 15 and 5 are used as raw pixel values.
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0);
		mTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Center and radius both come from the width, so the ring sits at (w/2, w/2); the radius
		// is pulled in by half the stroke so the stroke stays inside the view.
		int centre = this.getWidth() / 2;
		int radius = (int) (centre - roundWidth / 2);
		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true);
		
		canvas.drawCircle(centre, centre, radius, paint);
		
		// Width 0 gives a hairline stroke for the text.
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Example: progress 25 of max 100 gives 25. With progress and max both 0 the float
		// division is NaN, which casts to 0, so no label is drawn.
		int percent = (int) (((float) progress / (float) max) * 100);
		// The measured width centers the label horizontally, and the baseline at centre +
		// textSize/2 roughly centers it vertically.
		float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间

		// style 0 = stroke, 1 = fill
		if (textIsDisplayable && percent != 0 && style == 0) {
			// 画出进度百分比
			canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint);
		}
		paint.setStrokeWidth(roundWidth);
		paint.setColor(circleProgressColor);
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius); 
		switch (style) {
		case 0: {
			paint.setStyle(Paint.Style.STROKE);
			// Integer sweep: 25 of 100 gives 90 degrees; the max check avoids dividing by zero.
			canvas.drawArc(oval, 0, (max == 0 ? 0 : progress * 360 / max), false, paint); // 根据进度画圆弧
			break;
		}
		case 1: {
			// FILL_AND_STROKE with useCenter true draws a pie wedge from the center.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (progress != 0 && max != 0)
				canvas.drawArc(oval, 0, progress * 360 / max, true, paint); // 根据进度画圆弧
			break;
		}
		}

	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 * 
	 * @param max
	 */
	public synchronized void setMax(int max) {
		// Negative max throws; zero is accepted and handled in onDraw.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 获取进度.需要同步
	 * 
	 * @return
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
	 * 
	 * @param progress
	 */
	public synchronized void setProgress(int progress) {
		// Negative values throw, and values above max are stored as max.
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}

	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public int getCircleProgressColor() {
		return circleProgressColor;
	}

	public void setCircleProgressColor(int circleProgressColor) {
		this.circleProgressColor = circleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public void setTextIsDisplayable(boolean b) {
		this.textIsDisplayable = b;

	}

}
