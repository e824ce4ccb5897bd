/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.SimpleComponentHolder (plain stand-in of the
 * engine): makes components of one class, through the given creator or else through the class's
 * (instance, node, parent) or (instance, node, parent, lazy) constructor.
 */
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

public class SimpleComponentHolder implements ComponentCreator {
    private final Class<? extends WXComponent> clazz;
    private final ComponentCreator creator;

    public SimpleComponentHolder(Class<? extends WXComponent> clazz) {
        this(clazz, null);
    }

    public SimpleComponentHolder(Class<? extends WXComponent> clazz, ComponentCreator creator) {
        this.clazz = clazz;
        this.creator = creator;
    }

    @Override
    public WXComponent createInstance(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        if (creator != null) {
            return creator.createInstance(instance, node, parent);
        }
        try {
            try {
                return clazz.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class)
                        .newInstance(instance, node, parent);
            } catch (NoSuchMethodException e) {
                return clazz.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class, boolean.class)
                        .newInstance(instance, node, parent, false);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
