/*
 * Chat list row for messages shown without their content: a tinted icon and a text line taken from
 * the inflated layout. This class never sets the text itself; binding a message only recolors the
 * icon and the text according to the message's direction. The text size is fixed once at
 * construction from the application's size setting.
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
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import kxh.vstyle.cn.R;

public class ListChatUnknownView extends LinearLayout {
    private ColorImageView imageView;
    private TextView messageView;
    private Message2 message;

    public ListChatUnknownView(Context context) {
        this(context, null);
    }

    public ListChatUnknownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the message line gets a size here, textSize.size(); the icon is left at its layout
     * size.
     */
    public ListChatUnknownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_unknown, this, true);

        imageView = (ColorImageView)findViewById(R.id.image_unknown);
        messageView = (TextView)findViewById(R.id.text_unknown_message);

        getContext().getApplicationContext();
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * Outgoing messages use chat_sender_text_color for both the icon tint and the text. Incoming
     * messages tint the icon with tin_color but color the text with chat_receiver_text_color, so
     * on received rows the icon and the text can differ in color. Nothing else about the view
     * changes with the message.
     */
    public void setMessage(Message2 message) {
        this.message = message;

        Context context = getContext();
        if (message.outgoing) {
            imageView.setTinColor(context.getResources().getColor(R.color.chat_sender_text_color));
            messageView.setTextColor(context.getResources().getColor(R.color.chat_sender_text_color));
        } else {
            imageView.setTinColor(context.getResources().getColor(R.color.tin_color));
            messageView.setTextColor(context.getResources().getColor(R.color.chat_receiver_text_color));
        }
    }
}
