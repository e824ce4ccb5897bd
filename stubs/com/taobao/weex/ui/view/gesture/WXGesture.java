/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.gesture.WXGesture (plain stand-in of the
 * engine): the engine's gesture recogniser for pages' touch events; with no script to receive
 * them it consumes nothing.
 */
package com.taobao.weex.ui.view.gesture;

import android.view.MotionEvent;
import android.view.View;

public class WXGesture implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
