package com.beltatra.util;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Colours as "#RRGGBB" text and coloured text built with HTML font tags.
 */
public final class ColorUtil {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    public static String toHexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static Spanned colorText(String color, String text) {
        return Html.fromHtml(font(color, text));
    }

    /**
     * Two segments in their own colours, e.g. a name in black and " - duty" in grey.
     */
    public static Spanned colorText(String color1, String text1, String color2, String text2) {
        return Html.fromHtml(font(color1, text1) + font(color2, text2));
    }

    private static String font(String color, String text) {
        return "<font color=\"" + color + "\">" + TextUtils.htmlEncode(text == null ? "" : text) + "</font>";
    }
}
