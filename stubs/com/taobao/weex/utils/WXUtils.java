/*
 * Stand-in for the Weex SDK's com.taobao.weex.utils.WXUtils (plain stand-in of the engine): reads
 * attribute values ("12", "12px", "45deg", numbers, booleans).
 */
package com.taobao.weex.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WXUtils {
    private static final Pattern NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /** The leading number, NaN when there is none. */
    public static float getFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        Matcher matcher = NUMBER.matcher(value == null ? "" : value.toString());
        return matcher.find() ? Float.parseFloat(matcher.group().trim()) : Float.NaN;
    }

    public static Boolean getBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return defaultValue;
    }
}
