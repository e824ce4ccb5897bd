/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXTextDomObject (plain stand-in of the engine):
 * a text node, whose extra is its "value" attribute as styled text.
 */
package com.taobao.weex.dom;

import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

public class WXTextDomObject extends WXDomObject {

    public Spanned createSpanned(String text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text == null ? "" : text);
        updateSpannable(spannable, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** Applies the color and fontSize styles to the whole text with the given span flag. */
    protected void updateSpannable(SpannableStringBuilder spannable, int spanFlag) {
        int color = WXResourceUtils.getColor((String) getStyles().get("color"));
        if (color != Integer.MIN_VALUE) {
            spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), spanFlag);
        }
        float fontSize = WXUtils.getFloat(getStyles().get("fontSize"));
        if (!Float.isNaN(fontSize)) {
            int px = (int) WXViewUtils.getRealPxByWidth(fontSize, WXSDKInstance.getViewPortWidth());
            spannable.setSpan(new AbsoluteSizeSpan(px), 0, spannable.length(), spanFlag);
        }
    }

    @Override
    public Object getExtra() {
        Object value = getAttrs().get("value");
        return createSpanned(value == null ? null : value.toString());
    }
}
