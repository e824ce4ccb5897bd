/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.WXEditText (plain stand-in of the engine).
 */
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.EditText;

public class WXEditText extends EditText {
    public WXEditText(Context context) {
        super(context);
    }
}
