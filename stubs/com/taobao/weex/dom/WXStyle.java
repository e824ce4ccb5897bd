/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXStyle (plain stand-in of the engine): a node's
 * styles.
 */
package com.taobao.weex.dom;

import com.taobao.weex.utils.WXUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXStyle extends LinkedHashMap<String, Object> {

    /** The "lines" style, 0 when unset. */
    public static int getLines(Map<String, Object> style) {
        float lines = WXUtils.getFloat(style.get("lines"));
        return Float.isNaN(lines) ? 0 : (int) lines;
    }
}
