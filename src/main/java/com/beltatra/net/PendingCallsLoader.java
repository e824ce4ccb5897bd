/*
 * Handles call messages loaded after the stored max id. The first message's senderId becomes the
 * new persisted max id. If it is an unshown incoming call, it is marked shown and passed to
 * CallAcceptCallback, as in handleIncomingCall.
 */
package com.beltatra.net;

import com.beltatra.db.MessageDao;
import com.beltatra.db.MessageDao.LoadCallback;
import com.beltatra.helper.StringUtils;
import com.beltatra.model.Message2;
import com.beltatra.net.CallManager.CallStatus;

import java.util.List;

final class PendingCallsLoader implements LoadCallback {
    final CallManager outer;

    PendingCallsLoader(CallManager callManager) {
        this.outer = callManager;
    }

    @Override
    public final void onMessagesLoaded(List<Message2> messages) {
        for (int i = 0; i < messages.size(); i++) {
            Message2 message = messages.get(i);
            new StringBuilder("checkCallMes:").append(message.senderId).append(" ").append(message.extra);
            // Index 0 is taken as the newest, so this depends on the loader's order. For example,
            // with three messages the first is handled and two get busy. An empty list changes
            // nothing.
            if (i == 0) {
                this.outer.maxMessageId = message.senderId;
                this.outer.saveMaxId();
                CallManager callManager = this.outer;
                new StringBuilder("callMe:").append(message);
                String extra = message.extra;
                if (message.contentType == Message2.MessageType.CALL && StringUtils.isEmpty(extra) && !message.outgoing) {
                    message.setExtra(CallManager.buildStatusMessage(CallStatus.Show, 0));
                    MessageDao.getInstance().updateStatus(message.senderId, message.extra, new CallAcceptCallback(callManager, message));
                }
            } else {
                // Only the newest call is handled; older ones are answered as busy
                CallManager.sendStatus(message, CallStatus.Busy, 0);
            }
        }
    }
}
