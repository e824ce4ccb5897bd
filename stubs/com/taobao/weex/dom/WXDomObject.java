/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXDomObject (plain stand-in of the engine: no
 * layout engine). A node's type, ref, attributes, styles and event names; its layout size is
 * its style width and height in viewport units, scaled to pixels.
 */
package com.taobao.weex.dom;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXDomObject {
    private static final AtomicInteger nextRef = new AtomicInteger();

    private final String ref = String.valueOf(nextRef.incrementAndGet());
    private String type;
    private final Map<String, Object> attrs = new LinkedHashMap<>();
    private final WXStyle styles = new WXStyle();
    private final WXEvent events = new WXEvent();

    public String getRef() {
        return ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public WXStyle getStyles() {
        return styles;
    }

    public WXEvent getEvents() {
        return events;
    }

    public float getLayoutWidth() {
        return layoutSize("width");
    }

    public float getLayoutHeight() {
        return layoutSize("height");
    }

    private float layoutSize(String key) {
        float size = WXUtils.getFloat(styles.get(key));
        return Float.isNaN(size) ? 0 : WXViewUtils.getRealPxByWidth(size, WXSDKInstance.getViewPortWidth());
    }

    /** What the node hands its component after layout; plain nodes have nothing. */
    public Object getExtra() {
        return null;
    }
}
