/*
 * An AnimationDiv whose host view closes the current Weex container when tapped, while keeping all
 * of the parent's animation handling.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.ComponentCreator;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;

public class CloseContainerDiv extends AnimationDiv {

    public CloseContainerDiv(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public CloseContainerDiv(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean lazy) {
        super(instance, dom, parent, instanceId, lazy);
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        WXFrameLayout layout = super.initComponentHostView(context);
        // A click calls WeexNavigatorModule.closeContainer with an empty options object and this
        // component's instance ID, so the target is the container showing this instance.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeexNavigatorModule.closeContainer(new JSONObject(), getInstance().getInstanceId());
            }
        });
        return layout;
    }

    /**
     * Factory used for registering the component with Weex; it builds through the three-argument
     * constructor.
     */
    public static class Ceator implements ComponentCreator {
        public WXComponent createInstance(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
            return new CloseContainerDiv(instance, node, parent);
        }
    }
}
