/*
 * Models one chat message and turns its raw content string into typed views for the UI. Public
 * fields hold the wire values, and getters such as getVoiceInfo, getImageInfo, getMapInfo,
 * getCallInfo and getSystemPush parse content lazily according to contentType. setContent drops
 * the voice, file, map, call, image, card, system-push and video caches whenever the text changes,
 * so the next getter reparses. The static build methods and the inner builders write the same
 * content formats that the parsers read back. Preview text, display name and avatar come from live
 * lookups in OnlineUserCache, TeamManager and AppManager, while voice playback goes through
 * VoicePlayer and downloads go through Downloader, keyed by the media md5.
 */
package com.beltatra.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.beltatra.app.IMClientApplication;
import com.beltatra.helper.JsonHelper;
import com.beltatra.helper.StringUtils;
import com.beltatra.helper.TimeFormatter;
import com.beltatra.net.AppManager;
import com.beltatra.net.CallManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.MessageManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;
import com.beltatra.net.VoicePlayer;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DateFormatter;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kxh.vstyle.cn.R;

public final class Message2 implements Cloneable {
    /**
     * Separates the image path from its JSON metadata inside IMAGE content; getImageInfo relies on
     * its length of six characters when it skips past it with s + 6.
     */
    private static final String IMAGE_INFO_START = "?info=";
    /**
     * Suffix of the server-side thumbnail name: getSmallPath adds it to an image path that has a
     * length, and VideoInfo.getThumbName adds it to the video md5.
     */
    public static final String SMALL_IMAGE_EXT = ".small";
    public static final String SMALL_CROP_IMAGE_EXT = ".square_small";
    public static final long MESSAGE_ID_RECORDING = -2;
    public long targetId;

    /**
     * Numeric codes stored with each message; the int overload valueOf maps a stored code back to
     * its constant and sits beside the enum's built-in valueOf(String) without clashing.
     */
    public static enum MessageType {
        TEXT(0), TIP(99), VOICE(100), IMAGE(101), FILE(102), MAP(103), CALL(104), CARD(105), LINK(106), VIDEO(107),
        HISTORY(108), CANCELED(109), CANCELING(110), SUBSCRIPTION(111), SYSTEM(200), UNKNOWN(999);
        private int value = 0;

        MessageType(int i) {
            value = i;
        }

        /**
         * Any code outside the listed set falls to UNKNOWN rather than throwing, so valueOf(107)
         * gives VIDEO while valueOf(5) gives UNKNOWN.
         */
        public static MessageType valueOf(int value) {
            switch (value) {
                case 0:
                    return TEXT;
                case 99:
                    return TIP;
                case 100:
                    return VOICE;
                case 101:
                    return IMAGE;
                case 102:
                    return FILE;
                case 103:
                    return MAP;
                case 104:
                    return CALL;
                case 105:
                    return CARD;
                case 106:
                    return LINK;
                case 107:
                    return VIDEO;
                case 108:
                    return HISTORY;
                case 109:
                    return CANCELED;
                case 110:
                    return CANCELING;
                case 111:
                    return SUBSCRIPTION;
                case 200:
                    return SYSTEM;
                default:
                    return UNKNOWN;
            }
        }

        public int value() {
            return value;
        }
    };

    /**
     * Selects which registry getDisplayName, getAvatar and getPreviewText consult for chatId:
     * users, teams or apps.
     */
    public static enum SessionType {
        USER_MESSAGE(0), TEAM_MESSAGE(1), APP_MESSAGE(2);
        private int value = 0;

        SessionType(int i) {
            value = i;
        }

        /**
         * Unrecognised codes fall back to USER_MESSAGE, so valueOf(7) yields a user session
         * instead of an error.
         */
        public static SessionType valueOf(int value) {
            switch (value) {
                case 0:
                    return USER_MESSAGE;
                case 1:
                    return TEAM_MESSAGE;
                case 2:
                    return APP_MESSAGE;
                default:
                    return USER_MESSAGE;
            }
        }

        public int value() {
            return value;
        }
    };

    public long sendTime;

    /**
     * For CALL messages a zero value means an outgoing call is still being placed; otherwise it is
     * compared with CallManager state to pick the call text, and putIds copies it under "ID".
     */
    public long senderId;

    public long sid;

    public SessionType sessionType;

    /**
     * Key looked up in OnlineUserCache, TeamManager or AppManager depending on sessionType to find
     * the peer's name and avatar.
     */
    public long chatId;

    public MessageType contentType;

    public Date sendDate;

    /**
     * Decides which id getSessionKey returns and, together with sent and sendFailed, which status
     * prefix and call text are shown.
     */
    public boolean outgoing;

    public long fromUserId;

    public String content;

    public boolean sent;

    public long seqNo;

    public boolean hidden;

    /**
     * Set once a notification has been posted for this message (kept in memory only).
     */
    public boolean notified;

    /**
     * Built lazily by getTextBody from content; setContent does not reset it.
     */
    public MessageHistory textBody;

    public UserPresence.ClientType clientType;

    public String summary;

    /**
     * A fresh random value per instance, used as the VoicePlayer target key, so isMine compares it
     * with the player's current target; a clone carries the same value.
     */
    public String uuid = HashUtils.md5String(UUID.randomUUID().toString());

    public String localPath;

    /**
     * For CALL messages this holds the call status JSON parsed by CallInfo; for FILE messages any
     * non-empty value counts as success in isSuccessFlagged; mergeExtra folds new keys into it.
     */
    public String extra;

    /**
     * JSON array of tip records, read by getTips only when contentType is SYSTEM.
     */
    public String tipJson;

    public boolean sendFailed;

    /**
     * Cached parse of content for IMAGE messages; null means not yet parsed, and setContent resets
     * it to null.
     */
    private ImageInfo2 imageInfo = null;

    private MapInfo mapInfo = null;

    /**
     * Null means no unread bookkeeping exists, in which case checkUnread answers false for every
     * user.
     */
    public UnreadRecords readState = null;

    private boolean isEnded() {
        return ended;
    }

    private void markEnded() {
        ended = true;
    }

    private void setTextBody(MessageHistory textBody) {
        this.textBody = textBody;
    }

    /**
     * The sender never counts as an unread reader of their own message, and user id 0 in readState
     * acts as a marker meaning every other user. Example: readState holds 0, fromUserId is 5, uid
     * is 42, so the result is true.
     */
    private boolean checkUnread(long uid) {
        if (readState == null)
            return false;

        if (fromUserId == uid)
            return false;

        if (readState.containsUser(0))
            return true;
        return readState.containsUser(uid);
    }

    /**
     * Creates the record set on first use so callers can add to it without a null check.
     */
    public final UnreadRecords getReadState() {
        if (readState == null)
            readState = new UnreadRecords();

        return readState;
    }

    private void setReadState(UnreadRecords readState) {
        this.readState = readState;
    }

    public boolean ended = false;

    /**
     * Guards playVoice against starting a second download while one is running; both download
     * callbacks clear it.
     */
    public boolean voicePlaying = false;

