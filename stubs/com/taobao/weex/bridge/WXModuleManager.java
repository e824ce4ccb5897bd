/*
 * Stand-in for the Weex SDK's com.taobao.weex.bridge.WXModuleManager (plain stand-in of the
 * engine): the registered modules, one module object per instance, and a page's call of a
 * @JSMethod with its arguments converted to the parameter types (callbacks pass through).
 */
package com.taobao.weex.bridge;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXModuleManager {
    private static final Map<String, Class<? extends WXModule>> modules = new ConcurrentHashMap<>();
    private static final Map<String, WXModule> instanceModules = new ConcurrentHashMap<>();

    public static void registerModule(String name, Class<? extends WXModule> clazz) {
        modules.put(name, clazz);
    }

    public static Object callModuleMethod(String instanceId, String moduleStr, String methodStr, JSONArray args) {
        Class<? extends WXModule> clazz = modules.get(moduleStr);
        WXSDKInstance sdkInstance = WXSDKManager.getInstance().getSDKInstance(instanceId);
        if (clazz == null || sdkInstance == null) {
            throw new IllegalArgumentException("no module " + moduleStr + " for instance " + instanceId);
        }
        for (final Method method : clazz.getMethods()) {
            JSMethod annotation = method.getAnnotation(JSMethod.class);
            if (annotation == null || !method.getName().equals(methodStr)) {
                continue;
            }
            String key = instanceId + "/" + moduleStr;
            WXModule module = instanceModules.get(key);
            try {
                if (module == null) {
                    module = clazz.newInstance();
                    module.mWXSDKInstance = sdkInstance;
                    instanceModules.put(key, module);
                }
                Class<?>[] types = method.getParameterTypes();
                final Object[] params = new Object[types.length];
                for (int i = 0; i < types.length && args != null && i < args.size(); i++) {
                    Object arg = args.get(i);
                    params[i] = arg == null || types[i].isInstance(arg) ? arg
                            : types[i] == String.class ? arg.toString()
                            : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
                }
                if (annotation.uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
                    final WXModule target = module;
                    WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.invoke(target, params);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, 0);
                    return null;
                }
                return method.invoke(module, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException("no method " + moduleStr + "." + methodStr);
    }

    public static void destroyInstanceModules(String instanceId) {
        for (String key : instanceModules.keySet()) {
            if (key.startsWith(instanceId + "/")) {
                instanceModules.remove(key);
            }
        }
    }
}
