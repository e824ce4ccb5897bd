/*
 * A clickable text span that draws in one of two color schemes, picked by its pressed flag. Touch
 * handling in SpanLinkMovementMethod sets and clears that flag, and updateDrawState reads it
 * whenever the text is redrawn.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class HighlightSpan extends ClickableSpan {
    /**
     * Package-visible so SpanLinkMovementMethod can write it directly. It changes only how the
     * span is drawn.
     */
    boolean pressed;
    private int pressedColor;
    private int pressedBackgroundColor;
    private int normalColor;
    private Context context;
    OnSpanActionListener listener;

    private void setListener(OnSpanActionListener listener) {
        this.listener = listener;
    }

    private Context getContext() {
        return this.context;
    }

    public HighlightSpan(Context context, int normalColor, int pressedColor, int pressedBackgroundColor) {
        super();

        this.context = context;
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    private void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        // The super call applies the default link styling first, so the color, background and
        // underline set below must come after it to take effect.
        super.updateDrawState(drawState);
        if (pressed) {
            drawState.setColor(pressedColor);
        } else {
            drawState.setColor(normalColor);
        }
        // A background of 0 is fully transparent, so an unpressed span shows no highlight.
        drawState.bgColor = pressed ? pressedBackgroundColor : 0;
        drawState.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {

    }

    public interface OnSpanActionListener {
        void onSpanAction();
    }
}
