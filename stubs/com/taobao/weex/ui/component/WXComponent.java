/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.WXComponent (plain stand-in of the
 * engine: no layout engine, no script). A component of a node: it makes its host view once,
 * applies the node's styles and attributes through its @WXComponentProp setters, hands on the
 * node's extra, reports layout done and its events, and fires events through the bridge.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.utils.WXUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private final WXDomObject domObject;
    private final WXVContainer parent;
    private T hostView;

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        this.instance = instance;
        this.domObject = dom;
        this.parent = parent;
    }

    protected T initComponentHostView(@NonNull Context context) {
        return null;
    }

    public void createView() {
        if (hostView == null) {
            hostView = initComponentHostView(getContext());
        }
    }

    public T getHostView() {
        return hostView;
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public WXVContainer getParent() {
        return parent;
    }

    public WXDomObject getDomObject() {
        return domObject;
    }

    public String getRef() {
        return domObject.getRef();
    }

    public String getInstanceId() {
        return instance.getInstanceId();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        WXSDKManager.getInstance().fireEvent(getInstanceId(), getRef(), type, params);
    }

    public Scrollable getParentScroller() {
        for (WXComponent component = parent; component != null; component = component.getParent()) {
            if (component instanceof Scrollable) {
                return (Scrollable) component;
            }
        }
        return null;
    }

    /** After layout: tells the component, then adds the node's events. */
    public void applyLayoutAndEvent(WXComponent component) {
        onFinishLayout();
        for (String type : domObject.getEvents()) {
            addEvent(type);
        }
    }

    /** Applies the node's styles, then its attributes, then its extra. */
    public void bindData(WXComponent component) {
        updateProperties(domObject.getStyles());
        updateProperties(domObject.getAttrs());
        updateExtra(domObject.getExtra());
    }

    public void updateProperties(Map<String, Object> props) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith("border") && key.endsWith("Radius")) {
                setBorderRadius(key, WXUtils.getFloat(value));
                continue;
            }
            Method setter = findSetter(key);
            if (setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            if (value == null && type.isPrimitive()) {
                continue;
            }
            try {
                setter.invoke(this, value == null || type.isInstance(value) ? value
                        : type == String.class ? value.toString()
                        : TypeUtils.cast(value, type, ParserConfig.getGlobalInstance()));
            } catch (Exception e) {
                throw new RuntimeException(key, e);
            }
        }
    }

    private Method findSetter(String name) {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
                if (prop != null && prop.name().equals(name) && method.getParameterTypes().length == 1) {
                    return method;
                }
            }
        }
        return null;
    }

    protected void onFinishLayout() {
    }

    public void addEvent(String type) {
    }

    protected void removeEventFromView(String type) {
    }

    public void updateExtra(Object extra) {
    }

    public void setBorderRadius(String key, float radius) {
    }

    @WXComponentProp(name = "disabled")
    public void setDisabled(boolean disabled) {
        if (hostView != null) {
            hostView.setEnabled(!disabled);
        }
    }

    /** Sent by a scroller for "appear" and "disappear"; fired on if the page listens. */
    public void notifyAppearStateChange(String wxEventType, String direction) {
        if (domObject.getEvents().contains(wxEventType)) {
            Map<String, Object> params = new HashMap<>();
            params.put("direction", direction);
            fireEvent(wxEventType, params);
        }
    }

    public void destroy() {
    }
}
