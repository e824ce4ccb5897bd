/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.border.BorderDrawable (plain stand-in of the
 * engine): a component's background colour.
 */
package com.taobao.weex.ui.view.border;

import android.graphics.drawable.ColorDrawable;

public class BorderDrawable extends ColorDrawable {
}
