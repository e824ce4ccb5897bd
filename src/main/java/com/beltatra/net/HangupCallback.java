/*
 * Runs after the hangup status is saved with the current message. It sets pendingReset on the
 * notify manager and, if a current message remains, posts /api/webrtc/hangup with its senderId,
 * chatId, remoteMid and status JSON.
 */
package com.beltatra.net;

import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao.ResultCallback;

import java.util.HashMap;

public final class HangupCallback implements ResultCallback {
    final CallManager outer;

    public HangupCallback(CallManager callManager) {
        this.outer = callManager;
    }

    @Override
    public final void onResult(boolean success) {
        IMClientApplication.getNotifyManager().pendingReset = true;
        // If reset has already cleared currentMessage, no request is sent.
        if (this.outer.currentMessage != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("myMID", Long.valueOf(this.outer.currentMessage.senderId));
            params.put("receiver", Long.valueOf(this.outer.currentMessage.chatId));
            params.put("receiverMID", Long.valueOf(this.outer.remoteMid));
            params.put("status", this.outer.currentMessage.extra);
            ApiHelper.getInstance().sendRequest("/api/webrtc/hangup", params, true, false, new HangupResponseCallback(this));
        }
    }
}
