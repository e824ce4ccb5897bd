/*
 * Text view that reports touches to a registered WXGesture, ignores move events entirely and never
 * reports itself as having focusable views. The clicked flag is reset on every non-move touch
 * before the base handler runs, and while it is true performClick reports success without running
 * the base click handling.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.taobao.weex.ui.view.gesture.WXGesture;
import com.taobao.weex.ui.view.gesture.WXGestureObservable;

public class GestureTextView extends AppCompatTextView implements WXGestureObservable {

    public GestureTextView(Context context) {
        this(context, null);
    }

    public GestureTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private WXGesture gesture;
    boolean focusable = true;

    @Override
    public boolean hasFocusable() {
        // Reports no focusable views whatever this view's focus state is.
        return false;
    }

    boolean clicked;

    @Override
    public boolean performClick() {
        // A true clicked flag skips the base click handling, including click listeners.
        return clicked ? true : super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Move events return false before the base handler or the gesture see them, so neither
        // gets drag updates.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return ret;
        }
        // Cleared before the base handler, which may call performClick on ACTION_UP.
        clicked = false;
        ret = super.onTouchEvent(event);
        if (gesture != null) {
            ret |= gesture.onTouch(this, event);
        }
        return ret;
    }

    @Override
    public void registerGestureListener(WXGesture wxGesture) {
        gesture = wxGesture;
    }
}
