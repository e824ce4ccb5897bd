/*
 * Row view for a call message. The constructor inflates the layout once, and setMessage fills in
 * the call text, picks the audio or video icon, and colors the icons and text by message
 * direction. The text size is read from the app-wide text size setting only at construction, so a
 * later change of that setting doesn't reach an existing view.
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

public class ListChatCallView extends LinearLayout {
    private Message2 message;
    private ColorImageView audioImage;
    private ColorImageView videoImage;
    private TextView callText;

    public ListChatCallView(Context context) {
        this(context, null);
    }

    public ListChatCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot as true makes the inflated children part of this layout, so
        // findViewById below can find them.
        inflater.inflate(R.layout.list_chat_call, this, true);
        audioImage = (ColorImageView) findViewById(R.id.image_call_type_audio);
        videoImage = (ColorImageView) findViewById(R.id.image_call_type_video);
        callText = (TextView) findViewById(R.id.call_text);
        getContext().getApplicationContext();
        callText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        Context context = getContext();
        Message2.CallInfo callInfo = message.getCallInfo();
        callText.setText(callInfo.getText(context));
        int textColor = R.color.chat_sender_text_color;
        // A null type, or exactly "video", shows the video icon; any other type shows the audio
        // icon.
        if (callInfo.type != null && !callInfo.type.equals("video")) {
            videoImage.setVisibility(GONE);
            audioImage.setVisibility(VISIBLE);
        } else {
            audioImage.setVisibility(GONE);
            videoImage.setVisibility(VISIBLE);
        }
        // Outgoing calls tint both icons with the sender text color and keep the sender text
        // color; incoming calls use the tint color for the icons and the receiver text color for
        // the text.
        if (message.outgoing) {
            audioImage.setTinColor(context.getResources().getColor(R.color.chat_sender_text_color));
            videoImage.setTinColor(context.getResources().getColor(R.color.chat_sender_text_color));
        } else {
            textColor = R.color.chat_receiver_text_color;
            audioImage.setTinColor(context.getResources().getColor(R.color.tin_color));
            videoImage.setTinColor(context.getResources().getColor(R.color.tin_color));
        }
        callText.setTextColor(context.getResources().getColor(textColor));
    }
}
