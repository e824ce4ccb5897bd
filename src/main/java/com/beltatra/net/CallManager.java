/*
 * Coordinates one-to-one WebRTC calls through a process-wide singleton. Incoming call messages are
 * marked shown, checked over a signalling channel, and then either offered to the listener or
 * answered busy or hung up. Outgoing calls create a room and post a call message through the HTTP
 * API. The callback classes in this package read and write the shared state directly:
 * currentMessage, inCall, accepting, the room fields, the signalling channel and the wake lock.
 * reset() returns all of it to idle. The senderId of the newest handled call message is kept in a
 * key-value store so pending calls are loaded after it.
 */
package com.beltatra.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.KeyValueDatabase;
import com.beltatra.db.MessageDao;
import com.beltatra.db.MessageDao.CallLoadTask;
import com.beltatra.db.MessageDatabase;
import com.beltatra.helper.JsonHelper;
import com.beltatra.helper.StringUtils;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Message2;
import com.beltatra.model.UserPresence;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public final class CallManager implements StatePersistence, WebRTCOnSignallingChannelCheckEvents, WebRTCRoomClient {
    /**
     * Key of the row in the kv table that holds maxMessageId as a decimal string.
     */
    private static final String CALLME_MESSAGE_MAX_ID = "callme_message_max_id";
    public static final String CALL_MEDIA_TYPE = "call_media_type";
    public static final String CALL_TARGET = "call_target";
    public static final String Call_TYPE = "call_type";
    /**
     * What codes for messages posted by onCheck to the handler.
     */
    public static final int HANDLE_CALLME = 0;
    public static final int HANDLE_HANGUP = 1;
    private static final String KV_KEY = "callMe";
    private static final String TAG = "Calls";
    /**
     * Created when the class is initialised, so every caller of getInstance shares this state.
     */
    private static CallManager instance = new CallManager();
    /**
     * True while idle. It is set again by reset and cleared by startCall and by the HANDLE_CALLME
     * branch.
     */
    public boolean accepting = true;
    public IMClientApplication application;
    public Context context;
    /**
     * Call message being handled: a pending incoming call or the sent outgoing one. Null when
     * idle.
     */
    public Message2 currentMessage;
    /**
     * Set by createRoom and cleared by reset. CallStartHandler and the createRoom callback drop
     * results that arrive when it is false.
     */
    public boolean inCall;
    public CallStateListener listener;
    /**
     * Set to -1 by isReady and loaded from or saved to the kv table. It holds the senderId of the
     * newest handled call message.
     */
    public long maxMessageId;
    public String roomInfo;
    /**
     * Message id reported by the server for an outgoing call. HangupCallback sends it as
     * receiverMID, and it is 0 after reset.
     */
    long remoteMid;
    WebRTCRoomInformation roomInformation;
    WebRTCWebSocketClientSignallingChannel signallingChannel;
    private KeyValueDatabase dbHelper;
    /**
     * Built without an explicit Looper, so it binds to the Looper of the thread that initialises
     * the class. Listener calls from onCheck run there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Reports the accepting flag once and then clears it. Later checks report false
                // until reset() sets it again when the call ends.
                case HANDLE_CALLME:
                    if (CallManager.this.listener != null) {
                        CallManager.this.listener.onStatusChecked(CallManager.this.accepting);
                    }
                    CallManager.this.accepting = false;
                    break;
                case HANDLE_HANGUP:
                    Bundle data = msg.getData();
                    // Uuid placed in the Bundle by onCheck when the check result is "false".
                    String msgUuid = data.getString("msgUuid");
                    Message2 message = MessageDao.getInstance().getMessageByUuid(msgUuid);
                    if (message != null) {
                        CallManager.sendStatus(message, CallStatus.Hangup, 0);
                    }
                    // State is reset only if the hung-up message is still the current one,
                    // compared by senderId. A late result for an earlier call sends hangup but
                    // leaves the current call alone.
                    if (message != null && CallManager.this.currentMessage != null && CallManager.this.currentMessage.senderId == message.senderId) {
                        CallManager.this.reset();
                        break;
                    }
            }
            // Returning false lets Handler fall through to its own handleMessage.
            return false;
        }
    });
    /**
     * Lock exists from acquisition until the delayed release in releaseWakeLock. wakeLockHeld
     * records whether it is still wanted.
     */
    PowerManager.WakeLock wakeLock = null;
    boolean wakeLockHeld = false;

    private CallManager() {
    }

    public static CallManager getInstance() {
        return instance;
    }

    /**
     * Reopens the store when there is no handle or when the login server URL or user id differs
     * from its owner. For example, after switching accounts the ownerId no longer matches, so a
     * new database is opened.
     */
    public final KeyValueDatabase getDatabase() {
        long userId = IMClientApplication.getAppManager().userId;
        if (this.dbHelper == null || !this.dbHelper.owner.equals(AppConfig.getLoginServerUrl(this.context)) || this.dbHelper.ownerId != userId) {
            this.dbHelper = KeyValueDatabase.open(this.context, AppConfig.getLoginServerUrl(this.context), userId);
        }
        return this.dbHelper;
    }

    /**
     * Keeps the given context and casts its application context, which must be an
     * IMClientApplication.
     */
    private void attach(Context context2) {
        this.context = context2;
        this.application = (IMClientApplication) this.context.getApplicationContext();
    }

    /**
     * The flag is set before the lock exists so that a pending delayed release keeps the lock. A
     * second call only sets the flag; the lock is acquired once.
     */
    private void acquireWakeLock() {
        this.wakeLockHeld = true;
        if (this.wakeLock == null) {
            this.wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (this.wakeLock != null) {
                this.wakeLock.acquire();
            }
        }
    }

    /**
     * Clears the flag at once but defers the actual release by 2000 ms. If acquireWakeLock runs
     * within that window, the flag is true again and the same lock stays held without being
     * reacquired.
     */
    private void releaseWakeLock() {
        this.wakeLockHeld = false;
        if (this.wakeLock != null) {
            // Release after a short delay unless the lock was taken again meanwhile
            new DelayedTask() {
                @Override
                protected final void onDelayExpired() {
                    if (CallManager.this.wakeLock != null && !CallManager.this.wakeLockHeld) {
                        CallManager.this.wakeLock.release();
                        CallManager.this.wakeLock = null;
                    }
                }
            }.schedule(2000);
        }
    }

    private void setListener(CallStateListener listener2) {
        this.listener = listener2;
    }

    /**
     * Runs a CallLoadTask on the dao executor, starting from the stored maxMessageId. Loaded
     * messages arrive in PendingCallsLoader.onMessagesLoaded.
     */
    void loadPendingCalls() {
        MessageDao messageDao = MessageDao.getInstance();
        long senderId = this.maxMessageId;
        PendingCallsLoader pendingCallsLoader = new PendingCallsLoader(this);
        MessageDatabase dbSession = messageDao.getSession();
        messageDao.executor.execute(messageDao.new CallLoadTask(senderId, dbSession, pendingCallsLoader));
    }

    /**
     * Acts only on incoming CALL messages whose extra is empty. Writing the show status into extra
     * makes the empty-extra test fail for this object afterwards, and CallAcceptCallback decides
     * the rest once the status update completes.
     */
    private void handleIncomingCall(Message2 message) {
        new StringBuilder("callMe:").append(message);
        String extra = message.extra;
        if (message.contentType == Message2.MessageType.CALL && StringUtils.isEmpty(extra) && !message.outgoing) {
            message.setExtra(buildStatusMessage(CallStatus.Show, 0));
            MessageDao.getInstance().updateStatus(message.senderId, message.extra, new CallAcceptCallback(this, message));
        }
    }

    /**
     * Result must be non-null. "false" asks the handler to hang up the message by its uuid, and
     * any other value triggers the accepting report. The wake lock taken for the check is then
     * scheduled for release.
     */
    @Override
    public final void onCheck(Object arg, String result) {
        Message2 message = (Message2) arg;
        Message msg = new Message();
        if (result.equals("false")) {
            msg.what = HANDLE_HANGUP;
            Bundle b2 = new Bundle();
            b2.putString("msgUuid", message.uuid);
            msg.setData(b2);
        } else {
            msg.what = HANDLE_CALLME;
        }
        this.handler.sendMessage(msg);
        releaseWakeLock();
    }

    /**
     * Proceeds only while inCall is true, and clears accepting. Any current message is detached
     * before its hangup is sent. A CALL message with content such as {"type":"audio"} for
     * MediaType.Audio is saved, then /api/webrtc/call is posted with receiver, type and the
     * roomInfo captured at this point. CallRequestCallback gets the response, with
     * CallStartHandler passed along.
     */
    private void startCall(MediaType type, long chatId) {
        if (this.inCall) {
            this.accepting = false;
            if (this.currentMessage != null) {
                Message2 old = this.currentMessage;
                this.currentMessage = null;
                sendStatus(old, CallStatus.Hangup, 0);
            }
            MessageManager messageManager = IMClientApplication.getNotifyManager();
            Message2.SessionType chatType = Message2.SessionType.USER_MESSAGE;
            String roomInfo = this.roomInfo;
            CallStartHandler startHandler = new CallStartHandler(this);
            Message2 call = messageManager.createMessage(chatType, chatId, Message2.MessageType.CALL);
            String typeName = type.value().toLowerCase();
            call.setContent("{\"type\":\"" + typeName + "\"}");
            messageManager.saveMessage(call);
            HashMap<String, Object> params = new HashMap<>();
            params.put("receiver", chatId);
            params.put("type", typeName);
            params.put("roomInfo", roomInfo);
            new JSONObject(params).toString();
            Logger2.log();
            ApiHelper.getInstance().sendRequest("/api/webrtc/call", params, true, false, new CallRequestCallback(messageManager, call, startHandler, roomInfo, type));
        }
    }

    /**
     * True only during an active call whose current message has this senderId.
     */
    public final boolean isCallingWith(long chatId) {
        return this.inCall && this.currentMessage != null && this.currentMessage.senderId == chatId;
    }

    /**
     * Counterpart of isCallingWith for a call that is pending but not active.
     */
    private boolean isIncomingFrom(long chatId) {
        return !this.inCall && this.currentMessage != null && this.currentMessage.senderId == chatId;
    }

    /**
     * Writes maxMessageId as a string with replace, so an existing row with this key is
     * overwritten. The writable handle is closed in finally even if the write throws.
     */
    final void saveMaxId() {
        String senderIdStr = String.valueOf(this.maxMessageId);
        KeyValueDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("key", CALLME_MESSAGE_MAX_ID);
        values.put("value", senderIdStr);
        SQLiteDatabase dbw = db.openWritable();
        try {
            dbw.replace("kv", null, values);
        } finally {
            dbw.close();
        }
    }

    /**
     * A missing or empty value leaves maxMessageId unchanged. A parse error is printed and also
     * leaves it unchanged.
     */
    private void loadMaxId() {
        try {
            String vStr = getDatabase().getValue(CALLME_MESSAGE_MAX_ID);
            if (StringUtils.isEmpty(vStr)) {
                return;
            }
            this.maxMessageId = Long.parseLong(vStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StringBuilder("loadCallMeMaxID:").append(this.maxMessageId);
        Logger2.log();
    }

    /**
     * Applies a status JSON to the current message if chatId matches its senderId. For example,
     * {"type":"busy",...} maps to Busy, which notifies onHangup and resets. "call" and "show"
     * change nothing further.
     */
    void processStatus(long chatId, String status) {
        if (this.currentMessage != null && chatId == this.currentMessage.senderId) {
            new StringBuilder("processStatus:").append(chatId).append(" ").append(status);
            this.currentMessage.setExtra(status);
            Message2.CallInfo info = this.currentMessage.getCallInfo();
            info.setJson(status);
            // No parsed data counts as a hangup, and valueOfString maps unknown types to Hangup as
            // well.
            switch (info.data == null ? CallStatus.Hangup : CallStatus.valueOfString(JsonHelper.getString(info.data, "type"))) {
                case Hangup:
                    if (this.listener != null) {
                        // Listener exceptions are caught so that reset still runs.
                        try {
                            this.listener.onHangup();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    reset();
                    return;
                case Busy:
                    if (this.listener != null) {
                        try {
                            this.listener.onHangup();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    reset();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Marks the recent-message list dirty inside a batch. endBatch runs in finally so the batch is
     * closed even if the flag write throws.
     */
    private static void clearSession() {
        IMClientApplication.getRecentMessageManager().beginBatch();
        try {
            IMClientApplication.getRecentMessageManager().dirty = true;
        } finally {
            IMClientApplication.getRecentMessageManager().endBatch();
        }
    }

    /**
     * Builds a JSON object with keys type, sender, time and client. The reason argument is stored
     * under time, so buildStatusMessage(Busy, 0) gives type "busy", sender as the current user id,
     * time 0, and the mobile client code.
     */
    public static String buildStatusMessage(CallStatus status, long reason) {
        JSONObject jsonStatus = new JSONObject();
        try {
            jsonStatus.put("type", status.value());
            jsonStatus.put("sender", Long.valueOf(IMClientApplication.getAppManager().userId));
            jsonStatus.put("time", Long.valueOf(reason));
            jsonStatus.put("client", Integer.valueOf(UserPresence.ClientType.MOBILE.value()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStatus.toString();
    }

    /**
     * Failures are printed rather than thrown, so callers carry on and still reset their state.
     */
    public static void sendStatus(Message2 message, CallStatus status, long reason) {
        try {
            String statusMessage = buildStatusMessage(status, reason);
            IMClientApplication.getNotifyManager().updateStatus(message, statusMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * During an active call the current message is always saved with a Hangup status, whatever
     * status is passed, and HangupCallback runs once the save completes. For a pending call the
     * given status, such as Busy, is sent instead. Both paths end in reset.
     */
    private void sendHangup(CallStatus status, long reason) {
        new StringBuilder("sendHangup:").append(status.toString());
        if (this.inCall) {
            if (this.currentMessage != null) {
                this.currentMessage.setExtra(buildStatusMessage(CallStatus.Hangup, reason));
                MessageDao.getInstance().saveMessage(this.currentMessage, true, new HangupCallback(this));
            }
            reset();
            return;
        }
        if (this.currentMessage != null) {
            sendStatus(this.currentMessage, status, reason);
        }
        reset();
    }

    /**
     * Notifies the listener, with its exceptions swallowed, and then returns to idle.
     */
    private void abortCall() {
        if (this.listener != null) {
            try {
                this.listener.onHangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    /**
     * Same sequence as abortCall: listener onHangup, errors printed, then reset.
     */
    private void abortCallSilently() {
        if (this.listener != null) {
            try {
                this.listener.onHangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    /**
     * Clears the per-call state and sets accepting back to true, so the next accepting check
     * reports true. It closes the signalling channel and schedules the wake lock release. listener
     * and maxMessageId are left unchanged.
     */
    public final void reset() {
        this.currentMessage = null;
        this.inCall = false;
        this.accepting = true;
        this.remoteMid = 0;
        this.roomInfo = null;
        this.roomInformation = null;
        if (this.signallingChannel != null) {
            this.signallingChannel.hangup();
            this.signallingChannel = null;
        }
        releaseWakeLock();
    }

    private Message2 getCurrentMessage() {
        return this.currentMessage;
    }

    /**
     * Persists maxMessageId to the kv table. The preferences are not used.
     */
    @Override
    public final boolean save(SharedPreferences preferences, Context context2) {
        saveMaxId();
        return true;
    }

    @Override
    public final boolean load(SharedPreferences preferences, Context context2) {
        return true;
    }

    /**
     * Clears the current message and the database handle, so the next getDatabase call reopens the
     * store for the current user. maxMessageId becomes -1 until it is loaded again.
     */
    @Override
    public final boolean isReady(SharedPreferences preferences, Context context2) {
        this.currentMessage = null;
        this.dbHelper = null;
        this.maxMessageId = -1;
        return true;
    }

    @Override
    public final void createRoom(final WebRTCCreateRoomResult result) {
        // Set before the request so the callback can tell whether reset ran in the meantime. If it
        // did, the result is dropped without calling result.
        this.inCall = true;
        HashMap<String, Object> params = new HashMap<>();
        ApiHelper.getInstance().sendRequest("/api/webrtc/createroom", params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject response) {
                if (CallManager.this.inCall) {
                    if (!success || response == null) {
                        // listener is used here without a null check, so it must be set before a
                        // room is created.
                        CallManager.this.listener.onCallFailed();
                        result.onCreateRoom(null, "create room error");
                    } else {
                        new StringBuilder(" createRoom:").append(response);
                        try {
                            CallManager.this.roomInformation = null;
                            // The RoomInfo string is kept raw for startCall and also parsed. A
                            // missing key or parse failure is handled the same way as a failed
                            // request.
                            CallManager.this.roomInfo = response.getString("RoomInfo");
                            CallManager.this.roomInformation = new WebRTCRoomInformation(CallManager.this.roomInfo);
                            result.onCreateRoom(CallManager.this.roomInformation, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CallManager.this.listener.onCallFailed();
                            result.onCreateRoom(null, "create room error");
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * roomId is not read. Joining succeeds only when a signalling channel exists, and it returns
     * the stored room information.
     */
    @Override
    public final void joinRoom(String roomId, WebRTCJoinRoomResult webRTCJoinRoomResult) {
        if (this.signallingChannel == null) {
            webRTCJoinRoomResult.onJoinRoom(null, "join room error");
        } else {
            webRTCJoinRoomResult.onJoinRoom(this.roomInformation, null);
        }
    }

    /**
     * Closes the channel and room data and notifies the listener without a null-check skip. inCall
     * and currentMessage are left for reset.
     */
    @Override
    public final void leaveRoom() {
        if (this.signallingChannel != null) {
            this.signallingChannel.hangup();
            this.signallingChannel = null;
        }
        this.roomInformation = null;
        if (this.listener != null) {
            this.listener.onHangup();
        }
    }

    /**
     * Creates the channel lazily and reuses it until reset, leaveRoom or CallAcceptCallback set it
     * to null.
     */
    @Override
    public final WebRTCSignallingChannel getSignallingChannel() {
        if (this.signallingChannel == null) {
            this.signallingChannel = new WebRTCWebSocketClientSignallingChannel();
        }
        return this.signallingChannel;
    }

    public enum MediaType {
        Video("video"),
        Audio("audio");
        
        private String value = "video";

        private MediaType(String value2) {
            this.value = value2;
        }

        /**
         * Unknown strings map to Video. A null string throws NullPointerException from the switch.
         */
        public static MediaType valueOfString(String v) {
            switch (v) {
                case "video":
                    return Video;
                case "audio":
                    return Audio;
                default:
                    return Video;
            }
        }

        public final String value() {
            return this.value;
        }
    }

    public enum CallStatus {
        Hangup("hangup"),
        Busy("busy"),
        Call("call"),
        Show("show");
        
        private String value = "hangup";

        private CallStatus(String value2) {
            this.value = value2;
        }

        /**
         * Maps wire values to statuses. Unknown strings become Hangup, and a null string throws
         * NullPointerException.
         */
        public static CallStatus valueOfString(String v) {
            switch (v) {
                case "hangup":
                    return Hangup;
                case "busy":
                    return Busy;
                case "call":
                    return Call;
                case "show":
                    return Show;
                default:
                    return Hangup;
            }
        }

        public final String value() {
            return this.value;
        }
    }

    /**
     * Result of sending an outgoing call message: success flag, server message id and the sent
     * message.
     */
    public interface CallStartListener {
        void onResult(boolean success, long messageId, Message2 message);
    }

    /**
     * UI-side callbacks. onStatusChecked receives the accepting flag from the HANDLE_CALLME
     * branch.
     */
    public interface CallStateListener {
        void onCallFailed();

        void onCallStarted();

        void onHangup();

        void onStatusChecked(boolean accepting);
    }
}
