/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.WXComponentFactory (plain stand-in of the
 * engine): the components registered per tag, made for a node of that type.
 */
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXComponentFactory {
    private static final Map<String, SimpleComponentHolder> holders = new ConcurrentHashMap<>();

    public static void register(String type, SimpleComponentHolder holder) {
        holders.put(type, holder);
    }

    /** Null for a type nothing registered. */
    public static WXComponent newInstance(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        SimpleComponentHolder holder = holders.get(node.getType());
        return holder == null ? null : holder.createInstance(instance, node, parent);
    }
}
