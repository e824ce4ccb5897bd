/*
 * Chat list row showing a single tip line, taken either from a bound message's preview text or
 * from a caller-supplied string. The text size is read once from the application's size setting
 * when the row is built.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;

import kxh.vstyle.cn.R;

public class ListChatTipView  extends LinearLayout {
    private Message2 message;
    private TextView tipView;

    public ListChatTipView(Context context) {
        this(context, null);
    }

    public ListChatTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The tip size is textSize.value() plus 14 dip, one dip larger than the subtitle lines of the
     * map and subscription rows.
     */
    public ListChatTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_tip, this, true);

        tipView = (TextView)findViewById(R.id.text_tip_message);

        getContext().getApplicationContext();
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.value() + 14);
    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * The shown text is the message's getPreviewText for this view's context. A later setText call
     * replaces only the shown text, so getMessage can then return a message whose preview is no
     * longer on screen.
     */
    public void setMessage(Message2 message) {
        this.message = message;
        tipView.setText(this.message.getPreviewText(getContext()));
    }

    public void setText(String msg) {
        tipView.setText(msg);
    }
}
