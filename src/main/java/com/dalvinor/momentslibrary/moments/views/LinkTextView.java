package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.utils.views.PressableSpan;

/**
 * 带链接,电话点击的TextView
 */

public class LinkTextView extends TextView {

    public LinkTextView(Context context) {
        this(context, null);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Colour for Linkify's link spans before they are replaced.
        setLinkTextColor(getResources().getColor(R.color.colorClickableText));
    }

    public void setContent(CharSequence text) {
        // Calls super.setText so that Linkify works on the raw text.
        super.setText(text);

        Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

        CharSequence textView = getText();
        // When Linkify finds no link, the text may not be Spannable, and it is then left exactly
        // as set.
        if (textView instanceof Spannable) {
            int end = textView.length();
            Spannable spannableText = (Spannable) getText();
            // Spans are collected from the view's text once, before any edit to the copy.
            URLSpan[] urlSpans = spannableText.getSpans(0, end, URLSpan.class);
            // Edits go to this copy, and span offsets are read from it so they follow earlier edits.
            SpannableStringBuilder builder = new SpannableStringBuilder(textView);
            for(URLSpan span : urlSpans) {
                String url = span.getURL();
                if (url.startsWith("tel:")) {
                    PressableSpan tagSpan = new StringTagView(getContext(), url, linkClickListener,
                            getResources().getColor(R.color.colorClickableText),
                            getResources().getColor(R.color.colorClickableText),
                            getResources().getColor(R.color.colorClickableCommentBackgroundPressed));
                    tagSpan.listener = spanSelectListener;
                    // EXCLUSIVE_INCLUSIVE lets text added at the end of the link join the span.
                    builder.setSpan(tagSpan, builder.getSpanStart(span),
                            builder.getSpanEnd(span),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    builder.removeSpan(span);
                } else {
                    String[] array = url.split("\\.");
                    // 是否真的是网址: 取最后一段(截去'/'之后的内容), 长度不超过3且不含中文字符
                    boolean justHttp = false;
                    if (array.length < 2) {
                        justHttp = false;
                    } else {
                        String text1 = array[array.length - 1];
                        int index = text1.indexOf("/");
                        if (index > 0) {
                            text1 = text1.substring(0, index);
                        }
                        index = text1.indexOf(".");
                        if (index > 0) {
                            text1 = text1.substring(0, index);
                        }

                        if (text1.length() <= 3)
                            justHttp = true;

                        if (justHttp) {
                            char[] chars = text1.toCharArray();
                            for(char item : chars) {
                                if (Pinyin.isChinese(item)) {
                                    justHttp = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (!justHttp && !text.toString().contains(url)) {
                        // Offsets are read from the builder, so any shift from earlier
                        // replacements is included; the inserted string carries no span, so that
                        // part is no longer a link.
                        int start = builder.getSpanStart(span);
                        builder.delete(start, builder.getSpanEnd(span));
                        CharSequence str = new SpannableString(url.replace(
                                "http://", ""));
                        builder.insert(start, str);
                    }else {
                        PressableSpan tagSpan = new StringTagView(getContext(), url, linkClickListener,
                                getResources().getColor(R.color.colorClickableText),
                                getResources().getColor(R.color.colorClickableText),
                                getResources().getColor(R.color.colorClickableCommentBackgroundPressed));
                        tagSpan.listener = spanSelectListener;
                        builder.setSpan(tagSpan, builder.getSpanStart(span),
                                builder.getSpanEnd(span),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        builder.removeSpan(span);
                    }
                }
            }

            // The rebuilt text replaces the text Linkify set.
            setText(builder);
        }
    }

    /**
     * Press-state listener given to each tag span that later setContent calls create.
     */
    PressableSpan.PressStateListener spanSelectListener;
    public void setOnTouchableSpanSelect(PressableSpan.PressStateListener listener) {
        this.spanSelectListener = listener;
    }

    /**
     * Default click handler: it opens the URL through the delegate, passing the Activity only when
     * the context is one.
     */
    private StringTagView.StringTagListener linkClickListener = new StringTagView.StringTagListener() {
        @Override
        public void onStringTagClick(String url) {
            if (MomentsSdk.getInstance().delegate != null) {
                MomentsSdk.getInstance().delegate.onOpenUrl(getContext() instanceof Activity ? (Activity) getContext() : null, url);
            }
        }
    };
    public StringTagView.StringTagListener getOnTouchableSpanLinkClick() {
        return linkClickListener;
    }
    public void setOnTouchableSpanLinkClick(StringTagView.StringTagListener listener) {
        this.linkClickListener = listener;
    }
}
