/*
 * Handles the outcome of sending an outgoing call. While a call is active, success stores the
 * server message id and the sent message and reports onCallStarted. Failure reports onCallFailed.
 */
package com.beltatra.net;

import com.beltatra.model.Message2;
import com.beltatra.net.CallManager.CallStartListener;

public final class CallStartHandler implements CallStartListener {
    final CallManager outer;

    public CallStartHandler(CallManager callManager) {
        this.outer = callManager;
    }

    @Override
    public final void onResult(boolean success, long mid, Message2 sentMessage) {
        // After reset, inCall is false, so a late result is ignored. listener must be non-null
        // here.
        if (this.outer.inCall) {
            if (success) {
                this.outer.remoteMid = mid;
                this.outer.currentMessage = sentMessage;
                new StringBuilder(" call:").append(this.outer.currentMessage.senderId);
                this.outer.listener.onCallStarted();
                return;
            }
            this.outer.listener.onCallFailed();
        }
    }
}
