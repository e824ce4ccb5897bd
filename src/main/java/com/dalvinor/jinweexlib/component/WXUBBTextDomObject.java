/*
 * Turns text into a Spanned for the Weex text layout, either as plain text or, when the ubbMode
 * attribute is true, through HTML built by UBBTextComponent. The last input text and its result
 * are cached. An optional listener is notified whenever the text to lay out differs from the value
 * attribute.
 */
package com.dalvinor.jinweexlib.component;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;

import com.taobao.weex.dom.WXTextDomObject;
import com.taobao.weex.utils.WXUtils;

@SuppressWarnings("deprecation")
public class WXUBBTextDomObject extends WXTextDomObject {

    interface OnOverflowListener {
        /**
         * 当要显示的文本与 value 属性的值不一致时，调用这个方法
         */
        void onOverflow();
    }

    private String lastText;
    private Spanned spanned;

    private OnOverflowListener overflowListener;

    @Override public Spanned createSpanned(String text) {
        // Runs on every call, before the cache check, so the listener fires even when the cached
        // span is reused; null text never triggers it.
        if (text != null && !text.equals(getAttrs().get("value")) && overflowListener != null) {
            overflowListener.onOverflow();
        }

        // Rebuilds only when the text changes. The cache key is the text alone, so changing
        // ubbMode while the text stays the same reuses the old result.
        if (lastText == null || !lastText.equals(text)) {
            lastText = text;
            boolean ubbMode = false;
            if (getAttrs().containsKey("ubbMode")) {
                ubbMode = WXUtils.getBoolean(getAttrs().get("ubbMode"), false);
            }

            // Null or empty text yields an empty builder, which is cached like any other result.
            if (!TextUtils.isEmpty(text)) {
                if (ubbMode) {
                    SpannableStringBuilder spannable;
                    String htmlText = UBBTextComponent.getSystemMessageHTMLContent(text);
                    spannable = (SpannableStringBuilder) Html.fromHtml(htmlText);
                    updateSpannable(spannable, Gravity.CENTER);
                    spanned = spannable;
                } else {
                    SpannableStringBuilder spannable = new SpannableStringBuilder(text);
                    updateSpannable(spannable, Gravity.CENTER);
                    spanned = spannable;
                }
            } else {
                spanned = new SpannableStringBuilder("");
            }
        }

        return spanned == null ? new SpannableStringBuilder("") : spanned;
    }

    public OnOverflowListener getOnOverflowListener() {
        return overflowListener;
    }

    public Spanned getSpanned() {
        return spanned;
    }

    public void setOnOverflowListener(OnOverflowListener overflowListener) {
        this.overflowListener = overflowListener;
    }
}
