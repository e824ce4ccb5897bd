/*
 * Base for one-to-one call signalling over a WebSocket channel: tracks whether the client is in a
 * room, the remote party's message id, the room information and a lazily created signalling
 * channel, and implements WebRTCRoomClient on that state. Subclasses supply the room id, the
 * current call state, and connect/disconnect. Before a check is sent, a partial wake lock is
 * taken. onCheck turns the check reply into a Message for the handler, so the resulting state
 * change runs on the handler's thread, and schedules a delayed release of the lock. resetCallState
 * clears all call state and hangs up the channel.
 */
package com.beltatra.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

public abstract class CallRoomClient implements  WebRTCOnSignallingChannelCheckEvents, WebRTCRoomClient {
    private static final String TAG = "CallRoomClient";

    /**
     * getCallState is supplied by subclasses; startCall accepts a new call only when it reports
     * NONE.
     */
    public enum CallState {
        NONE,
        HANGUP,
        BUSY,
        CALLING,
        CHECKING,
    }

    public enum MediaType {
        Video, Audio
    }
    /**
     * Values for Message.what, read by the handler's switch.
     */
    public static final int HANDLE_CALL_ME = 0;
    public static final int HANDLE_HANGUP = 1;
    /**
     * The other side's message id for the current call; null means no call is tracked. Matches use
     * equalsIgnoreCase.
     */
    private String remoteMessageId;

    /**
     * 检查调用的callback
     */
    public interface CheckCallback {
        void onChecked(boolean check, String messageId);
    }

    public interface CallStateListener {
        void onConnecting();
        void onConnected();
        void onHangup();
        void onBusy();
    }

    private Context context;

    /**
     * Starts true; cleared when a positive check reply is handled and by cancelCheck.
     */
    private boolean active = true;

    private CallStateListener callStateListener;
    private boolean inRoom;
    private String createdRoomId;
    private WebRTCRoomInformation roomInfo;
    private WebRTCWebSocketClientSignallingChannel signallingChannel;

    private void setContext(final Context context) {
        this.context = context;
    }

    private void setCallStateListener(final CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    /**
     * Handler(Callback) binds to the looper of the constructing thread, so a subclass must be
     * instantiated on a thread that has a Looper.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            final Bundle data = message.getData();

            switch (message.what) {
                case HANDLE_CALL_ME:
                    active = false;
                    break;
                case HANDLE_HANGUP:
                    // The id was captured when onCheck built the message. If resetCallState ran in
                    // between, the field is null and the comparison fails, so a stale hangup
                    // leaves a newer call untouched.
                    final String messageId = data.getString("messageId");
                    // TODO 状态不合适
                    final CallState reason = CallState.HANGUP;
                    if (messageId != null && messageId.equalsIgnoreCase(remoteMessageId)) {
                        resetCallState();
                    }
                    break;
            }

            return false;
        }
    });

    public abstract void prepare();

    public abstract String getRoomId();

    public abstract void connect();

    public abstract void disconnect();

    private void cancelCheck() {
        // Does nothing unless a room is active.
        if (!inRoom) {
            return;
        }
        active = false;

        if (remoteMessageId != null) {
            final CallState reason = CallState.HANGUP;
        }
        new CheckCallback() {
            @Override
            public void onChecked(boolean check, String messageId) {
                if (inRoom && check) {
                    remoteMessageId = messageId;
                }
            }
        };
    }

    /**
     * 开始通话，向服务器check
     * @param messageId 对方的messageId
     */
    private void startCall(String messageId) {
        // 自己不是空闲状态，不响应这个MM
        if (getCallState() != CallState.NONE) {
            return;
        }
        final CallState checkingState = CallState.CHECKING;

        // 在room中或已有对方的messageId时，busy
        if (inRoom) {
            final CallState busyState = CallState.BUSY;
            return;
        } else if (remoteMessageId != null) {
            final CallState busyState = CallState.BUSY;
            return;
        }
        // Stored before the check so that the reply handled in onCheck and later status changes
        // can be matched against it.
        remoteMessageId = messageId;
        roomInfo = new WebRTCRoomInformation(getRoomId());

        // 关闭此前的socket
        if (signallingChannel != null) {
            // Dropping the old channel makes getSignallingChannel create a fresh one for this
            // check.
            signallingChannel.hangup();
            signallingChannel = null;
        }

        // Keeps the CPU awake while the check is pending; onCheck schedules the release.
        acquireWakeLock();

        // 向服务器check，结果在onCheck中处理
        getSignallingChannel().check(roomInfo, messageId,this);
    }

    PowerManager.WakeLock wakeLock = null;

    boolean wakeLockWanted = false;
    /**
     * setContext must have been called first. Setting wakeLockWanted makes a pending
     * WakeLockReleaseTask keep the existing lock, which is reused without acquiring again.
     */
    private void acquireWakeLock() {
        wakeLockWanted = true;
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calls");
            if (wakeLock != null) {
                wakeLock.acquire();
            }

        }
    }

