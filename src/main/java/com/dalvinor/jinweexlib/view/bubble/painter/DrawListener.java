/*
 * Callback that paints onto an Android Canvas, given a float progress value.
 */
package com.dalvinor.jinweexlib.view.bubble.painter;

import android.graphics.Canvas;

public interface DrawListener {
    void draw(Canvas canvas, float percent);
}
