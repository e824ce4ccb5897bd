/*
 * A HighlightSpan whose click is passed on to an optional View.OnClickListener given at
 * construction; when that listener is null, a click does nothing beyond this method.
 */
package com.beltatra.util;

import android.content.Context;
import android.view.View;

import com.beltatra.utils.views.HighlightSpan;

public final class ClickListenerView
	extends HighlightSpan
{
	private View.OnClickListener listener2;
	
	private ClickListenerView(Context context, int value1, int value2, int value3, View.OnClickListener onClickListener)
	{
		super(context, value1, value2, value3);
		listener2 = onClickListener;
	}
	
	@Override
	public final void onClick(View view)
	{
		new StringBuilder("onClick").append(view);
		
		if(listener2 != null)
		{
			listener2.onClick(view);
		}
	}
}
