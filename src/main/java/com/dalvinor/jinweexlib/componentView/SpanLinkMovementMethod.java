/*
 * Movement method that makes ClickableSpans in a TextView respond to taps. A DOWN on a span is
 * claimed, an UP on a span runs its onClick, and moves are never handled. A GestureTextView that
 * gets a span hit is flagged as clicked.
 */
package com.dalvinor.jinweexlib.componentView;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class SpanLinkMovementMethod extends LinkMovementMethod {

    static SpanLinkMovementMethod instance;

    /**
     * Creates one instance on the first call and returns that same object on every later call.
     */
    public static SpanLinkMovementMethod sharedInstance() {
        if (instance == null) {
            instance = new SpanLinkMovementMethod();
        }
        return instance;
    }

    @Override public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }

        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(widget, buffer, event);
        }

        // Turns the touch point into layout coordinates by removing padding and adding scroll; for
        // example, x 50 with left padding 10 and scrollX 0 gives 40.
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int o = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

        ClickableSpan[] spans = buffer.getSpans(o, o, ClickableSpan.class);

        if (spans.length != 0) {
            if (action == MotionEvent.ACTION_UP) {
                // Only the first span found at the offset is clicked.
                spans[0].onClick(widget);
            }
            if (widget instanceof GestureTextView) {
                ((GestureTextView) widget).clicked = true;
            }
            return true;
        } else {
            // Off a span, super still sees the event, but false is returned so the touch can go to
            // other handlers.
            super.onTouchEvent(widget, buffer, event);
            return false;
        }
    }
}