    private void releaseWakeLock() {
        wakeLockWanted = false;
        if (wakeLock != null) {
            // The task releases the lock only if no acquireWakeLock call sets wakeLockWanted again
            // before it fires.
            new WakeLockReleaseTask(this).schedule(2000);
        }
    }

    /**
     * The argument must be non-null because equalsIgnoreCase is called on it. Both branches reset
     * the call, whether it was still being checked or not.
     */
    private void hangupIfRemote(final String remoteMessageId, boolean checking) {
        if (this.remoteMessageId == null) {
            return;
        }
        if (remoteMessageId.equalsIgnoreCase(this.remoteMessageId)) {
            // 如果是checking也要结束通话
            if (checking) {
                resetCallState();
            } else {
                resetCallState();
            }
        }
    }

    /**
     * 回应check结果
     * @param result 为"false"时挂断
     */
    @Override
    public void onCheck(Object channel, String result) {
        Message message = new Message();
        // result must be non-null. Only the exact string "false" hangs up; any other reply, such
        // as "true", is treated as acceptance.
        if (result.equals("false")) {
            message.what = HANDLE_HANGUP;
            Bundle data = new Bundle();
            data.putString("messageId", remoteMessageId);
            message.setData(data);
        } else {
            message.what = HANDLE_CALL_ME;
        }
        handler.sendMessage(message);

        // Same delayed release as releaseWakeLock.
        wakeLockWanted = false;
        if (wakeLock != null) {
            new WakeLockReleaseTask(this).schedule(2000);
        }
    }



    /**
     * 消息状态变更
     * @param remoteMessageId
     * @param state
     */
    private void onStatusChanged(final String remoteMessageId, CallState state) {
        if (this.remoteMessageId == null) {
            return;
        }
        // Status changes for any other message id are ignored; only HANGUP and BUSY end the
        // tracked call.
        if (this.remoteMessageId.equalsIgnoreCase(remoteMessageId)) {
            new StringBuilder("MessageStatusChanged:").append(remoteMessageId).append(" ").append(state);
            switch (state) {
                case HANGUP:
                    resetCallState();
                    break;
                case BUSY:
                    // 不用判断是不是自己发起的
                    resetCallState();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Does not touch the wake lock, which is released separately through the check path.
     */
    public final void resetCallState() {

        inRoom = false;
        remoteMessageId = null;
        createdRoomId = null;
        roomInfo = null;

        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    // 下面子类处理
    ///////////////////////////////////////////////////////////////////////////////////////////

    public abstract CallState getCallState();

    private void sendHangup(CallState state) {
        new StringBuilder("sendHangup:").append(state.toString());
        // Both branches end in resetCallState, so the call is cleared whatever state is passed.
        if (inRoom && remoteMessageId != null) {
            final CallState reason = CallState.HANGUP;
            resetCallState();
        } else {
            if (remoteMessageId != null) {
                final CallState reason = CallState.HANGUP;
            }
            resetCallState();
        }
    }

    /**
     * 结束通话
     */
    private void endCall() {
        resetCallState();
    }

    private void abortCall() {
        resetCallState();
    }

    private static void noOp() {
    }

    @Override
    public void createRoom(final WebRTCCreateRoomResult result) {
        // Set before the result arrives, so that resetCallState can clear it and make onCreated
        // drop a late result.
        inRoom = true;
        final CreateRoomCallback callback = new CreateRoomCallback() {
            @Override
            public void onCreated(boolean create, String roomId) {
                if (!inRoom) {
                    return;
                }
                if (create
                        && roomId != null) {
                    try {
                        // Cleared first so that, if the constructor throws, roomInfo stays null
                        // and the error is reported through result.
                        roomInfo = null;
                        createdRoomId = roomId;
                        roomInfo = new WebRTCRoomInformation(createdRoomId);
                        result.onCreateRoom(roomInfo, null);

                    } catch (final Exception e) {
                        e.printStackTrace();
                        result.onCreateRoom(null, "create room error");
                    }
                } else {
                    result.onCreateRoom(null, "create room error");
                }
            }
        };
    }

    @Override
    public void joinRoom(String roomId, WebRTCJoinRoomResult result) {
        // roomId is not used. Success depends only on a channel existing, and the reported
        // roomInfo may still be null if none was created.
        if (signallingChannel == null) {
            result.onJoinRoom(null, "join room error");
        } else {
            result.onJoinRoom(roomInfo, null);
        }
    }

    @Override
    public void leaveRoom() {
        // Unlike resetCallState, this keeps inRoom and remoteMessageId, so the call itself is
        // still tracked.
        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }
        roomInfo = null;
    }

    @Override
    public WebRTCSignallingChannel getSignallingChannel() {
        // Fields set to null after a hangup cause the next call here to build a new channel.
        if (signallingChannel == null) {
            signallingChannel = new WebRTCWebSocketClientSignallingChannel();
        }
        return signallingChannel;
    }

    public interface CreateRoomCallback {
        void onCreated(boolean create, String roomId);
    }
}
