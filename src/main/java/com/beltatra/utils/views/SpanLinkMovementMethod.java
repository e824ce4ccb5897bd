/*
 * Tracks which HighlightSpan sits under the finger in a TextView. It sets that span's pressed flag
 * and selects its text on touch down, and drops both if the finger moves off it. On any other
 * action it forwards the event to LinkMovementMethod only while a span is still pressed, then
 * clears the state.
 */
package com.beltatra.utils.views;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public final class SpanLinkMovementMethod extends LinkMovementMethod {
    /**
     * The span pressed in the current gesture, or null. It lives on the instance, so any TextView
     * using this instance shares it.
     */
    private HighlightSpan pressedSpan;
    private static SpanLinkMovementMethod instance;

    /**
     * Creates the single instance on first use and returns the same one afterwards.
     */
    private static SpanLinkMovementMethod getSharedInstance() {
        if (instance == null) {
            instance = new SpanLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = findSpanAt(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.pressed = true;
                // Selecting the span's text range makes the TextView redraw it, picking up the new
                // pressed colors.
                Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
            }
        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            HighlightSpan span = findSpanAt(widget, buffer, event);
            // Moving onto another span or off all spans cancels the press for the rest of the
            // gesture. Moving back onto the span does not press it again.
            if (pressedSpan != null && span != pressedSpan) {
                pressedSpan.pressed = false;
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            if (pressedSpan != null) {
                pressedSpan.pressed = false;
                // The pressed flag is cleared first, then the event is passed to
                // LinkMovementMethod's own handling, which on an up event acts on the clickable
                // span at the touch point.
                super.onTouchEvent(widget, buffer, event);
            }
            pressedSpan = null;
            Selection.removeSelection(buffer);
        }
        return true;
    }

    /**
     * Touch coordinates are converted to layout coordinates by removing padding and adding scroll.
     * For example, x=50 with 10px left padding and no scroll gives 40, and that point is then
     * mapped to a line and a character offset.
     */
    private static HighlightSpan findSpanAt(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length query at the offset returns the spans that cover it. When spans overlap,
        // the first one returned wins.
        HighlightSpan[] link = spannable.getSpans(off, off, HighlightSpan.class);
        return link.length > 0 ? link[0] : null;
    }
}
