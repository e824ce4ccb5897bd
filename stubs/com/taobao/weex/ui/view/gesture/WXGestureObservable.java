/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.gesture.WXGestureObservable (plain stand-in
 * of the engine).
 */
package com.taobao.weex.ui.view.gesture;

public interface WXGestureObservable {
    void registerGestureListener(WXGesture wxGesture);
}
