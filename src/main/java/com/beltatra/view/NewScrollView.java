/*
 * A ScrollView whose height can be capped: a positive maxHeight replaces the parent's height spec
 * with an AT_MOST spec of that size, and zero or less leaves the parent's spec as it is.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NewScrollView extends ScrollView {

	private Context context;
	private int maxHeight;

	public NewScrollView(Context context) {
		super(context);
		this.setContext(context);
	}

	public NewScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setContext(context);
	}

	public NewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Takes effect at the next measure pass.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			if (maxHeight > 0) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
