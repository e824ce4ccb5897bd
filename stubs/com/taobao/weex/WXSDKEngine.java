/*
 * Stand-in for the Weex SDK's com.taobao.weex.WXSDKEngine (plain stand-in of the engine: no
 * JavaScript engine and no native layout). It keeps the adapters and the registered components,
 * DOM objects and modules, which WXComponentFactory, WXDomObjectFactory and WXModuleManager use.
 */
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXDomObjectFactory;
import com.taobao.weex.ui.SimpleComponentHolder;
import com.taobao.weex.ui.WXComponentFactory;
import com.taobao.weex.ui.component.WXComponent;

public class WXSDKEngine {

    public static void initialize(Application application, InitConfig config) {
        WXSDKManager.getInstance().config = config;
    }

    public static void registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        registerComponent(new SimpleComponentHolder(clazz), true, type);
    }

    public static void registerComponent(SimpleComponentHolder holder, boolean appendTree, String... names) throws WXException {
        for (String name : names) {
            WXComponentFactory.register(name, holder);
        }
    }

    public static void registerDomObject(String type, Class<? extends WXDomObject> clazz) throws WXException {
        WXDomObjectFactory.register(type, clazz);
    }

    public static void registerModule(String name, Class<? extends WXModule> clazz) throws WXException {
        WXModuleManager.registerModule(name, clazz);
    }
}
