/*
 * Stand-in for the Weex SDK's com.taobao.weex.utils.WXViewUtils (plain stand-in of the engine):
 * conversions between a page's viewport units and screen pixels, and view lookups.
 */
package com.taobao.weex.utils;

import android.content.res.Resources;
import android.view.View;

import com.taobao.weex.ui.view.border.BorderDrawable;

public class WXViewUtils {

    private static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float getRealSubPxByWidth(float pxValue, int customViewport) {
        return pxValue * screenWidth() / customViewport;
    }

    /** Rounded to whole pixels. */
    public static float getRealPxByWidth(float pxValue, int customViewport) {
        return (float) Math.rint(getRealSubPxByWidth(pxValue, customViewport));
    }

    public static float getWebPxByWidth(float pxValue, int customViewport) {
        return pxValue * customViewport / screenWidth();
    }

    public static BorderDrawable getBorderDrawable(View view) {
        return view.getBackground() instanceof BorderDrawable ? (BorderDrawable) view.getBackground() : null;
    }

    /** Whether the view is shown and some of it lies within the screen's height. */
    public static boolean onScreenArea(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] < Resources.getSystem().getDisplayMetrics().heightPixels && location[1] + view.getHeight() > 0;
    }
}
