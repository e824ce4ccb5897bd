/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.WXFrameLayout (plain stand-in of the engine).
 */
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

public class WXFrameLayout extends FrameLayout {
    public WXFrameLayout(Context context) {
        super(context);
    }
}
