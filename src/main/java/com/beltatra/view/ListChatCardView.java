/*
 * Row view for a contact card message. The constructor inflates the layout and sets text sizes
 * from the app's text size setting, and setMessage shows the card's contact image, display name
 * and gender line.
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

public class ListChatCardView extends RelativeLayout {
    private Message2 message;
    private CircleImageView userImage;
    private TextView nameView;
    private TextView infoView;

    public ListChatCardView(Context context) {
        this(context, null);
    }

    public ListChatCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListChatCardView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_card, this, true);
        userImage = (CircleImageView) findViewById(R.id.image_user);
        nameView = (TextView) findViewById(R.id.text_user_name);
        infoView = (TextView) findViewById(R.id.text_user_info);
        getContext().getApplicationContext();
        // The name uses the setting's size directly, while the info line uses 13dp plus the
        // setting's value, for example 15dp for a value of 2.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getQManager().textSize.value());
    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        userImage.setUserImage(message.getCardInfo().getContact());
        nameView.setText(message.getCardInfo().displayName);
        // The info line is the localized sex label, then ": ", then the gender rendered as
        // localized text.
        infoView.setText(getContext().getString(R.string.sex) + ": " + message.getCardInfo().gender.toString(getContext()));
    }
}
