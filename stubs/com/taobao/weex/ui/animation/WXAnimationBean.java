/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.animation.WXAnimationBean (plain stand-in of the
 * engine): an animation a page asks for. Its styles turn opacity and the transform's translate,
 * scale and rotate functions into animated view properties, and transform-origin into a pivot.
 */
package com.taobao.weex.ui.animation;

import android.animation.PropertyValuesHolder;
import android.util.Pair;
import android.util.Property;
import android.view.View;

import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WXAnimationBean {
    public long delay;
    public long duration;
    public String timingFunction;
    public Style styles;

    public static class Style {
        public String width;
        public String height;
        public String backgroundColor;
        public String opacity;
        public String transform;
        public String transformOrigin;

        private final List<PropertyValuesHolder> holders = new ArrayList<>();
        private Pair<Float, Float> pivot;

        public void init(String transformOrigin, String transform, int width, int height, int viewport) {
            holders.clear();
            if (transformOrigin != null) {
                String[] parts = transformOrigin.trim().split("\\s+");
                pivot = new Pair<>(origin(parts[0], width, viewport), origin(parts.length > 1 ? parts[1] : "center", height, viewport));
            }
            if (transform != null) {
                Matcher matcher = Pattern.compile("(\\w+)\\(([^)]*)\\)").matcher(transform);
                while (matcher.find()) {
                    String[] args = matcher.group(2).split(",");
                    float first = WXUtils.getFloat(args[0]);
                    float second = args.length > 1 ? WXUtils.getFloat(args[1]) : Float.NaN;
                    String name = matcher.group(1);
                    if (name.startsWith("translate")) {
                        if (!name.equals("translateY")) {
                            add(View.TRANSLATION_X, WXViewUtils.getRealPxByWidth(first, viewport));
                        }
                        if (name.equals("translateY") || args.length > 1) {
                            add(View.TRANSLATION_Y, WXViewUtils.getRealPxByWidth(name.equals("translateY") ? first : second, viewport));
                        }
                    } else if (name.startsWith("scale")) {
                        if (!name.equals("scaleY")) {
                            add(View.SCALE_X, first);
                        }
                        if (!name.equals("scaleX")) {
                            add(View.SCALE_Y, name.equals("scaleY") || args.length == 1 ? first : second);
                        }
                    } else if (name.equals("rotate")) {
                        add(View.ROTATION, first);
                    }
                }
            }
            if (opacity != null) {
                add(View.ALPHA, WXUtils.getFloat(opacity));
            }
        }

        private void add(Property<View, Float> property, float value) {
            holders.add(PropertyValuesHolder.ofFloat(property, value));
        }

        private static float origin(String value, int size, int viewport) {
            switch (value) {
                case "left":
                case "top":
                    return 0;
                case "right":
                case "bottom":
                    return size;
                case "center":
                    return size / 2f;
                default:
                    return value.endsWith("%") ? size * WXUtils.getFloat(value) / 100f
                            : WXViewUtils.getRealPxByWidth(WXUtils.getFloat(value), viewport);
            }
        }

        public List<PropertyValuesHolder> getHolders() {
            return holders;
        }

        public Pair<Float, Float> getPivot() {
            return pivot;
        }
    }
}
