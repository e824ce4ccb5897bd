/*
 * A GridView that, when its height is WRAP_CONTENT, always measures with an AT_MOST spec of a very
 * large size, so it sizes itself to the full height of its content.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class WrapContentGridView extends GridView {

	public WrapContentGridView(Context context) {
		super(context);
	}

	public WrapContentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapContentGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int hp = getLayoutParams().height;
		if (hp == LayoutParams.WRAP_CONTENT) {
			// Measure specs keep the mode in the top two bits, so the size is shifted right by 2
			// to fit in the remaining bits.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
