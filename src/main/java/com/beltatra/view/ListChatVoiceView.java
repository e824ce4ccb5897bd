/*
 * Voice message bubble built in code: a duration text and a play icon laid out horizontally, with
 * the text first on sender rows and the icon first on receiver rows. setMessage sizes the text
 * view between 20 and 150 dip on an ease-out curve of the voice length. It then shows an animated
 * icon for messages where isMine is true and a static icon otherwise. Both children are created in
 * the constructor, so setMessage assumes they exist.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;
import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class ListChatVoiceView extends LinearLayout {
    /**
     * Width limits in dip, converted to pixels on each setMessage, so the bubble follows the
     * current display density.
     */
    private static int minBubbleWidth = 20;
    private static int maxBubbleWidth = 150;
    private ImageView imageView;
    private TextView textView;
    private boolean isSender;
    private Message2 message;

    public ListChatVoiceView(Context context, boolean isSender) {
        super(context, null);
        this.isSender = isSender;
        if (isSender) {
            initTextView();
            initImageView();
        } else {
            initImageView();
            initTextView();
        }
    }

    private void initTextView() {
        textView = new TextView(getContext());
        // This dimension-based size is replaced a few lines below by the dip size from the
        // application's size setting, which is the size that takes effect.
        textView.setTextSize(DisplayUtils.pxToSp(getContext(), getResources().getDimension(R.dimen.chat_text_size)));

        LayoutParams l = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER_VERTICAL;
        // The text aligns toward the icon: right on sender rows, where the icon follows it, and
        // left on receiver rows, where the icon comes first.
        textView.setGravity((isSender ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        textView.setTextColor(isSender ? getResources().getColor(R.color.chat_sender_text_color) : getResources().getColor(R.color.chat_receiver_text_color));

        addView(textView, l);

        getContext().getApplicationContext();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
    }

    private void initImageView() {
        imageView = new ImageView(getContext());
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        // An 8 dip gap on both sides keeps the icon apart from the text and from the bubble edge.
        int margin = DisplayUtils.dip2px(getContext(), 8);
        p.setMargins(margin, 0, margin, 0);
        addView(imageView, p);
    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * Width comes from interpolate on the voice length, and the label is the length followed by a
     * double quote, for example 12". A length of 0 gives an empty label and the minimum width.
     */
    public void setMessage(Message2 message) {
        this.message = message;

        int min = DisplayUtils.dip2px(getContext(), minBubbleWidth);
        int max = DisplayUtils.dip2px(getContext(), maxBubbleWidth);
        LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = interpolate(min, max, (message.getVoiceInfo().length));
        textView.setLayoutParams(layoutParams);
        if (message.getVoiceInfo().length == 0) {
            textView.setText("");
        } else {
            textView.setText(message.getVoiceInfo().length + "\"");
        }

        // The play drawable must be an AnimationDrawable for the cast; it is started right away,
        // so the animation runs as soon as the row binds.
        if (message.isMine()) {
            imageView.setImageResource(isSender ? R.drawable.chat_voice_sender_play : R.drawable.chat_voice_receiver_play);
            ((AnimationDrawable) imageView.getDrawable()).start();
        } else {
            imageView.setImageResource(isSender ? R.drawable.chat_voice_send : R.drawable.chat_voice_receive);
        }
    }

    /**
     * Repeats the icon choice made in setMessage, for callers that need to refresh only the icon.
     */
    private void updateIcon(Message2 message) {
        if (message.isMine()) {
            imageView.setImageResource(isSender ? R.drawable.chat_voice_sender_play : R.drawable.chat_voice_receiver_play);
            ((AnimationDrawable) imageView.getDrawable()).start();
        } else {
            imageView.setImageResource(isSender ? R.drawable.chat_voice_send : R.drawable.chat_voice_receive);
        }
    }

    // quintic ease-out between start and end, reaching end at 55
    private static int interpolate(int start, int end, int fraction) {
        // Worked example with start 20 and end 150: fraction 0 gives v = -1 and t = 0, so 20;
        // fraction 10 gives v ≈ -0.818 and t ≈ 0.633, so about 102. Fractions above 55 make t
        // exceed 1 and go past end: 110 gives t = 2, so 280.
        float v = fraction / 55.0f - 1.0f;
        float t = 1.0f * (v * (v * v * v * v) + 1);

        return (int) (start + (t * (end - start)));
    }
}
