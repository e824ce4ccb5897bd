/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView (plain
 * stand-in of the engine): the list's host, wrapping its WXRecyclerView.
 */
package com.taobao.weex.ui.view.refresh.wrapper;

import android.content.Context;
import android.widget.FrameLayout;

import com.taobao.weex.ui.view.listview.WXRecyclerView;

public class BounceRecyclerView extends FrameLayout {
    private final WXRecyclerView innerView;

    public BounceRecyclerView(Context context) {
        super(context);
        innerView = new WXRecyclerView(context);
        addView(innerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public WXRecyclerView getInnerView() {
        return innerView;
    }
}
