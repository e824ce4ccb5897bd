/*
 * A clickable text span whose text and background colours switch between a normal and a pressed
 * state. A touch handler calls setPressed, and updateDrawState applies the matching colours when
 * the text is next drawn. onClick is empty, so tapping the span triggers no action of its own.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击可按压变色的Span
 */
public class PressableSpan extends ClickableSpan {

    /**
     * 状态监听
     */
    public PressStateListener listener;

    public interface PressStateListener {
        void onPressChanged();
    }

    private void setListener(PressStateListener listener) {
        this.listener = listener;
    }

    private boolean pressed;
    private Context context;
    private int normalColor, pressedColor, pressedBackgroundColor;

    public PressableSpan(Context context, int normalColor, int pressedColor, int pressedBackgroundColor) {
        this.context = context;
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    /**
     * The flag alone changes nothing on screen until the span is redrawn; the listener is told
     * after the flag is updated.
     */
    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
        if (listener != null) {
            listener.onPressChanged();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(this.pressed ? pressedColor : normalColor);
        // The unpressed background is fully transparent, and the underline is removed in both
        // states.
        ds.bgColor = this.pressed ? pressedBackgroundColor : 0x00000000;
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
    }
}
