/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.NestedContainer (plain stand-in of the
 * engine): a component that hosts another page.
 */
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

public interface NestedContainer {
    interface OnNestedInstanceEventListener {
    }

    void setOnNestEventListener(OnNestedInstanceEventListener listener);

    ViewGroup getViewContainer();

    void renderNewURL(String url);

    void reload();
}
