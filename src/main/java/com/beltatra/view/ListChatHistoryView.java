/*
 * Row view for a chat history message. The constructor inflates the layout and sizes the title and
 * summary from the app's text size setting, and setMessage reads both texts from the message's
 * text body.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;

import kxh.vstyle.cn.R;

public class ListChatHistoryView extends RelativeLayout {
    private Message2 message;
    private TextView titleView;
    private TextView subTitleView;

    public ListChatHistoryView(Context context) {
        this(context, null);
    }

    public ListChatHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListChatHistoryView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_history, this, true);
        titleView = (TextView) findViewById(R.id.text_title);
        subTitleView = (TextView) findViewById(R.id.text_sub_title);
        getContext().getApplicationContext();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
        // The subtitle is 13dp plus the setting's value, while the title uses the setting's size.
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getQManager().textSize.value());
    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        // The title is the body's title followed directly by the localized history suffix, with no
        // separator added in between.
        titleView.setText(message.getTextBody().title + getContext().getString(R.string.whose_message_history));
        subTitleView.setText(message.getTextBody().summary);
    }
}