    /**
     * Produces the {"MD5":..., "LEN":...} object that getVoiceInfo reads back. If a JSONException
     * is caught, the bare md5 is returned instead.
     */
    public static String buildVoiceJson(String md5, long length) {
        JSONObject j = new JSONObject();
        try {
            j.put("MD5", md5);
            j.put("LEN", length);

            return j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Writes the md5, size and file keys that getFileInfo parses, with the name taken from the
     * file's absolute path through FileUtils.getFileName; a JSONException leaves only the md5.
     */
    public static String buildFileJson(String md5, File file) {
        JSONObject j = new JSONObject();
        try {
            j.put("md5", md5);
            j.put("size", file.length());
            j.put("file", FileUtils.getFileName(file.getAbsolutePath()));

            return j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Builds IMAGE content in the form [IMG:path?info={json}], which getImageInfo takes apart
     * again. Example: file abc, 640 by 480, length 1234 gives [IMG:abc?info=...] with len 1234 and
     * size "{640,480}". When hasLength is false, len is written as 0, which getImageInfo reads as
     * having no small version.
     */
    public static String buildImageTag(String file, int width, int height, long length, boolean hasLength) {
        try {
            JSONObject j = new JSONObject();
            j.put("type", ".jpg");
            if (!hasLength)
                length = 0;
            j.put("len", length);
            j.put("size", "{" + width + "," + height + "}");
            return "[IMG:" + file + IMAGE_INFO_START + j.toString() + "]";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Same as buildFileJson but without the file key, so getFileInfo on such content yields an
     * empty file name.
     */
    public static String buildFileMd5Json(String md5, File file) {
        JSONObject j = new JSONObject();
        try {
            j.put("md5", md5);
            j.put("size", file.length());

            return j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Object.clone copies fields shallowly: the copy shares the tips list, readState and any
     * cached info objects, and those inner objects still read fields from the original message,
     * not the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * True when VoicePlayer's current target is this message's uuid; startVoiceAction uses it to
     * turn a second tap into a stop.
     */
    public boolean isMine() {
        return uuid.equals(VoicePlayer.getInstance().currentTarget);
    }

    private boolean isVoicePlaying() {
        return voicePlaying;
    }

    /**
     * Looks up the local voice file by the md5 parsed through getVoiceInfo.
     */
    public boolean isVoiceCached() {
        return AppStorage.getInstance().hasVoiceFile(getVoiceInfo().md5);
    }

    /**
     * Only fetches the voice file and does not play it; a call while a fetch is running returns at
     * once. It reads the voiceInfo field directly, so getVoiceInfo must have run since the last
     * setContent, and the listener, if any, gets true on success or false on failure.
     */
    public void playVoice(final PlayListener listener) {
        if (voicePlaying == false) {
            voicePlaying = true;
        } else
            return;
        // The download URL is requested lazily through getUrl, which builds it from the voice md5
        // via LoginSession.buildPhotoUrl.
        Downloader.getInstance().download(voiceInfo.md5, Downloader.DownloadType.VOICE, new Downloader.DownloadListener() {

            @Override
            public String getUrl() {
                return getVoiceUrl();
            }

            @Override
            public void onSuccess() {
                voicePlaying = false;
                if (listener != null)
                    listener.onFinished(true);
            }

            // Clears the running flag, reports false to the listener and returns true.
            @Override
            public boolean onFailure(int state) {
                voicePlaying = false;
                if (voicePlaying == false && listener != null) {
                    listener.onFinished(false);
                }
                if (voicePlaying == false)
                    return true;
                return false;
            }

            @Override
            public void onProgress(long progress) {
            }
        });
    }

    public static interface PlayListener {
        void onFinished(boolean success);
    }

    /**
     * Acts when forced or when the player is idle. If this message is the player's current target
     * it stops playback; otherwise a cached file is played on the given audio stream, and an
     * uncached one is only downloaded, so the user must trigger the action again to hear it.
     */
    public void startVoiceAction(Context context, boolean force,int streamType) {
        if (force || !VoicePlayer.getInstance().isPlaying()) {
            if (isMine()) {
                VoicePlayer.getInstance().stop();
            } else {
                if (isVoiceCached()) {
                    VoicePlayer.getInstance().play(context, uuid, AppStorage.getInstance().getVoiceFile(getVoiceInfo().md5),streamType);
                } else {
                    playVoice(null);
                }
            }
        }
    }

    /**
     * An outgoing message that is unsent and no longer held by MessageManager needs resending; in
     * every other case the result is sendFailed. Example: outgoing, unsent, still queued in the
     * manager, sendFailed false, so false, and the preview shows the sending prefix.
     */
    public boolean needsResend() {
        if (outgoing && !sent)
            if (!MessageManager.getInstance().containsMessage(this))
                return true;
        return sendFailed;
    }

    /**
     * Set as a side effect when getPreviewText meets a CANCELING or CANCELED message; isCanceled
     * also reads it.
     */
    public boolean canceled;

    /**
     * Replaces this message's content with {"ID":senderId,"SID":sid} of the given message; because
     * it goes through setContent, every cached parse that setContent resets is dropped.
     */
    private void putIds(Message2 msg) {
        JSONObject j = new JSONObject();
        j.put("ID", msg.senderId);
        j.put("SID", msg.sid);
        setContent(j.toJSONString());
    }

    // 返回该条消息所属会话的ID
    public long getSessionKey() {
        // Requires content to be a JSON object such as the one putIds writes; outgoing and team
        // messages use its "ID" key, other incoming messages use "SID".
        JSONObject j = JSON.parseObject(content);
        return j.getLong(outgoing || (sessionType == SessionType.TEAM_MESSAGE) ? "ID" : "SID");
    }

    private boolean isSendFailed() {
        return sendFailed;
    }

    private void setSendFailed(boolean sendFailed) {
        this.sendFailed = sendFailed;
    }

    private String getUuid() {
        return uuid;
    }

    private void setUuid(String uuid) {
        this.uuid = uuid;
    }

    private long getSendTime() {
        return sendTime;
    }

    private void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    private long getSenderId() {
        return senderId;
    }

    private void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    private long getTargetId() {
        return targetId;
    }

    private void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    private long getSid() {
        return sid;
    }

    private void setSid(long sid) {
        this.sid = sid;
    }

    private SessionType getSessionType() {
        return sessionType;
    }

    private void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    private long getChatId() {
        return chatId;
    }

    private void setChatId(long chatId) {
        this.chatId = chatId;
    }

    private MessageType getContentType() {
        return contentType;
    }

    private void setContentType(MessageType contentType) {
        this.contentType = contentType;
    }

    private Date getSendDate() {
        return sendDate;
    }

    private void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    private boolean isOutgoing() {
        return outgoing;
    }

    private void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    private long getFromUserId() {
        return fromUserId;
    }

    private void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    private String getContent() {
        return content;
    }

    /**
     * Joins each push entry as title, newline, then text with markup removed: [br] becomes a
     * newline and [b], [u] and their closing tags are dropped. Example: title Hi with text
     * [b]A[/b][br]B gives "Hi\nA\nB". Entries are joined with no separator after a text.
     * Non-SYSTEM messages return content unchanged.
     */
    private String buildSystemText() {
        if (contentType == MessageType.SYSTEM) {
            String text = "";
            for (PushMessage item : getSystemPush().messages) {
                String title = item.title;
                text += title + "\n";
                String msg = item.text;
                msg = msg.replace("[br]", "\n");
                msg = msg.replace("[b]", "");
                msg = msg.replace("[/b]", "");
                msg = msg.replace("[u]", "");
                msg = msg.replace("[/u]", "");
                // Removes any tag that starts with "[font" up to the next "]", e.g. [font
                // color=red], whatever its attributes.
                msg = msg.replaceAll("\\[font[^\\]]*\\]", "");
                text += msg;
            }
            return text;
        } else
            return content;
    }

    /**
     * Caches are only dropped when the text really changes, so setting identical content keeps the
     * parsed objects; after a change each typed getter reparses on its next call.
     */
    public void setContent(String content) {
        if (this.content == null || !this.content.equals(content)) {
            this.content = content;
            voiceInfo = null;
            fileInfo = null;
            mapInfo = null;
            callInfo = null;
            imageInfo = null;
            cardInfo = null;
            systemPush = null;
            videoInfo = null;
        }
    }

    private String getCallStatusText(Context c) {
        return getCallInfo().getText(c);
    }

    private UserPresence.ClientType getClientType() {
        return clientType;
    }

    private void setClientType(UserPresence.ClientType clientType) {
        this.clientType = clientType;
    }

    private long getSeqNo() {
        return seqNo;
    }

    private void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    private String getSummary() {
        return summary;
    }

    private void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Asks the live registry for the current name and falls back to the stored displayName, or an
     * empty string, when the lookup finds nothing or the session type has no match.
     */
    public String getDisplayName() {
        switch (sessionType) {
            case USER_MESSAGE: {
                Contact c = OnlineUserCache.loadUser(chatId, false, true);
                if (c != null)
                    return c.getDisplayName();
            }
            break;
            case TEAM_MESSAGE: {
                Team t = TeamManager.getTeam(chatId, false);
                if (t != null)
                    return t.getName();
            }
            break;
            case APP_MESSAGE: {
                AppInfo app = AppManager.getInstance().getAppById(chatId);
                if (app != null)
                    return app.getName();
            }
            break;
            default:
                break;
        }
        return displayName != null ? displayName : "";
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    String displayName;

    /**
     * Team sessions always get a built-in image: the team picture when the team is found with a
     * group id other than -1, otherwise the discussion picture, even if the team is unknown. User
     * and app sessions return null when no contact or stored photo is found.
     */
    public Bitmap getAvatar(Context c) {
        switch (sessionType) {
            case USER_MESSAGE: {
                Contact contact = OnlineUserCache.loadUser(chatId, false, true);
                if (contact != null) {
                    return contact.getAvatarBitmap(c, false);
                }
            }
            break;
            case TEAM_MESSAGE: {
                Team t = TeamManager.getTeam(chatId, false);
                // A group id of -1 selects the discussion image instead of the team image.
                if (t != null && t.getGroupID() != -1) {
                    return ((BitmapDrawable) (c.getResources().getDrawable(R.drawable.headimage_team))).getBitmap();
                } else
                    return ((BitmapDrawable) (c.getResources().getDrawable(R.drawable.headimage_discussion)))
                            .getBitmap();
            }
            case APP_MESSAGE: {
                AppInfo app = AppManager.getInstance().getAppById(chatId);
                if (app != null) {
                    Bitmap map = AppStorage.getInstance().getImage(app.getPhoto(), false);
                    if (map != null)
                        return map;
                }
            }
            break;
            default:
                break;
        }
        return null;
    }

    /**
     * A non-empty summary wins outright. Otherwise a status prefix is chosen, failure before
     * sending, and in team sessions a known sender name replaces that status prefix. Each type
     * then appends its label; TIP, CALL and the cancel types ignore the prefix.
     */
    public String getPreviewText(Context c) {
        if (summary == null || summary.length() <= 0) {
        } else {
            return summary;
        }
        String prefix = "";
        if (needsResend()) {
            prefix = c.getString(R.string.message_send_fail);
        } else if (outgoing && !sent) {
            prefix = c.getString(R.string.message_sending);
        }
        // Overwrites, not appends: a failed team message from a known sender shows "Name: " rather
        // than the failure marker.
        if (sessionType == SessionType.TEAM_MESSAGE) {
            Contact contact = OnlineUserCache.loadUser(fromUserId, false, true);
            if (contact != null) {
                prefix = contact.getDisplayName() + ": ";
            }
        }

        switch (contentType) {
            case TEXT:
                return prefix + content;
            case TIP:
                return content;
            case VOICE:
                return prefix + c.getString(R.string.message_voice);
            case IMAGE:
                return prefix + c.getString(R.string.message_image);
            case FILE:
                return prefix + c.getString(R.string.message_file);
            case VIDEO:
                return prefix + c.getString(R.string.message_video);
            case MAP:
                return prefix + c.getString(R.string.message_map);
            case CALL:
                return getCallText(c);
            case CARD:
                // Reads the card name from content parsed by getCardInfo.
                return prefix + c.getString(R.string.message_card) + " - " + getCardInfo().getDisplayNameValue();
            case SUBSCRIPTION:
                // The app name comes from getAppInfo, which parses content as app JSON.
                return prefix + "[" + getAppInfo().getName() + "]";
            case LINK:
                return prefix + c.getString(R.string.message_link) + " - " + getLinkInfo().getDisplayText();

            // Both cancel states mark the message canceled here and show who withdrew it instead
            // of the content.
            case CANCELING:
            case CANCELED: {
                canceled = true;
                return getCanceledText(c);
            }

            case SYSTEM:
                return prefix + c.getString(R.string.message_sys);
            case HISTORY:
                return prefix + c.getString(R.string.message_history);

            default:
                break;
        }
        return "";
    }

    /**
     * The current user gets the localized "you"; anyone else gets their quoted display name, or
     * nothing when the contact cannot be loaded, followed by the canceled text.
     */
    private String getCanceledText(Context c) {
        String who;
        IMClientApplication app = (IMClientApplication) c.getApplicationContext();

        if (fromUserId == IMClientApplication.getAppManager().getCurrentUser().userId) {
            who = app.getString(R.string.string_you);
        } else {
            who = "";
            Contact ct = OnlineUserCache.loadUser(fromUserId, false, true);
            if (ct != null) {
                who = "\"" + ct.getDisplayName() + "\"";
            }
        }

        return who + app.getString(R.string.string_canceled_one_message);
    }

    /**
     * Chooses a label from the call type in content; any type other than video or audio gives an
     * empty preview.
     */
    private String getCallText(Context c) {
        String preview = "";
        switch (getCallInfo().type) {
            case "video":
                preview = c.getString(R.string.message_call_video);
                break;
            case "audio":
                preview = c.getString(R.string.message_call_audio);
                break;
            default:
        }
        return preview;
    }

    private String getExtra() {
        return extra;
    }

    /**
     * For CALL messages the new value is pushed into CallInfo at once, which also clears its
     * cached text; contentType must already be CALL when this runs for that to happen.
     */
    public void setExtra(String extra) {
        this.extra = extra;
        if (contentType == MessageType.CALL) {
            getCallInfo().setJson(extra);
        }
    }

    private boolean isHidden() {
        return hidden;
    }

    public boolean isNotified() {
        return notified;
    }

    private void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Any non-empty extra counts as canceled, whatever the content type.
     */
    public boolean isCanceled() {
        return canceled || (extra != null && extra.length() > 0);
    }

    private void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    private boolean isSent() {
        return sent;
    }

    private void setSent(boolean sent) {
        this.sent = sent;
    }

    private String getLocalPath() {
        return localPath;
    }

    private void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Loads the existing tips first so the new one is appended after them; it is stamped with the
     * current time and leaves fail and sendSuccess false.
     */
    private TipItem addTip(String text) {
        if (tips == null) {
            tips = getTips();
        }
        TipItem tip = new TipItem();
        tip.date = new Date();
        tip.text = text;
        tips.add(tip);
        return tip;
    }

    /**
     * Parses tipJson once and keeps the list in the tips field; later calls return the same list
     * even if tipJson changes. Non-SYSTEM messages get an empty list.
     */
    public List<TipItem> getTips() {
        if (tips == null) {
            tips = new ArrayList<TipItem>();
            if (contentType != MessageType.SYSTEM)
                return tips;
            // A null tipJson is parsed as an empty string, and a null parse result leaves the list
            // empty.
            JSONArray j = JSON.parseArray(tipJson == null ? "" : tipJson);
            if (j == null) {
                tips.clear();
                return tips;
            }
            for (int i = 0; i < j.size(); i++) {
                JSONObject item = j.getJSONObject(i);
                TipItem t = new TipItem();
                t.date = item.getDate("date");
                t.text = item.getString("text");
                t.fail = item.containsKey("fail") ? item.getBoolean("fail") : false;
                t.sendSuccess = item.containsKey("sendSuccess") ? item.getBoolean("sendSuccess") : false;
                tips.add(t);
            }
        }

        return tips;
    }

    /**
     * Inverse of getTips: writes date, text, fail and sendSuccess for each tip so a later getTips
     * on the saved string rebuilds the same items.
     */
    public String tipsToJson() {
        JSONArray j = new JSONArray();
        for (TipItem item : getTips()) {
            JSONObject tipObject = new JSONObject();
            tipObject.put("date", item.date);
            tipObject.put("text", item.text);
            tipObject.put("fail", item.fail);
            tipObject.put("sendSuccess", item.sendSuccess);
            j.add(tipObject);
        }
        return j.toJSONString();
    }

    private void setTipJson(String tipJson) {
        this.tipJson = tipJson;
    }

    public List<TipItem> tips = null;

    /**
     * Inner class, so each tip is created in the context of its message; the fail and sendSuccess
     * flags default to false.
     */
    public final class TipItem {

        public String text;
        public Date date;
        public boolean fail;
        public boolean sendSuccess;

        private void setFail(boolean fail) {
            this.fail = fail;
        }

        private void setSendSuccess(boolean sendSuccess) {
            this.sendSuccess = sendSuccess;
        }

        private boolean isSendSuccess() {
            return sendSuccess;
        }

        private boolean isFail() {
            return fail;
        }

        private String getText() {
            return text;
        }

        private Date getDate() {
            return date;
        }

    }

    public enum PushType {
        NONE, URL, EVENT;

        /**
         * Matching is exact and case-sensitive: "Url" gives URL, "url" gives NONE. A null argument
         * throws NullPointerException, which is why getSystemPush passes an empty string for
         * missing keys.
         */
        public static PushType valueOfString(String str) {
            if (str.equals("Url")) {
                return URL;
            }
            if (str.equals("Event")) {
                return EVENT;
            }
            return NONE;
        }
    }

    /**
     * Unknown or empty values fall back to TOP, so a push image without Align is laid out at the
     * top.
     */
    public enum PushAlign {
        TOP, LEFT, RIGHT, BOTTOM;

        public static PushAlign valueOfString(String value) {
            if (value.equals("Top")) {
                return TOP;
            } else if (value.equals("Left")) {
                return LEFT;
            } else if (value.equals("Right")) {
                return RIGHT;
            } else if (value.equals("Bottom")) {
                return BOTTOM;
            } else {
                return TOP;
            }
        }
    }

    /**
     * Only the exact string "User" marks an image whose Src holds a user reference; anything else
     * is a plain image.
     */
    public enum ImageType {
        IMAGE, USER;

        public static ImageType valueOfString(String str) {
            if (str.equals("User")) {
                return USER;
            }
            return IMAGE;
        }
    }

    /**
     * "Url" and "OpenApp" are matched exactly; any other string, including empty, gives EVENT.
     */
    public enum ButtonType {
        URL, EVENT, OPEN_APP, REPLY;

        public static ButtonType valueOfString(String str) {
            if (str.equals("Url")) {
                return URL;
            } else if (str.equals("OpenApp")) {
                return OPEN_APP;
            }
            return EVENT;
        }
    }

    /**
     * One entry of the push's Messages array; align, width, height, imageType, src and imageTitle
     * are only filled when hasImage is true.
     */
    public final class PushMessage {
        public String title;
        public String text;
        public PushType type;
        public String target;

        public boolean hasImage;
        public String imageTitle;
        public PushAlign align;
        public int width;
        public int height;
        public ImageType imageType;
        public String src;
        /**
         * Set only for USER images, from the "User" key of the JSON stored in src.
         */
        public long userId;

        private String getTitle() {
            return title;
        }

        private String getText() {
            return text;
        }

        private boolean hasImage() {
            return hasImage;
        }

        private PushAlign getAlign() {
            return align;
        }

        private ImageType getImageType() {
            return imageType;
        }

        private String getSrc() {
            return src;
        }

        private int getWidth() {
            return width;
        }

        private int getHeight() {
            return height;
        }

        private long getUserId() {
            return userId;
        }

        private PushType getType() {
            return type;
        }

        private String getTarget() {
            return target;
        }

        private String getImageTitle() {
            return imageTitle;
        }
    }

    public final class PushButton {
        public String name;
        public ButtonType type;
        public String url;
        public String key;
        public String color;
        public String param;

        private String getParam() {
            return param;
        }

        private void setName(String name) {
            this.name = name;
        }

        private void setColor(String color) {
            this.color = color;
        }

        private void setKey(String key) {
            this.key = key;
        }

        private void setUrl(String url) {
            this.url = url;
        }

        private void setType(ButtonType type) {
            this.type = type;
        }

        private String getUrl() {
            return url;
        }

        private String getKey() {
            return key;
        }

        private String getColor() {
            return color;
        }

        private ButtonType getType() {
            return type;
        }

        private String getName() {
            return name;
        }
    }

    /**
     * Parsed form of SYSTEM content: its entries, buttons and an optional full-screen image with a
     * link and expire day.
     */
    public final class SystemPush {
        public String msgId = "";
        public Date expireDate;
        public List<PushMessage> messages = new ArrayList<PushMessage>();
        public List<PushButton> buttons = new ArrayList<PushButton>();

        public String fullScreenUrl;
        public String fullScreenImageUrl;

        private void setExpireDate(Date expireDate) {
            this.expireDate = expireDate;
        }

        private void setFullScreenUrl(String fullScreenUrl) {
            this.fullScreenUrl = fullScreenUrl;
        }

        private void setFullScreenImageUrl(String fullScreenImageUrl) {
            this.fullScreenImageUrl = fullScreenImageUrl;
        }

        private String getMsgId() {
            return msgId;
        }

        private List<PushMessage> getMessageList() {
            return messages;
        }

        private List<PushButton> getButtonList() {
            return buttons;
        }

        private String getFullScreenImageUrl() {
            return fullScreenImageUrl;
        }

        private String getFullScreenUrl() {
            return fullScreenUrl;
        }

        private Date getExpireDate() {
            return expireDate;
        }

        /**
         * An empty URL counts as no image, which is the value getSystemPush stores when image_url
         * is missing.
         */
        public boolean hasFullScreenImage() {
            return fullScreenImageUrl != null && fullScreenImageUrl.length() > 0;
        }

        /**
         * True while there is a full-screen image and its expire day has not passed; no expire
         * date means no end.
         */
        public boolean isActive() {
            if (!hasFullScreenImage()) {
                return false;
            }
            if (expireDate == null)
                return true;

            Date now = new Date();
            // Moves the stored expire date to 23:59:59 of its day, in place, so the push stays
            // active through the whole expire day rather than ending at its midnight.
            expireDate.setHours(23);
            expireDate.setMinutes(59);
            expireDate.setSeconds(59);
            return now.before(expireDate);
        }
    }

    private SystemPush systemPush = null;

    /**
     * Parses content once for SYSTEM messages; other types get an empty push. Missing string keys
     * become empty strings, and a JSONException leaves whatever was filled before it.
     */
    public SystemPush getSystemPush() {
        if (systemPush == null) {
            systemPush = new SystemPush();
            if (contentType != MessageType.SYSTEM) {
                return systemPush;
            }
            try {
                JSONObject j = JSON.parseObject(content);
                if (j == null)
                    return systemPush;
                systemPush.msgId = j.containsKey("msg_id") ? j.getString("msg_id") : "";
                JSONArray messages = j.getJSONArray("Messages");
                // Returning here means content without a Messages array gets no buttons or
                // full-screen data either, even if those keys are present.
                if (messages == null)
                    return systemPush;
                for (int i = 0; i < messages.size(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    PushMessage pm = new PushMessage();
                    // The entry is added before its fields are set, so a parse failure partway
                    // through leaves a partly filled entry in the list.
                    systemPush.messages.add(pm);

                    pm.title = m.containsKey("Title") ? m.getString("Title") : "";
                    pm.text = m.containsKey("Text") ? m.getString("Text") : "";
                    pm.type = PushType.valueOfString(m.containsKey("Type") ? m.getString("Type") : "");
                    pm.target = m.containsKey("Target") ? m.getString("Target") : "";
                    pm.hasImage = m.containsKey("Image");
                    if (pm.hasImage) {
                        JSONObject img = m.getJSONObject("Image");
                        pm.align = PushAlign.valueOfString(img.containsKey("Align") ? img.getString("Align") : "");
                        pm.width = img.containsKey("Width") ? img.getIntValue("Width") : 0;
                        pm.height = img.containsKey("Height") ? img.getIntValue("Height") : 0;
                        pm.imageType = img.containsKey("Type") ? ImageType.valueOfString(img.getString("Type"))
                                : ImageType.IMAGE;
                        pm.src = img.containsKey("Src") ? img.getString("Src") : "";
                        // For USER images Src is itself a JSON object whose "User" key holds the
                        // user id.
                        if (pm.imageType == ImageType.USER && pm.src.length() > 0) {
                            JSONObject u = JSON.parseObject(pm.src);
                            pm.userId = u.getLong("User");
                        }
                        pm.imageTitle = img.containsKey("Title") ? img.getString("Title") : "";
                    }
                }

                if (j.containsKey("Buttons")) {
                    JSONArray btns = j.getJSONArray("Buttons");
                    for (int i = 0; i < btns.size(); i++) {
                        JSONObject btn = btns.getJSONObject(i);
                        PushButton b = new PushButton();
                        systemPush.buttons.add(b);
                        b.name = btn.containsKey("Name") ? btn.getString("Name") : "";
                        b.key = btn.containsKey("Key") ? btn.getString("Key") : "";
                        b.type = ButtonType.valueOfString(btn.containsKey("Type") ? btn.getString("Type") : "");
                        b.url = btn.containsKey("Url") ? btn.getString("Url") : "";
                        b.color = btn.containsKey("Color") ? btn.getString("Color") : "";
                        b.param = btn.containsKey("Param") ? btn.getString("Param") : "";
                    }
                }

                if (j.containsKey("FullScreenPush")) {
                    // Read as a string and parsed again, so FullScreenPush may arrive either as a
                    // nested object or as a JSON string.
                    JSONObject fsp = JSONObject.parseObject(j.getString("FullScreenPush"));
                    systemPush.fullScreenImageUrl = fsp.containsKey("image_url") ? fsp.getString("image_url") : "";
                    systemPush.fullScreenUrl = fsp.containsKey("url") ? fsp.getString("url") : "";
                    systemPush.expireDate = DateFormatter.parseDate(fsp.containsKey("expire") ? fsp.getString("expire")
                            : "");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return systemPush;
    }

    /**
     * Voice metadata: the md5 names both the server file and the local cache entry, and length is
     * the LEN value.
     */
    public final class VoiceInfo {
        public int length;
        public String md5;

        private int getLength() {
            return length;
        }

        private String getMd5() {
            return md5;
        }

        public VoiceInfo(String md5) {
            this.length = 0;
            this.md5 = md5;
        }

        public VoiceInfo() {
        }
    }

    public VoiceInfo voiceInfo = null;

    private void setVoiceInfo(VoiceInfo voiceInfo) {
        this.voiceInfo = voiceInfo;
    }

    /**
     * Reads the MD5 and LEN keys written by buildVoiceJson. Non-voice messages get an object whose
     * md5 is null, since the no-argument constructor leaves it unset.
     */
    public VoiceInfo getVoiceInfo() {
        if (voiceInfo == null) {
            voiceInfo = new VoiceInfo();
            if (contentType != MessageType.VOICE)
                return voiceInfo;
            try {
                JSONObject j = JSON.parseObject(content);
                if (j == null) {
                    return voiceInfo;
                }
                voiceInfo.md5 = j.containsKey("MD5") ? j.getString("MD5") : "";
                voiceInfo.length = j.containsKey("LEN") ? j.getIntValue("LEN") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return voiceInfo;
    }

    private VideoInfo videoInfo = null;

    /**
     * Video metadata; the file and thumbnail are both found in AppStorage through the md5.
     */
    public final class VideoInfo {

        public String md5;

        int size;

        private VideoInfo(int size, String md5) {
            this.size = size;
            this.md5 = md5;
        }

        public VideoInfo(){}

        public File getFile() {
            return AppStorage.getInstance().getVideoFile(md5);
        }

        public File getThumbFile() {
            return AppStorage.getInstance().getImageFile(getThumbName());
        }

        /**
         * Example: md5 abc gives abc.small, the name used both for the local thumbnail and for its
         * server URL.
         */
        public String getThumbName() {
            return md5 + Message2.SMALL_IMAGE_EXT;
        }

        private String getMd5() {
            return md5;
        }

        private int getSize() {
            return size;
        }
    }

    /**
     * Reads the md5 and size keys from content; missing keys give an empty md5 and size 0, and
     * non-video messages get an empty object.
     */
    public VideoInfo getVideoInfo() {
        if (videoInfo == null) {
            videoInfo = new VideoInfo();
            if (contentType != MessageType.VIDEO)
                return videoInfo;
            JSONObject object;
            try {
                object = JSON.parseObject(content);
                if (object == null)
                    return videoInfo;
                videoInfo.md5 = object.containsKey("md5") ? object.getString("md5") : "";
                videoInfo.size = object.containsKey("size") ? object.getIntValue("size") : 0;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return videoInfo;
    }

    public MessageHistory getTextBody() {
        if (textBody == null) {
            textBody = new MessageHistory(content);
        }
        return textBody;
    }

    public final class FileInfo {
        public String file;
        public long size;
        public String md5;

        private String getFile() {
            return file;
        }

        private long getSize() {
            return size;
        }

        private String getMd5() {
            return md5;
        }

        public FileInfo(String file, long size, String md5) {
            this.file = file;
            this.size = size;
            this.md5 = md5;
        }

        public FileInfo() {
        }
    }

    public FileInfo fileInfo = null;

    private void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    /**
     * Reads md5, size and file, the keys written by buildFileJson; non-file messages get an object
     * with null fields.
     */
    public FileInfo getFileInfo() {
        if (fileInfo == null) {
            fileInfo = new FileInfo();
            if (contentType != MessageType.FILE)
                return fileInfo;
            try {
                JSONObject j = JSON.parseObject(content);
                if (j == null)
                    return fileInfo;
                fileInfo.md5 = j.containsKey("md5") ? j.getString("md5") : "";
                fileInfo.size = j.containsKey("size") ? j.getLong("size") : 0;
                fileInfo.file = j.containsKey("file") ? j.getString("file") : "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fileInfo;
    }

    private LinkInfo linkInfo = null;

    /**
     * Parsed once on first use from content in the LinkInfo JSON format; non-link messages get an
     * empty LinkInfo.
     */
    public LinkInfo getLinkInfo() {
        if (linkInfo == null) {
            linkInfo = new LinkInfo();
            if (contentType != MessageType.LINK)
                return linkInfo;
            linkInfo.fromJson(content);
        }
        return linkInfo;
    }

    private AppInfo appInfo = null;

    /**
     * Parses content as an app object through AppManager.fromJson whatever the content type, and
     * caches the result.
     */
    public AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = AppManager.fromJson(JSON.parseObject(content));
        }
        return appInfo;
    }

    private CardInfo cardInfo = null;

    /**
     * Contact card carried by CARD messages; toJson and fromJson use the keys userId, userNumber,
     * userDisplayName and userSex.
     */
    public final class CardInfo {
        public String displayName;
        public long userId;
        long userNumber;
        public Contact.Gender gender;

        private long getUserId() {
            return userId;
        }

        private long getUserNumber() {
            return userNumber;
        }

        private String getDisplayName() {
            return displayName;
        }

        private Contact.Gender getGender() {
            return gender;
        }

        public Contact getContact() {
            return OnlineUserCache.loadUser(userId, true, true);
        }

        private String getDisplayNameValue() {
            return displayName;
        }

        /**
         * gender must be set before this runs, since its value() is written as userSex.
         */
        public String toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("userId", userId);
                j.put("userNumber", userNumber);
                j.put("userDisplayName", displayName);
                j.put("userSex", gender.value());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return j.toString();
        }

        private void fromJson(String json) {
            try {
                JSONObject j = JSON.parseObject(json);
                if (j == null)
                    return;
                userId = j.getLong("userId");
                userNumber = j.getLong("userNumber");
                displayName = j.getString("userDisplayName");
                gender = Contact.Gender.valueOf(j.getIntValue("userSex"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public CardInfo() {
        }

        /**
         * Fills the card from a contact: real name as the displayed name and the contact's
         * serverTime as userNumber.
         */
        public CardInfo(Contact contact) {
            userId = contact.userId;
            displayName = contact.getRealName();
            userNumber = contact.serverTime;
            gender = contact.getSex();
        }
    }

    /**
     * Parses CARD content into the card once; for other types the card stays empty.
     */
    public CardInfo getCardInfo() {
        if (cardInfo == null) {
            cardInfo = new CardInfo();
            if (contentType == MessageType.CARD) {
                cardInfo.fromJson(content);
            }
        }
        return cardInfo;
    }

    /**
     * Location message data; the Baidu coordinates are the public ones used for display.
     */
    public final class MapInfo {
        public LatLng baiduLocation;
        LatLng googleLocation;
        String city;
        String road;
        public String region;
        String address;

        /**
         * Falls back to region when address is null or empty.
         */
        public String getDisplayAddress() {
            return address != null && address.length() != 0 ? address : region;
        }

        private String getRegion() {
            return region;
        }

        private String getCity() {
            return city;
        }

        private String getRoad() {
            return road;
        }

        private LatLng getGoogleLocation() {
            return googleLocation;
        }

        private LatLng getBaiduLocation() {
            return baiduLocation;
        }
    }

    /**
     * Reads address, region, city and road, defaulting each to an empty string, then both
     * coordinate pairs; non-map messages get an empty MapInfo.
     */
    public MapInfo getMapInfo() {
        if (mapInfo == null) {
            mapInfo = new MapInfo();
            if (contentType != MessageType.MAP)
                return mapInfo;
            try {
                JSONObject j = JSON.parseObject(content);
                if (j == null)
                    return mapInfo;
                mapInfo.address = j.containsKey("address") ? j.getString("address") : "";
                mapInfo.region = j.containsKey("region") ? j.getString("region") : "";
                mapInfo.city = j.containsKey("city") ? j.getString("city") : "";
                mapInfo.road = j.containsKey("road") ? j.getString("road") : "";
                mapInfo.baiduLocation = new LatLng(j.getDouble("baidu_lat"), j.getDouble("baidu_lng"));
                mapInfo.googleLocation = new LatLng(j.getDouble("google_lat"), j.getDouble("google_lng"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mapInfo;
    }

    public final class LinkInfo {
        public String url;
        public String imageUrl;
        public String title;
        public String summary;

        /**
         * Picks the first non-empty of title, summary and url; example: no title, summary "News",
         * url set, so "News".
         */
        private String getDisplayText() {
            if (title != null && title.length() > 0)
                return title;
            if (summary != null && summary.length() > 0)
                return summary;
            if (url != null && url.length() > 0)
                return url;
            return "";
        }

        private LinkInfo(String json) {
            fromJson(json);
        }

        public LinkInfo() {
        }

        public LinkInfo(String url, String imageUrl, String title, String summary) {
            this.url = url;
            this.imageUrl = imageUrl;
            this.title = title;
            this.summary = summary;
        }

        private String getSummary() {
            return summary;
        }

        private String getTitle() {
            return title;
        }

        private String getImageUrl() {
            return imageUrl;
        }

        private String getUrl() {
            return url;
        }

        public String toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("url", url);
                j.put("imageUrl", imageUrl);
                j.put("title", title);
                j.put("summary", summary);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return j.toString();
        }

        public void fromJson(String json) {
            try {
                JSONObject j = JSON.parseObject(json);
                if (j == null)
                    return;
                url = j.getString("url");
                imageUrl = j.getString("imageUrl");
                summary = j.getString("summary");
                title = j.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The content of a CARD message for a contact.
     */
    public final class CardBuilder {
        private final CardInfo info;

        /**
         * Inner class, so it is created through an existing message instance; build returns the
         * card JSON to use as a CARD message's content.
         */
        public CardBuilder(Contact contact) {
            info = new CardInfo(contact);
        }

        public String build() {
            return info.toJson();
        }
    }

    /**
     * The content of a LINK message: title (mark), summary (content), image (logoUrl) and the
     * linked page (extSite).
     */
    public final class LinkBuilder {
        private final LinkInfo info;

        public LinkBuilder(String mark, String content, String logoUrl, String extSite) {
            info = new LinkInfo(extSite, logoUrl, mark, content);
        }

        public String build() {
            return info.toJson();
        }
    }

    /**
     * type and roomInfo come from content, while data and the status text come from extra;
     * cachedText holds the built text until setJson clears it.
     */
    public final class CallInfo {
        public String type;
        public String roomInfo;
        public JSONObject data;
        private String cachedText;

        public CallInfo() {
            type = "";
            roomInfo = "";
        }

        private String getType() {
            return type;
        }

        private String getRoomInfo() {
            return roomInfo;
        }

        /**
         * Builds the text on the first call and returns the same string afterwards, even if
         * CallManager state changes, until setJson clears it.
         */
        public String getText(Context c) {
            if (cachedText != null)
                return cachedText;

            cachedText = buildText(c);
            return cachedText;
        }

        /**
         * With no extra the call is still live, and the text depends on direction and CallManager
         * state; with extra the recorded status decides. A null type inside the switch throws
         * NullPointerException, which the try covers only in the extra branch.
         */
        private String buildText(Context c) {
            String text;
            CallManager cm = CallManager.getInstance();
            // Outgoing calls report error on sendFailed, calling while senderId is 0, the type
            // label once CallManager is not calling that sender, and calling otherwise.
            if (StringUtils.isEmpty(extra)) {
                if (outgoing) {
                    if (sendFailed) {
                        text = c.getString(R.string.call_status_error);
                    } else if (senderId == 0) {
                        text = c.getString(R.string.call_status_calling);
                    } else {
                        if (!cm.isCallingWith(senderId)) {
                            switch (type) {
                                case "video":
                                    return c.getString(R.string.call_video);
                                case "audio":
                                    return c.getString(R.string.call_audio);
                                default:
                                    break;
                            }
                        }
                        text = c.getString(R.string.call_status_calling);
                    }
                } else {
                    // An incoming message shows the ringing text only while CallManager is not yet
                    // in a call and its current message has the same senderId; any other incoming
                    // call shows the type label.
                    if (!(!cm.inCall && cm.currentMessage != null && cm.currentMessage.senderId == senderId)) {
                        switch (type) {
                            case "video":
                                return c.getString(R.string.call_video);
                            case "audio":
                                return c.getString(R.string.call_audio);
                            default:
                                break;
                        }
                    }
                    text = c.getString(R.string.call_status_calling_my);
                }
            } else {
                // Status "call" gives the type label, "busy" or "call" with an unknown type falls
                // through to the busy text, and "show" gives the call text. Any other status uses
                // sender and time: time 0 with sender equal to the logged-in user gives the
                // own-cancel text, while time 75 gives the duration text with TimeFormatter's
                // output for 75.
                try{
                    data = JSON.parseObject(extra);
                    String status = JsonHelper.getString(data, "type");
                    UserPresence.ClientType.valueOf(JsonHelper.getInt(data, "client"));
                    switch (status) {
                        case "call":
                            switch (type) {
                                case "video":
                                    return c.getString(R.string.call_video);
                                case "audio":
                                    return c.getString(R.string.call_audio);
                                default:
                                    break;
                            }
                            break;
                        case "busy":
                            break;
                        case "show":
                            return cm.isCallingWith(senderId) ? c.getString(R.string.call_status_call)
                                    : c.getString(R.string.call_status_call);
                        default: {
                            long sender = JsonHelper.getLong(data, "sender");
                            int time = JsonHelper.getInt(data, "time");
                            long me = LoginSession.getInstance().userId;
                            return (time <= 0 ? (sender == me ? c.getString(R.string.call_status_my_cancel)
                                    : c.getString(R.string.call_status_target_cancel))
                                    : c.getString(R.string.call_status_time) + TimeFormatter.formatTwoDigits(time));
                        }
                    }
                    text = c.getString(R.string.call_status_busy);
                }catch (Exception e){
                    e.printStackTrace();

                    // Unparsable extra or a missing status ends up here, so the call is shown as
                    // ended.
                    text = c.getString(R.string.call_status_end);
                }


            }
            return text;
        }

        /**
         * Called whenever extra changes, through setExtra or getCallInfo; clearing cachedText
         * makes the next getText rebuild from the new data.
         */
        public void setJson(String json) {
            cachedText = null;
            data = null;
            if (!StringUtils.isEmpty(json) && json != "show") {
                try {
                    data = JSON.parseObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * With no parsed extra the call counts as hung up; otherwise the "type" key is mapped
         * through CallManager.CallStatus.
         */
        private CallManager.CallStatus getStatus() {
            return data == null ? CallManager.CallStatus.Hangup
                    : CallManager.CallStatus.valueOfString(JsonHelper.getString(data, "type"));
        }

        private long getSender() {
            return JsonHelper.getInt(data, "sender");
        }

        private int getTime() {
            return JsonHelper.getInt(data, "time");
        }

        private int getClient() {
            return JsonHelper.getInt(data, "client");
        }
    }

    private CallInfo callInfo = null;

    /**
     * Parses type and roomInfo from content once, then loads extra through setJson so data matches
     * the current extra; non-call messages get empty values.
     */
    public CallInfo getCallInfo() {
        if (callInfo == null) {
            callInfo = new CallInfo();
            if (contentType != MessageType.CALL)
                return callInfo;
            try {
                if (!StringUtils.isEmpty(content)) {
                    JSONObject j = JSON.parseObject(content);
                    if (j == null)
                        return callInfo;
                    callInfo.type = j.containsKey("type") ? j.getString("type") : "";
                    callInfo.roomInfo = j.containsKey("roomInfo") ? j.getString("roomInfo") : "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            callInfo.setJson(extra);
        }
        return callInfo;
    }

    /**
     * Metadata for IMAGE content: path is the server file name, len and hasLength decide whether a
     * small version exists, and width and height come from the "{w,h}" size text.
     */
    public final class ImageInfo2 {
        public String path = "";
        public int width, height;
        String type;
        public int len;
        public boolean hasLength;

        private int getLen() {
            return len;
        }

        private int getWidth() {
            return width;
        }

        private int getHeight() {
            return height;
        }

        private String getPath() {
            return path;
        }

        /**
         * The small variant exists only when a length was recorded; example: path abc with len
         * 1234 gives abc.small, and len 0 gives abc.
         */
        public String getSmallPath() {
            return hasLength ? path + SMALL_IMAGE_EXT : path;
        }

        private String getType() {
            return type;
        }

        private boolean isHasLength() {
            return hasLength;
        }

    }

    /**
     * Parses content in the buildImageTag form. Example:
     * [IMG:abc?info={"len":1234,"size":"{640,480}"}] becomes c = abc?info={...}, JSON after the
     * marker gives len 1234, so hasLength is true, width 640 and height 480, and path is abc.
     */
    public ImageInfo2 getImageInfo() {
        if (imageInfo == null) {
            imageInfo = new ImageInfo2();
            if (contentType == MessageType.IMAGE) {
                // Drops the five-character [IMG: prefix and the closing bracket, so IMAGE content
                // must have at least that shape.
                String c = content.substring(5, content.length() - 1);
                int s = c.indexOf(IMAGE_INFO_START);
                // The marker must follow a non-empty path; content without it keeps the default
                // zero sizes and no length.
                if (s > 0) {
                    String json = c.substring(s + 6);
                    try {
                        JSONObject info;
                        info = JSON.parseObject(json);
                        if (info == null)
                            return imageInfo;
                        imageInfo.type = info.containsKey("type") ? info.getString("type") : "";
                        imageInfo.len = info.containsKey("len") ? info.getIntValue("len") : 0;
                        imageInfo.hasLength = imageInfo.len <= 0 ? false : true;
                        // The size text is written as {w,h}: the braces are stripped, then the
                        // parts on each side of the comma are trimmed and parsed.
                        if (info.containsKey("size")) {
                            String size = info.getString("size");
                            size = size.substring(1, size.length() - 1);
                            int comma = size.indexOf(",");
                            imageInfo.width = new Integer(size.substring(0, comma).trim());
                            imageInfo.height = new Integer(size.substring(comma + 1, size.length()).trim());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Everything before the first "?" is the path; content without one uses the whole
                // inner text.
                int position = c.indexOf("?");
                if (position > 0) {
                    imageInfo.path = c.substring(0, position);
                } else {
                    imageInfo.path = c;
                }
            }

        }
        return imageInfo;
    }

    private String getVideoFileUrl() {
        return LoginSession.getInstance().buildPhotoUrl(getVideoInfo().md5);
    }

    private String getVideoThumbUrl() {
        return LoginSession.getInstance().buildPhotoUrl(getVideoInfo().getThumbName());
    }

    /**
     * Uses the small server variant when the image has a length, otherwise the URL of the plain
     * path from getImageThumbUrl.
     */
    public String getImageUrl() {
        return getImageInfo().hasLength ? LoginSession.getInstance()
                .buildPhotoUrl(getImageInfo().getSmallPath()) : getImageThumbUrl();
    }

    public String getImageThumbUrl() {
        return LoginSession.getInstance().buildPhotoUrl(getImageInfo().path);
    }

    /**
     * Voice, file, video and image URLs are all built by LoginSession.buildPhotoUrl from the media
     * md5 or path.
     */
    public String getVoiceUrl() {
        return LoginSession.getInstance().buildPhotoUrl(getVoiceInfo().md5);
    }

    private String getFileUrl() {
        return LoginSession.getInstance().buildPhotoUrl(getFileInfo().md5);
    }

    public String getLocalPathOrEmpty() {
        return localPath != null && localPath.length() > 0 ? localPath : "";
    }

    /**
     * True while Downloader holds a task keyed by the file md5 followed by the local path;
     * example: md5 abc and path /x/f.pdf give the key abc/x/f.pdf.
     */
    public boolean isFileCached() {
        if (localPath == null || localPath.length() == 0)
            return false;
        return Downloader.getInstance().tasks.containsKey(getFileInfo().md5 + getLocalPathOrEmpty());
    }

    /**
     * An empty local path is never ready. An outgoing message whose file exists at that path is
     * ready; otherwise readiness depends on Downloader reporting the path as downloaded.
     */
    public boolean isLocalReady() {
        if (localPath == null || localPath.length() == 0 || getLocalPathOrEmpty().length() == 0)
            return false;

        if (outgoing)
            if (FileUtils.fileExists(getLocalPathOrEmpty()) == true)
                return true;

        return Downloader.isDownloaded(getLocalPathOrEmpty(), Downloader.DownloadType.FILE);
    }

    /**
     * Returns null both while a download task for this file exists and when nothing is ready
     * locally. Otherwise an outgoing message prefers its original file, and anything else gets the
     * file Downloader saved for that path.
     */
    public File getLocalFile() {
        File localFile = null;
        if (!isFileCached()) {
            if (!isLocalReady())
                return null;

            if (outgoing) {
                localFile = new File(getLocalPathOrEmpty());
                if (localFile.exists())
                    return localFile;
            }
            localFile = Downloader.getDownloadFile(getLocalPathOrEmpty(), Downloader.DownloadType.FILE);
        }
        return localFile;
    }

    /**
     * Merges the keys of v into the extra JSON, with v winning on conflicts; example: extra
     * {"a":1} and v {"a":2,"b":3} give {"a":2,"b":3}. Unparsable extra is treated as empty, and an
     * empty or unparsable v leaves extra untouched. The result goes through setExtra, so CALL
     * messages reset their call text.
     */
    public void mergeExtra(String v) {
        JSONObject j = null, o = null;
        try {
            if (extra != null && extra.length() > 0)
                j = JSON.parseObject(extra);
        } catch (JSONException e) {
            j = null;
        }

        if (j == null)
            j = new JSONObject();

        try {
            if (v != null && v.length() > 0)
                o = JSON.parseObject(v);
        } catch (JSONException e) {
            o = null;
        }

        // Only a parsed v triggers a write, so a merge with nothing to add never replaces extra.
        if (o != null) {
            for (Map.Entry<java.lang.String, java.lang.Object> entry : o.entrySet()) {
                j.put(entry.getKey(), entry.getValue());
            }
            setExtra(j.toJSONString());
        }
    }

    /**
     * FILE messages count any non-empty extra as success; other types need extra to be JSON with
     * an "S" value above 0, e.g. {"S":1} is true and {"S":0} is false.
     */
    public boolean isSuccessFlagged() {
        if (contentType == MessageType.FILE) {
            return (extra != null && extra.length() > 0);
        }

        JSONObject j = null;
        try {
            if (extra != null && extra.length() > 0)
                j = JSON.parseObject(extra);
        } catch (JSONException e) {
            j = null;
        }

        if (j != null) {
            return j.containsKey("S") && j.getInteger("S") > 0;
        }
        return false;
    }

    /**
     * Sets localPath as given, with no check that the file exists; isLocalReady and getLocalFile
     * test that later.
     */
    private void resetLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
