package com.beltatra.utils.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose links stay clickable without taking every touch: a touch off the links is left
 * to the views beneath unless a double-click or long-click listener is set here.
 */
public class TextViewFixTouchConsume extends TextView {

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    /** Set by LinkTouchMovementMethod while the touch is on a link. */
    boolean linkHit;
    private OnDoubleClickListener doubleClickListener;
    private OnLongClickListener customLongClickListener;
    private final GestureDetector detector;

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null)
                    doubleClickListener.onDoubleClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (customLongClickListener != null && !linkHit)
                    customLongClickListener.onLongClick(TextViewFixTouchConsume.this);
            }
        });
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewFixTouchConsume(Context context) {
        this(context, null);
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnCustomLongClickListener(OnLongClickListener listener) {
        customLongClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            linkHit = false;
        detector.onTouchEvent(event);
        super.onTouchEvent(event);
        return linkHit || doubleClickListener != null || customLongClickListener != null;
    }

    /** Clicks the ClickableSpan under the finger on release and marks the touch as a link hit. */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {
        private static LinkTouchMovementMethod instance;

        public static LinkTouchMovementMethod getInstance() {
            if (instance == null)
                instance = new LinkTouchMovementMethod();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)
                return false;
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (links.length == 0) {
                Selection.removeSelection(buffer);
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
                links[0].onClick(widget);
            } else {
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            }
            if (widget instanceof TextViewFixTouchConsume)
                ((TextViewFixTouchConsume) widget).linkHit = true;
            return true;
        }
    }
}
