/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.listview.WXRecyclerView (plain stand-in of
 * the engine).
 */
package com.taobao.weex.ui.view.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class WXRecyclerView extends RecyclerView {
    public WXRecyclerView(Context context) {
        super(context);
    }
}
