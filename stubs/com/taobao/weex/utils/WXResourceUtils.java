/*
 * Stand-in for the Weex SDK's com.taobao.weex.utils.WXResourceUtils (plain stand-in of the
 * engine): CSS colours (#rgb, #rrggbb, rgb(), rgba(), names, transparent) to ARGB.
 */
package com.taobao.weex.utils;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Locale;

public class WXResourceUtils {

    /** Integer.MIN_VALUE when the colour cannot be read. */
    public static int getColor(String color) {
        return getColor(color, Integer.MIN_VALUE);
    }

    public static int getColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        String value = color.trim().toLowerCase(Locale.US);
        try {
            if (value.startsWith("rgb")) {
                String[] parts = value.substring(value.indexOf('(') + 1, value.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            if (value.equals("transparent")) {
                return Color.TRANSPARENT;
            }
            if (value.length() == 4 && value.charAt(0) == '#') {
                value = new StringBuilder("#").append(value.charAt(1)).append(value.charAt(1)).append(value.charAt(2))
                        .append(value.charAt(2)).append(value.charAt(3)).append(value.charAt(3)).toString();
            }
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return defaultColor;
        }
    }
}
