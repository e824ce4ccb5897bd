/*
 * Lets TextViews track which PressableSpan is under the finger and toggle its pressed state
 * through a gesture. On down it finds the span at the touch point, marks it pressed and selects
 * its text range; moving off that span clears both. On up or cancel it releases the span and hands
 * the event to LinkMovementMethod, which runs the span's onClick on up. One shared instance holds
 * the active span, so it follows one gesture at a time.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public final class SpanLinkMovementMethod extends LinkMovementMethod {

    /**
     * Created on the first getInstance call and shared by every TextView that uses it.
     */
    private static SpanLinkMovementMethod instance;

    /**
     * Span pressed by the current gesture, or null.
     */
    private PressableSpan activeSpan;

    public static SpanLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new SpanLinkMovementMethod();
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView textView,
                                Spannable spannable, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activeSpan = findSpan(textView, spannable, event);
            if (activeSpan != null) {
                activeSpan.setPressed(true);
                Selection.setSelection(spannable,
                        spannable.getSpanStart(activeSpan),
                        spannable.getSpanEnd(activeSpan));

            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // check whether finger is still on top of activeSpan.
            PressableSpan span = findSpan(textView, spannable, event);
            // Leaving the span cancels the press, and it is not pressed again if the finger
            // returns, because activeSpan is then null.
            if (activeSpan != null && span != activeSpan) {
                activeSpan.setPressed(false);
                activeSpan = null;
                Selection.removeSelection(spannable);
            }

            // Move events are consumed without reaching LinkMovementMethod.
            return true;
        } else {
            if (activeSpan != null) {
                activeSpan.setPressed(false);
                // Super runs only while a span is still active, so releasing after sliding off
                // fires no click.
                super.onTouchEvent(textView, spannable, event);
            }
            activeSpan = null;
            Selection.removeSelection(spannable);
        }


        return true;
    }

    private static PressableSpan findSpan(TextView textView,
                                           Spannable spannable, MotionEvent event) {

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Maps the touch point into layout coordinates by removing padding and adding scroll, e.g.
        // x=50 with 10px left padding and scrollX 0 gives 40.
        final int tx = x - textView.getTotalPaddingLeft();
        final int ty = y - textView.getTotalPaddingTop();
        final int scrollx = tx + textView.getScrollX();
        final int scrolly = ty + textView.getScrollY();

        final Layout layout = textView.getLayout();
        final int line = layout.getLineForVertical(scrolly);
        final int off = layout.getOffsetForHorizontal(line, scrollx);

        // Zero-length range at the touched offset; when spans overlap there, the first one
        // returned is used.
        PressableSpan[] act = spannable.getSpans(off, off,
                PressableSpan.class);
        return act.length > 0 ? act[0] : null;
    }
}
