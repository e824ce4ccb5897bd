/*
 * Decides what to do with an incoming call message once its status has been stored as shown. If a
 * call is already active, or a different user's call is pending, the caller gets a busy reply.
 * Otherwise the message becomes the pending call: its senderId is saved as the max id and its room
 * info is parsed. A wake lock is taken and a signalling-channel check is started, which reports
 * back to CallManager.onCheck.
 */
package com.beltatra.net;

import android.content.Context;
import android.os.PowerManager;

import com.beltatra.db.MessageDao.ResultCallback;
import com.beltatra.model.Message2;
import com.beltatra.net.CallManager.CallStatus;
import com.beltatra.webrtckit.WebRTCRoomInformation;

final class CallAcceptCallback implements ResultCallback {
    final Message2 message;
    final CallManager outer;

    CallAcceptCallback(CallManager callManager, Message2 message2) {
        this.outer = callManager;
        this.message = message2;
    }

    @Override
    public final void onResult(boolean success) {
        // An active call takes priority, so any new caller gets busy.
        if (this.outer.inCall) {
            CallManager.sendStatus(this.message, CallStatus.Busy, 0);
        } else if (this.outer.currentMessage == null || this.outer.currentMessage.fromUserId == this.message.fromUserId) {
            if (this.outer.currentMessage != null) {
                CallManager.sendStatus(this.outer.currentMessage, CallStatus.Hangup, 0);
            }
            this.outer.currentMessage = this.message;
            this.outer.maxMessageId = this.message.senderId;
            this.outer.saveMaxId();
            Message2.CallInfo info = this.outer.currentMessage.getCallInfo();
            this.outer.roomInformation = new WebRTCRoomInformation(info.roomInfo);
            // Closing the old channel makes getSignallingChannel below build a new one for this
            // room.
            if (this.outer.signallingChannel != null) {
                this.outer.signallingChannel.hangup();
                this.outer.signallingChannel = null;
            }
            // Same steps as CallManager.acquireWakeLock: setting the flag first stops a scheduled
            // delayed release from dropping the lock.
            this.outer.wakeLockHeld = true;
            if (this.outer.wakeLock == null) {
                this.outer.wakeLock = ((PowerManager) this.outer.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calls");
                if (this.outer.wakeLock != null) {
                    this.outer.wakeLock.acquire();
                }
            }
            // The manager is passed as the event receiver and the current message as the argument,
            // so onCheck gets back this message and casts it.
            this.outer.getSignallingChannel().check(this.outer.roomInformation, this.outer.currentMessage, this.outer);
        } else {
            CallManager.sendStatus(this.message, CallStatus.Busy, 0);
        }
    }
}
