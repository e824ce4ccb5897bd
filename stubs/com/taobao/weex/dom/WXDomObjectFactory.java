/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXDomObjectFactory (plain stand-in of the
 * engine): the node classes registered per type; other types get a plain WXDomObject.
 */
package com.taobao.weex.dom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXDomObjectFactory {
    private static final Map<String, Class<? extends WXDomObject>> types = new ConcurrentHashMap<>();

    public static void register(String type, Class<? extends WXDomObject> clazz) {
        types.put(type, clazz);
    }

    public static WXDomObject newInstance(String type) {
        Class<? extends WXDomObject> clazz = types.get(type);
        WXDomObject dom;
        try {
            dom = clazz == null ? new WXDomObject() : clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        dom.setType(type);
        return dom;
    }
}
