/*
 * Outgoing-message chat bubble that only supplies the sender layout to the shared bubble base
 * class.
 */
package com.beltatra.view;

import android.content.Context;

import kxh.vstyle.cn.R;

public class ListChatSenderBubbleMessage extends ListChatBubbleMessage {
    public ListChatSenderBubbleMessage(Context context) {
        super(context, R.layout.list_chat_message_sender);
    }
}
