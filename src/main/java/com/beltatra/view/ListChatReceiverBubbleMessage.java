/*
 * Incoming-message chat bubble that only supplies the receiver layout to the shared bubble base
 * class.
 */
package com.beltatra.view;

import android.content.Context;

import kxh.vstyle.cn.R;

public class ListChatReceiverBubbleMessage extends ListChatBubbleMessage {
    public ListChatReceiverBubbleMessage(Context context) {
        super(context, R.layout.list_chat_message_receiver);
    }
}
