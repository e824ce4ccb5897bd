/*
 * A text component that shows a WXUBBTextDomObject's spanned text and can turn link taps, content
 * taps and overflow into Weex events. The constructor casts the DOM node and listens for overflow.
 * The overflow report, the "onOverflow" registration and the end of layout all funnel into
 * checkOverflow, which fires once both the report and the registration are present. updateExtra
 * puts the spanned text on the GestureTextView, swapping URL spans for clickable ones in UBB mode.
 * It then applies the line limit and the shadow values collected by the property setters.
 * getSystemMessageHTMLContent is a standalone helper that turns bracket markup into HTML.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.componentView.GestureTextView;
import com.dalvinor.jinweexlib.componentView.SpanLinkMovementMethod;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXStyle;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.HashMap;
import java.util.Map;

public class UBBTextComponent extends WXComponent {

    /**
     * These values are in screen pixels once set. updateExtra applies them only when a nonzero
     * color and at least one nonzero radius or offset exist.
     */
    private float shadowRadius = 0, shadowDx = 0, shadowDy = 0;
    private int shadowColor = 0;
    /**
     * Set by the DOM overflow listener and cleared when checkOverflow fires the event.
     */
    private boolean overflowed = false;
    /**
     * The click listener and the link spans stay attached to the view, but they fire only while
     * these flags are true.
     */
    private boolean clickContentEnabled = false;
    private boolean clickLinkEnabled = false;
    private boolean overflowEnabled = false;
    private boolean ubbModeEnabled;

    /**
     * This is the same node as getDomObject(), held as its concrete type for the overflow listener
     * and getSpanned.
     */
    WXUBBTextDomObject domObject;

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createHostView(context);
    }

    public UBBTextComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);

        // A node of any other type throws ClassCastException here.
        domObject = (WXUBBTextDomObject)dom;
        domObject.setOnOverflowListener(new WXUBBTextDomObject.OnOverflowListener() {
            @Override
            public void onOverflow() {
                overflowed = true;
                checkOverflow();
            }
        });
    }

    /**
     * Links are blue until the "linkColor" property overrides the color.
     */
    private static GestureTextView createHostView(@NonNull Context context){
        GestureTextView tv = new GestureTextView(context);
        tv.setLinkTextColor(Color.BLUE);

        return tv;
    }

    /**
     * Both conditions must hold, and whichever arrives second triggers the event. Clearing the
     * flag and detaching the DOM listener means the event fires at most once per component. The
     * "lines" parameter is always 0.
     */
    private void checkOverflow() {
        if(!overflowEnabled || !overflowed) {
            return;
        }
        overflowed = false;
        domObject.setOnOverflowListener(null);
        Map<String, Object> params = new HashMap<>(1);
        params.put("lines", 0);
        fireEvent("onOverflow", params);
    }

    /**
     * Angle brackets are escaped first, so raw "<" or ">" in the input cannot form tags. Any "]"
     * left after the tag swaps becomes ">", which closes "[color=" and "[a href=" openers. For
     * example, "[color=red]x[/color] <y>" becomes "<font color=red>x</font> &lt;y&gt;". A null
     * content throws.
     */
    public static String getSystemMessageHTMLContent(String content){
        String baseHtml = content.replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("[br]", "<br>")
                .replace("[b]", "<b>")
                .replace("[/b]", "</b>")
                .replace("[strong]", "<b>")
                .replace("[/strong]", "</b>")
                .replace("[u]", "<u>")
                .replace("[/u]", "</u>")
                .replace("[/color]", "</font>")
                .replace("[color=", "<font color=")
                .replace("[/a]", "</a>")
                .replace("[a href=", "<a href=")
                .replace("]", ">")
                .replace("&lsquo;", "\u2018")
                .replace("&rsquo;", "\u2019");

        return baseHtml;
    }

    /**
     * These branches cast the host view, so they assume it already exists when an event is added.
     */
    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        // The shared SpanLinkMovementMethod routes taps on text spans to ClickableSpanEx.onClick.
        if (event != null && event.equals("clickLink")) {
            ((GestureTextView) getHostView()).setMovementMethod(SpanLinkMovementMethod.sharedInstance());
            clickLinkEnabled = true;
        }
        if (event != null && event.equals("clickContent")) {
            ((GestureTextView) getHostView()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickContentEnabled) {
                        fireEvent("clickContent", new JSONObject());
                    }
                }
            });
            clickContentEnabled = true;
        }
        // Checking right away covers an overflow reported before the listener was registered.
        if (event != null && event.equals("onOverflow")){
            overflowEnabled = true;
            checkOverflow();
        }
    }

    /**
     * Checking after layout covers an overflow reported during layout after "onOverflow" was
     * already registered.
     */
    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
        checkOverflow();
    }

    /**
     * Removing "onOverflow" detaches the DOM listener but leaves overflowEnabled as it is.
     */
    @Override
    protected void removeEventFromView(String event) {
        super.removeEventFromView(event);
        if (getHostView() != null && "clickLink".equals(event)) {
            ((GestureTextView) getHostView()).setMovementMethod(null);
            clickLinkEnabled = false;
        }
        if (event != null && event.equals("clickContent")) {
            ((GestureTextView) getHostView()).setOnClickListener(null);
            clickContentEnabled = false;
        }
        if (getHostView() != null && "onOverflow".equals(event)) {
            domObject.setOnOverflowListener(null);
        }
    }


    /**
     * Replaces URLSpan in UBB mode so that a link tap fires "clickLink" with the href, instead of
     * the platform's default URL handling.
     */
    private class ClickableSpanEx extends ClickableSpan {
        private String url;

        ClickableSpanEx(String url) {
            super();
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (clickLinkEnabled) {
                Map<String, Object> params = new HashMap<>(1);
                params.put("href", url);
                fireEvent("clickLink", params);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {//去掉链接下划线
            // The paint's linkColor follows the view's setLinkTextColor, so the "linkColor"
            // property still applies to these spans.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }

    @WXComponentProp(name = "linkColor")
    public void setLinkColor(String color){
        if (getHostView() == null || TextUtils.isEmpty(color)){
            return;
        }
        int c = WXResourceUtils.getColor(color);
        if (c != Integer.MIN_VALUE){
            ((GestureTextView)getHostView()).setLinkTextColor(c);
        }
    }

    @WXComponentProp(name = "shadowColor")
    public void setShadowColor(String color){
        if (TextUtils.isEmpty(color)){
            return;
        }
        int c = WXResourceUtils.getColor(color);
        if (c != Integer.MIN_VALUE){
            shadowColor = c;
        }
    }

    /**
     * Offsets and radius use the same viewport-to-screen scaling as other sizes. They take effect
     * at the next updateExtra.
     */
    @WXComponentProp(name = "shadowDx")
    public void setShadowDx(String dx){
        if (dx != null){
            shadowDx = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(dx),getInstance().getViewPortWidth());
        }
    }

    @WXComponentProp(name = "shadowDy")
    public void setShadowDy(String dy){
        if (dy != null){
            shadowDy = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(dy),getInstance().getViewPortWidth());
        }
    }

    @WXComponentProp(name = "shadowRadius")
    public void setShadowRadius(String radius){
        if (radius != null){
            shadowRadius = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(radius),getInstance().getViewPortWidth());
        }
    }

    /**
     * The flag is read only in updateExtra, so a change shows at the next text update.
     */
    @WXComponentProp(name = "ubbMode")
    public void setUbbMode(boolean ubbMode){
        ubbModeEnabled = ubbMode;
    }

    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
        GestureTextView hostView = (GestureTextView)getHostView();
        if (hostView != null){
            // The cast requires the DOM to return a SpannableStringBuilder. Span swaps edit that
            // object directly.
            SpannableStringBuilder spanned = (SpannableStringBuilder) domObject.getSpanned();
            if (ubbModeEnabled) {
                // Each URLSpan is replaced by a ClickableSpanEx over the same range, keeping the
                // span's URL.
                URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    spanned.setSpan(new ClickableSpanEx(span.getURL()), spanned.getSpanStart(span), spanned.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanned.removeSpan(span);
                }
            }
            hostView.setText(spanned);

            // A line count of 0 or less leaves the view's max lines untouched.
            int lines = WXStyle.getLines(getDomObject().getStyles());
            if (lines > 0){
                hostView.setMaxLines(lines);
            }
            // A shadow color of 0 is the default and is fully transparent. For example, a color
            // with radius 0 and both offsets 0 also applies no shadow.
            if (shadowColor != 0 && (shadowRadius > 0 || shadowDx != 0 || shadowDy != 0)){
                hostView.setShadowLayer(shadowRadius,shadowDx,shadowDy,shadowColor);
            }
        }
    }
}
