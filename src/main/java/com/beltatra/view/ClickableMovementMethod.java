/*
 * Turns touches on a TextView into clicks on its ClickableSpans. On a press, the span under the
 * finger is selected, and on a release its onClick runs. Every event is still passed to the
 * arrow-key base class. getInstance lazily creates one shared instance and hands it out.
 */
package com.beltatra.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableMovementMethod instance;

	public static ClickableMovementMethod getInstance() {
		if (instance == null)
			instance = new ClickableMovementMethod();
		return instance;
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to layout coordinates: padding is subtracted and scroll is
			// added. For example, a touch at x=50 with 20 px left padding and 100 px horizontal
			// scroll maps to x=130.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

			// When spans overlap the offset, only the first span returned is selected or clicked.
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					link[0].onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer,
					    buffer.getSpanStart(link[0]),
					    buffer.getSpanEnd(link[0]));
				}
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}
	
}
