/*
 * Row view for a file message, showing a type icon, the file name, the formatted size and a
 * transfer state line. setMessage picks the state by direction. Outgoing messages show failed,
 * sending, sent or nothing, based on the message flags and the notify manager's in-flight check.
 * Incoming messages show downloaded or not downloaded, depending on whether the file is ready
 * locally.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Message2;
import com.beltatra.utils.FileUtils;

import kxh.vstyle.cn.R;

public class ListChatFileView extends RelativeLayout {
    private Message2 message;
    private ImageView typeImage;
    private TextView nameView;
    private TextView sizeView;
    private TextView stateView;

    public ListChatFileView(Context context) {
        this(context, null);
    }

    public ListChatFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_file, this, true);
        typeImage = (ImageView) findViewById(R.id.image_file_type);
        nameView = (TextView) findViewById(R.id.text_file_name);
        sizeView = (TextView) findViewById(R.id.text_file_size);
        stateView = (TextView) findViewById(R.id.text_file_state);
        getContext().getApplicationContext();
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
        // The secondary lines use 13dp plus the text size setting's value, while the name line
        // uses the setting's size.
        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getQManager().textSize.value());
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getQManager().textSize.value());
    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        // The icon is chosen from the file name string, the same string shown as the name.
        typeImage.setImageResource(AppConfig.getMimeTypeIcon(message.getFileInfo().file));
        nameView.setText(message.getFileInfo().file);
        sizeView.setText(FileUtils.formatSize(message.getFileInfo().size));
        if (message.outgoing) {
            getContext().getApplicationContext();
            // A failed send is checked first, so it wins over sending. If the message is neither
            // failed, sending nor sent, the state line is cleared.
            if (message.needsResend()) {
                stateView.setText(getContext().getString(R.string.file_is_send_fail));
            } else if (IMClientApplication.getNotifyManager().isInFlight(message)
                    && !message.sent) {
                stateView.setText(getContext().getString(R.string.file_is_sending));
            } else if (message.sent) {
                stateView.setText(getContext().getString(R.string.file_is_send));
            } else {
                stateView.setText("");
            }
            // Every branch sets the state color, so binding a new message overwrites the color
            // left by the previous one; here it matches the size line's default color.
            stateView.setTextColor(sizeView.getTextColors().getDefaultColor());
        } else {
            if (message.isLocalReady()) {
                stateView.setText(getContext().getString(R.string.file_is_download));
                // Only a locally ready file gets the distinct state color.
                stateView.setTextColor(getResources().getColor(R.color.chat_message_state_color));
            } else {
                stateView.setText(getContext().getString(R.string.file_is_not_download));
                stateView.setTextColor(sizeView.getTextColors().getDefaultColor());
            }
        }
    }
}
