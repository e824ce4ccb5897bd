/*
 * Registers a Weex div component that behaves exactly like WXDiv. Both constructors pass their
 * arguments to the superclass unchanged, and the host view is the superclass's frame layout. The
 * nested creator is the factory Weex calls to build each instance.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.ComponentCreator;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;

public class SlideBarContent extends WXDiv {

    public SlideBarContent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public SlideBarContent(WXSDKInstance instance, WXDomObject node, WXVContainer parent,
                           String instanceId, boolean isLazy) {
        super(instance, node, parent, instanceId, isLazy);
    }

    /**
     * The frame layout built by WXDiv is returned without changes, so the host view is identical
     * to a plain div's.
     */
    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        WXFrameLayout ll = super.initComponentHostView(context);

        return ll;
    }

    /**
     * The factory always uses the three-argument constructor, so components it creates never go
     * through the lazy-loading constructor.
     */
    public static class Ceator implements ComponentCreator {
        @Override
        public WXComponent createInstance(WXSDKInstance instance, WXDomObject node,
                                          WXVContainer parent) {
            return new SlideBarContent(instance, node, parent);
        }
    }
}
