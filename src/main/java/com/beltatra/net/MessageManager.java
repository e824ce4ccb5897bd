/*
 * Coordinates chat messages between the local store (MessageDao), the server API (ApiHelper) and
 * the UI (MessageListener, RecentMessageManager) through one shared instance. Outgoing messages
 * are built by createMessage, which also registers them in pendingMessages. They are written
 * locally with saveMessage, uploaded with ApiHelper.addUpload when they carry media, and then
 * posted by sendToServer, whose reply either stores the server IDs or passes the message to
 * markFailed. Incoming traffic starts at checkSyncVersions, which compares server counters with
 * the stored status IDs and versions and leads to fetchCompareMessages, fetchUnreadMessages,
 * fetchTeamMessages or fetchAppMessages; their replies are parsed by parseMessages and
 * splitImageMessage, saved as one batch and announced through saveAndNotify. Status changes go
 * through updateStatus and wait in persistedMessages until the server accepts them, and save and
 * load keep that map and the counters per server and user.
 */
package com.beltatra.net;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.db.MessageDao.CallLoadTask;
import com.beltatra.db.MessageDao.MarkReadTask;
import com.beltatra.db.MessageDatabase;
import com.beltatra.helper.JsonHelper;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.MessageHistory;
import com.beltatra.model.Team;
import com.beltatra.model.UnreadRecords;
import com.beltatra.model.UserPresence;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DateFormatter;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kxh.vstyle.cn.R;

/**
 * 消息管理器
 */
public final class MessageManager implements StatePersistence {

  /**
   * Labels for the two kinds of piece; splitByImageTags uses the same strings as its map keys.
   */
  public static final String SPLIT_TYPE_TEXT = "text";
  public static final String SPLIT_TYPE_IMAGE = "image";
  /**
   * Wire values for the "Event" field that sendAppEvent fills, one per AppEventType constant.
   */
  private static final String MESSAGE_EVENT_BUTTON_CLICK = "ButtonClick";
  private static final String MESSAGE_EVENT_MENU_CLICK = "MenuClick";
  private static final String MESSAGE_EVENT_OPEN_APP = "OpenApp";
  /**
   * Base name of the private file that save writes persistedMessages to; buildStorageKey prefixes
   * it with a server hash and the user ID.
   */
  private static final String STATE_STATUS_FILENAME = "status.bin";
  /**
   * SharedPreferences keys for the six sync counters; save and load append userKeySuffix, so
   * different accounts on one device keep separate counters.
   */
  private static final String STATE_USER_MAX_STATUS_ID = "Messages_userMaxStatusID";
  private static final String STATE_TEAM_MAX_STATUS_ID = "Messages_teamMaxStatusID";
  private static final String STATE_APP_MAX_STATUS_ID = "Messages_appMaxStatusID";
  private static final String STATE_USER_MESSAGE_VERSION = "Messages_userMessageVersion";
  private static final String STATE_TEAM_MESSAGE_VERSION = "Messages_teamMessageVersion";
  private static final String STATE_APP_MESSAGE_VERSION = "Messages_appMessageVersion";
  /**
   * Created when the class loads; getInstance hands out this one object, and the constructor is
   * private.
   */
  private static MessageManager INSTANCE_FIELD = new MessageManager();
  /**
   * Overwritten by each fetch reply: true only when the reply has a PA field equal to 1.
   */
  public boolean paEnabled = false;
  /**
   * Messages whose app event request is still inside its window, keyed by uuid; sendAppEvent adds
   * them and removes each one 8 seconds after the reply, and isReady clears the map.
   */
  public Map<String, Message2> inFlightMessages = new HashMap<String, Message2>();
  public Context context;
  /**
   * Highest status-record IDs received for user, team and app messages. The next fetch sends them
   * as StatusMaxID or TeamStatusMaxID, so the server returns only newer status changes; the value
   * is -1 after isReady or when nothing was stored.
   */
  public long userStatusMaxId;
  public long teamStatusMaxId;
  public long appStatusMaxId;
  /**
   * One-shot flag that consumeUserStatusMaxId reads and clears.
   */
  public boolean pendingReset;
  public long lastSyncId;
  public MessageListener listener;
  /**
   * Holds each message built by createMessage or passed through dispatchMessage; containsMessage
   * searches it by uuid, and notifyMessageChanged drops an entry 3 seconds after a send completes
   * or fails.
   */
  private ArrayList<Message2> pendingMessages = new ArrayList<Message2>();
  /**
   * Messages whose status was written locally but not yet accepted by the server, keyed by uuid.
   * updateStatus fills it, a successful status request removes the entry, save serialises it to
   * disk and flushStatuses re-posts whatever remains.
   */
  private Map<String, Message2> persistedMessages = new HashMap<String, Message2>();
  /**
   * List versions from the last fetch replies (UnreadUsersVer, TMV, UnreadAppsVer);
   * checkSyncVersions compares them with the server's versions to decide what to fetch.
   */
  long userMessageVersion;
  long teamMessageVersion;
  long appMessageVersion;

  private MessageManager() {
  }

  public static MessageManager getInstance() {
    return INSTANCE_FIELD;
  }

  private void setContext(Context context) {
    this.context = context;
  }

  private boolean isPaEnabled() {
    return paEnabled;
  }

  private void markPendingReset() {
    pendingReset = true;
  }

  /**
   * Returns Long.MAX_VALUE once after markPendingReset and clears the flag; later calls return the
   * stored userStatusMaxId again.
   */
  private long consumeUserStatusMaxId() {
    long value;
    if (this.pendingReset) {
      this.pendingReset = false;
      value = Long.MAX_VALUE;
    }
    else {
      value = this.userStatusMaxId;
    }
    return value;
  }

  private long getTeamStatusMaxId() {
    return teamStatusMaxId;
  }

  private long getLastSyncId() {
    return this.lastSyncId;
  }

  private void setLastSyncId(long value) {
    this.lastSyncId = value;
  }

  private long getAppStatusMaxId() {
    return appStatusMaxId;
  }

  private MessageListener getListener() {
    return listener;
  }

  private void setListener(MessageListener value) {
    this.listener = value;
  }

  /**
   * Marks the stored messages of one conversation as read up to maxMessageId. The current user's
   * own ID is remapped to MY_DEVICE_USER_ID, the chat ID that parseMessages gives to self-chat.
   * The update runs as a MarkReadTask on the DAO executor, so it completes after this method
   * returns. Callers pass Long.MAX_VALUE to cover the whole conversation, or "first unread ID
   * minus 1" to leave the unread tail untouched; for example, a first unread ID of 100 gives 99.
   */
  public static void markRead(Message2.SessionType type, long categoryId, long maxMessageId) {
    MessageDao messageDao = MessageDao.getInstance();
    if (type == Message2.SessionType.USER_MESSAGE && categoryId == LoginSession.getInstance().userId) {
      categoryId = ContactManager.MY_DEVICE_USER_ID;
    }
    // isRead is the only column written; the three strings go to the task in type, category and
    // max-ID order.
    ContentValues values = new ContentValues();
    values.put("isRead", true);
    String[] parameters = new String[3];
    parameters[0] = String.valueOf(type.value());
    parameters[1] = String.valueOf(categoryId);
    parameters[2] = String.valueOf(maxMessageId);
    MessageDatabase session = messageDao.getSession();
    MarkReadTask task = messageDao.new MarkReadTask(session, values, parameters, type, categoryId);
    messageDao.executor.execute(task);
  }

  /**
   * Builds an outgoing message for a chat and, through initMessage, records it in pendingMessages
   * before any content is set; callers then set the content, save the message and send it.
   */
  public final Message2 createMessage(Message2.SessionType sessionType, long targetId, Message2.MessageType messageType) {
    Message2 message = new Message2();
    message.sessionType = sessionType;
    message.chatId = targetId;
    message.contentType = messageType;
    initMessage(message);
    return message;
  }

  /**
   * Resets the outgoing flags. senderId is 0 until the server reply assigns an ID, and sent and
   * sendFailed are false so that sendToServer will post the message. sendDate is set to now and
   * the sender to the logged-in user. dispatchMessage also calls this on an existing clone, so
   * that clone is tracked in pendingMessages too.
   */
  private void initMessage(final Message2 message) {
    message.senderId = 0;
    message.hidden = true;
    message.canceled = true;
    message.outgoing = true;
    message.sendFailed = false;
    message.sent = false;
    message.sendDate = Calendar.getInstance().getTime();
    message.fromUserId = LoginSession.getInstance().userId;
    this.pendingMessages.add(message);
  }

  /**
   * Linear search of pendingMessages comparing uuid strings, so a copy of a pending message
   * matches as well as the same object.
   */
  public final boolean containsMessage(final Message2 message) {
    boolean result = false;
    for (Message2 item : this.pendingMessages) {
      if (item.uuid.equals(message.uuid)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Map lookup by uuid; true from sendAppEvent until 8 seconds after its reply.
   */
  public final boolean isInFlight(final Message2 message) {
    return this.inFlightMessages.containsKey(message.uuid);
  }

  /**
   * Posts a button, menu or open-app event. With a message, its session type picks the endpoint
   * and target field, and its senderId is sent as MsgID; with a null message, the event goes to
   * the app given by appId with MsgID -1. The caller's callback gets true only when the request
   * succeeded and returned a body. For a message, the in-flight entry is removed 8 seconds after
   * any reply, success or not, and the listener is told through onMessageRemoved.
   */
  public final void sendAppEvent(final Message2 message, long appId, String key, AppEventType eventType, final ApiHelper.ResultCallback callback) {
    if (message != null && !this.inFlightMessages.containsKey(message.uuid)) {
      this.inFlightMessages.put(message.uuid, message);
    }
    HashMap<String, Object> data = new HashMap<String, Object>(4);
    data.put("MsgID", message != null ? message.senderId : -1L);
    data.put("Key", key);
    switch (eventType) {
      case BUTTON_CLICK:
        data.put("Event", MESSAGE_EVENT_BUTTON_CLICK);
        break;
      case MENU_CLICK:
        data.put("Event", MESSAGE_EVENT_MENU_CLICK);
        break;
      case OPEN_APP:
        data.put("Event", MESSAGE_EVENT_OPEN_APP);
        break;
        default:
          break;
    }
    // Stays empty if the session type matches none of the cases.
    String sendUrl = "";
    if (message == null) {
      data.put("AppID", appId);
      sendUrl = "/api/Message/SendAppEvent";
    } else {
      switch (message.sessionType) {
        case USER_MESSAGE:
          data.put("UserID", message.chatId);
          sendUrl = "/api/Message/SendUserEvent";
          break;
        case TEAM_MESSAGE:
          data.put("TeamID", message.chatId);
          sendUrl = "/api/Message/SendTeamEvent";
          break;
        case APP_MESSAGE:
          data.put("AppID", message.chatId);
          sendUrl = "/api/Message/SendAppEvent";
          break;
      }
    }
    ApiHelper.getInstance().sendRequest(sendUrl, data, true, false, new ApiHelper.ResultCallback() {
      @Override
      public final boolean onResult(boolean success, int code, JSONObject result) {
        if (success && result != null) {
          result.toString();
          Logger2.trace();
          if (callback != null) {
            callback.onResult(true, code, result);
          }
        } else {
          if (callback != null) {
            callback.onResult(false, code, result);
          }
        }
        if (message != null) {
          // The Handler attaches to the looper of the thread that runs this callback, so that
          // thread needs a looper.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
              MessageManager.this.inFlightMessages.remove(message.uuid);
              if (MessageManager.this.listener != null) {
                MessageManager.this.listener.onMessageRemoved(message);
              }
            }
          }, 8000L);
        }
        return true;
      }
    });
  }

  /**
   * Parses the message's extra JSON, starting from an empty object when the value is empty,
   * missing or unparsable. It then sets S and C to 1 and stores the result through updateStatus.
   * For example, extra {"X":2} becomes an object with X 2, S 1 and C 1.
   */
  public final void setStatusRead(Message2 message) {
    JSONObject status = null;
    try {
      if (message.extra != null && message.extra.length() > 0) {
        status = JSON.parseObject(message.extra);
      }
    } catch (JSONException ex) {
    }
    if (status == null) {
      status = new JSONObject();
    }
    try {
      status.put("S", 1);
      status.put("C", 1);
      this.updateStatus(message, status.toString());
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Re-posts each message still waiting in persistedMessages; since every one is already in the
   * map, updateStatus skips the local write and only sends the request.
   */
  public final void flushStatuses() {
    for (final Message2 message : this.persistedMessages.values()) {
      this.updateStatus(message, message.extra);
    }
  }

  /**
   * Writes a new status locally and reports it to the server. Only a message not already waiting
   * in persistedMessages gets its extra replaced and saved, and the DAO callback then adds it to
   * the map whether or not the write succeeded. For a message already waiting, the status argument
   * is ignored and the current extra is sent. The entry leaves the map only when the server
   * replies with success and a body, so failed requests are retried by flushStatuses.
   */
  public final void updateStatus(final Message2 message, String status) {
    if (!this.persistedMessages.containsKey(message.uuid)) {
      message.setExtra(status);
      MessageDao.getInstance().updateStatus(message.senderId, status, new MessageDao.ResultCallback() {
        @Override
        public final void onResult(boolean success) {
          MessageManager.this.persistedMessages.put(message.uuid, message);
        }
      });
    }
    HashMap<String, Object> data = new HashMap<String, Object>(5);
    data.put("ID", message.senderId);
    data.put("Status", message.extra);
    if (message.sessionType == Message2.SessionType.TEAM_MESSAGE) {
      data.put("TeamID", message.chatId);
    } else if (message.sessionType == Message2.SessionType.APP_MESSAGE) {
      data.put("AppID", message.chatId);
    } else {
      // User messages also carry SID and send the status twice, as Status and SourceStatus; the
      // self-chat ID MY_DEVICE_USER_ID is translated back to the real user ID for the server.
      data.put("SID", message.sid);
      data.put("SourceStatus", message.extra);
      if (message.chatId == ContactManager.MY_DEVICE_USER_ID) {
        data.put("Target", LoginSession.getInstance().getCurrentUser().userId);
      } else {
        data.put("Target", message.chatId);
      }
    }
    // Stays empty when the session type matches none of the cases.
    String requestUrl = "";
    switch (message.sessionType) {
      case USER_MESSAGE:
        requestUrl = "/api/Message/SetMessageStatus";
        break;
      case TEAM_MESSAGE:
        requestUrl = "/api/Message/SetTeamMessageStatus";
        break;
      case APP_MESSAGE:
        requestUrl = "/api/Message/SetAppMessageStatus";
        break;
    }
    ApiHelper.getInstance().sendRequest(requestUrl, data, true, false,new ApiHelper.ResultCallback() {
      @Override
      public final boolean onResult(boolean success, int code, JSONObject result) {
        if (success && result != null) {
          result.toString();
          Logger2.trace();
          MessageManager.this.persistedMessages.remove(message.uuid);
        }
        return true;
      }
    });
  }

  /**
   * Wraps a collection of messages into one HISTORY message whose content is the MessageHistory
   * JSON, then saves it and posts it to the team.
   */
  private void sendTeamHistory(Collection<Message2> sendMessages, Team team) {
    final Message2 newMessage = this.createMessage(Message2.SessionType.TEAM_MESSAGE, team.getId(), Message2.MessageType.HISTORY);
    final MessageHistory historyObj = new MessageHistory(this.context, sendMessages);
    newMessage.textBody = historyObj;
    newMessage.setContent(newMessage.getTextBody().toJson());
    this.saveMessage(newMessage);
    this.sendToServer(newMessage);
  }

  /**
   * Same as sendTeamHistory, addressed to one contact.
   */
  private void sendUserHistory(Collection<Message2> sendMessages, Contact contact) {
    final Message2 newMessage = this.createMessage(Message2.SessionType.USER_MESSAGE, contact.userId, Message2.MessageType.HISTORY);
    final MessageHistory historyObj = new MessageHistory(this.context, sendMessages);
    newMessage.textBody = historyObj;
    newMessage.setContent(newMessage.getTextBody().toJson());
    this.saveMessage(newMessage);
    this.sendToServer(newMessage);
  }

  /**
   * Posts a CANCELING message whose content holds the target's server ID and SID. When
   * sendToServer gets a successful reply, it calls cancelMessage, which marks the stored target as
   * canceled.
   */
  public final void sendCancel(Message2 message) {
    final Message2 newMessage = this.createMessage(message.sessionType, message.chatId, Message2.MessageType.CANCELING);
    JSONObject cancelInfo = new JSONObject();
    cancelInfo.put("ID", message.senderId);
    cancelInfo.put("SID", message.sid);
    newMessage.setContent(cancelInfo.toJSONString());
    this.saveMessage(newMessage);
    this.sendToServer(newMessage);
  }

  /**
   * Clones the message, points the copy at the contact and resends it with forward set, so voice,
   * video and file content is reused without a new upload.
   */
  public final void forwardToUser(Message2 message, Contact target) {
    final Message2 newMessage;
    try {
      newMessage = (Message2) message.clone();
      newMessage.sessionType = Message2.SessionType.USER_MESSAGE;
      newMessage.chatId = target.userId;
      this.dispatchMessage(newMessage, true);
    } catch (final CloneNotSupportedException e) {
      e.printStackTrace();
    }
  }

  /**
   * The source's @-records are kept only when forwarding into the same team; any other source
   * starts with empty records.
   */
  public final void forwardToTeam(Message2 message, Team target) {
    final Message2 newMessage;
    try {
      newMessage = (Message2)message.clone();
      if (message.sessionType != Message2.SessionType.TEAM_MESSAGE || message.chatId != target.getId()) {
        newMessage.readState = new UnreadRecords();
      }
      newMessage.sessionType = Message2.SessionType.TEAM_MESSAGE;
      newMessage.chatId = target.getId();
      this.dispatchMessage(newMessage, true);
    } catch (final CloneNotSupportedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Resends the content of an existing message by building a fresh message of the same type
   * through the matching send method. initMessage first resets the given message and adds it to
   * pendingMessages. With forward set, VOICE, VIDEO and FILE copy the content string as it is;
   * without it, they re-upload from local files. IMAGE works from the local file in both cases and
   * downloads it first if it is missing, and HISTORY copies the content.
   */
  public final void dispatchMessage(Message2 message, boolean forward) {

    initMessage(message);

    switch (message.contentType) {
      case TEXT:
        // The source's @-records are passed on, so a forwarded team text keeps its mentions.
        this.sendTextMessage(message.sessionType, message.chatId, message.content, message.getReadState());
        break;
      case CARD:
        sendCard(message.sessionType, message.chatId, message.getCardInfo().getContact());
        break;
      case SUBSCRIPTION:
        sendSubscription(message.sessionType, message.chatId, message.getAppInfo());
        break;
      case LINK:
        sendLink(message.sessionType, message.chatId, message.getLinkInfo().title, message.getLinkInfo().summary, message.getLinkInfo().imageUrl, message.getLinkInfo().url);
        break;
      case HISTORY: {
        final Message2 newMessage = createMessage(message.sessionType, message.chatId, Message2.MessageType.HISTORY);
        newMessage.setContent(message.content);
        saveMessage(newMessage);
        this.sendToServer(newMessage);
        break;
      }
      case VOICE:
        if (forward) {
          final Message2 newMessage2 = createMessage(message.sessionType, message.chatId, Message2.MessageType.VOICE);
          newMessage2.setContent(message.content);
          saveMessage(newMessage2);
          sendToServer(newMessage2);
        } else {
          sendVoiceMessage(message.sessionType, message.chatId, message.getVoiceInfo().md5, message.getVoiceInfo().length, AppStorage.getInstance().getVoiceFile(message.getVoiceInfo().md5));
        }
        break;
      case VIDEO:
        if (forward) {
          final Message2 newMessage2 = createMessage(message.sessionType, message.chatId, Message2.MessageType.VIDEO);
          newMessage2.setContent(message.content);
          saveMessage(newMessage2);
          sendToServer(newMessage2);
        } else {
          sendVideoMessage(message.sessionType, message.chatId, message.getVideoInfo().md5, message.getVideoInfo().getThumbName(), message.getVideoInfo().getFile(), message.getVideoInfo().getThumbFile());
        }
        break;
      case IMAGE: {
        // A missing local image is downloaded from the thumbnail URL into the image path before
        // sending; if that fails, a toast shows and the clone is marked failed.
        final File imageFile = AppStorage.getInstance().getImageFile(message.getImageInfo().path);
        if (!imageFile.exists()) {
          ImageDownloader.getInstance().display(message.getImageThumbUrl(), message.getImageInfo().path, null, true, new ImageDownloader.BitmapLoadListener() {
            @Override
            public final Bitmap provideBitmap(String uri) {
              return null;
            }

            @Override
            public final void onLoaded(boolean success, Bitmap bitmap) {
              if (success) {
                MessageManager.this.generateThumbnail(message, imageFile);
              } else {
                Toast.makeText(MessageManager.this.context, MessageManager.this.context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
                MessageManager.this.markFailed(message);
                MessageManager.this.notifyMessageChanged(message);
              }
            }
          });
        } else {
          generateThumbnail(message, imageFile);
        }
        break;
      }
      case FILE:
        if (forward) {
          final Message2 newMessage3 = createMessage(message.sessionType, message.chatId, Message2.MessageType.FILE);
          newMessage3.setContent(message.content);
          saveMessage(newMessage3);
          sendToServer(newMessage3);
        } else {
          // Sends only when a local path is known; the MD5 from the file info becomes the upload
          // key.
          if (message.getLocalPathOrEmpty() != null) {
            final File fileInfo = new File(message.getLocalPathOrEmpty());
            sendFileMessage(message.sessionType, message.chatId, message.getFileInfo().md5, fileInfo);
          }
        }
        break;
      case MAP:
        this.sendMap(message.sessionType, message.chatId, message.content);
        break;
    }
  }

  /**
   * Builds a thumbnail for an image being sent, then passes both files to sendImageMessage. A
   * thumbnail is made only when the image info has hasLength set. An existing thumbnail file is
   * reused; otherwise the image is loaded, scaled to 300 by 300 and written as JPEG at quality 50.
   * If the thumbnail file cannot be opened, the message goes out without one and with a null
   * thumbnail name.
   */
  private void generateThumbnail(final Message2 message, final File fileInfo) {
    File thumbnail = null;
    if (message.getImageInfo().hasLength) {
      thumbnail = AppStorage.getInstance().getImageFile(message.getImageInfo().getSmallPath());
    }
    if (thumbnail != null && !thumbnail.exists()) {
      try {
        final FileOutputStream fos = new FileOutputStream(thumbnail);
        try {
          Bitmap bitmap = BitmapUtils.loadBitmapSafely(fileInfo.getAbsolutePath(), this.context);
          Bitmap thumbnailBitmap = BitmapUtils.scaleBitmap(bitmap, 300, 300);
          thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
        } finally {
          try {
            fos.flush();
            fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        thumbnail = null;
      }
    }
    sendImageMessage(message.sessionType, message.chatId, message.getImageInfo().path,
            thumbnail != null ? message.getImageInfo().getSmallPath() : null, message.getImageInfo().width,
            message.getImageInfo().height, message.getImageInfo().len, fileInfo, thumbnail);
  }

  /**
   * Records an outgoing CALL message locally and asks the server to start the call; this message
   * is not posted through sendToServer. The content is a small JSON holding the lower-cased media
   * type; for example, a value() of "Audio" gives {"type":"audio"}. The same type, the receiver
   * and the room info form the request body, and CallRequestCallback receives the reply together
   * with the saved message.
   */
  public final void sendCall(Message2.SessionType sessionType, long receiverId, final CallManager.MediaType mediaType, final String roomInfo, final CallManager.CallStartListener callback) {
    final Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.CALL);
    final String type = mediaType.value().toLowerCase();
    message.setContent("{\"type\":\"" + type + "\"}");
    saveMessage(message);
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("receiver", receiverId);
    data.put("type", type);
    data.put("roomInfo", roomInfo);
    new JSONObject(data).toString();
    Logger2.trace();
    ApiHelper.getInstance().sendRequest("/api/webrtc/call", data, true, false, new CallRequestCallback(this, message, callback, roomInfo, mediaType));
  }

  /**
   * Same payload as sendCancel, but addressed by an explicit session type and receiver instead of
   * the source message's own chat.
   */
  private void sendCancelMessage(Message2.SessionType sessionType, long receiverId, Message2 sourceMessage) {
    final Message2 newMessage = this.createMessage(sessionType, receiverId, Message2.MessageType.CANCELING);
    JSONObject cancelInfo = new JSONObject();
    cancelInfo.put("ID", sourceMessage.senderId);
    cancelInfo.put("SID", sourceMessage.sid);
    newMessage.setContent(cancelInfo.toJSONString());
    this.saveMessage(newMessage);
    this.sendToServer(newMessage);
  }

  /**
   * at carries the @-records; sendToServer sends them as the At field for team messages.
   */
  public final void sendTextMessage(Message2.SessionType sessionType, long receiverId, final String text, final UnreadRecords at) {
    final Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.TEXT);
    message.setContent(text);
    message.readState = at;
    saveMessage(message);
    sendToServer(message);
  }

  /**
   * Like the other plain senders, it creates, stores locally and then posts; saveMessage is
   * asynchronous, so the local write and the request run side by side.
   */
  public final void sendSubscription(Message2.SessionType sessionType, long receiverId, AppInfo subscription) {
    Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.SUBSCRIPTION);
    message.setContent(AppManager.getInstance().toJsonString(subscription));
    saveMessage(message);
    sendToServer(message);
  }

  /**
   * CardBuilder serialises the contact into the card content.
   */
  public final void sendCard(Message2.SessionType sessionType, long receiverId, Contact userInfo) {
    Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.CARD);
    message.setContent(message.new CardBuilder(userInfo).build());
    saveMessage(message);
    sendToServer(message);
  }

  /**
   * LinkBuilder combines the title, summary, image URL and target URL into the content.
   */
  public final void sendLink(Message2.SessionType sessionType, long receiverId, String mark, String content, String logoUrl, String extSite) {
    Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.LINK);
    message.setContent(message.new LinkBuilder(mark, content, logoUrl, extSite).build());
    saveMessage(message);
    sendToServer(message);
  }

  /**
   * The coordinate string is sent unchanged as the content.
   */
  public final void sendMap(Message2.SessionType sessionType, long receiverId, String coordination) {
    Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.MAP);
    message.setContent(coordination);
    saveMessage(message);
    sendToServer(message);
  }

  /**
   * The content (voice ID and length) is stored before the upload, so a failed message still shows
   * locally. A missing file ends in markFailed, which also sets sendFailed, so a later
   * sendToServer call returns at once. Otherwise the file is uploaded under the message uuid,
   * named by uid, and only a successful upload triggers sendToServer.
   */
  public final void sendVoiceMessage(Message2.SessionType sessionType, long receiverId, final String uid, final long timeLen, File voiceFile) {
    final Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.VOICE);
    message.setContent(Message2.buildVoiceJson(uid, timeLen));
    saveMessage(message);
    if (!voiceFile.exists()) {
      Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
      markFailed(message);
      notifyMessageChanged(message);
    } else {
      ApiHelper.getInstance().addUpload(message.uuid,
              uid, null, uid, null, voiceFile.getPath(), null, ApiHelper.UploadType.MD5,
              new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int code, JSONObject result) {
                  if (success) {
                    MessageManager.this.sendToServer(message);
                  } else {
                    MessageManager.this.markFailed(message);
                    MessageManager.this.notifyMessageChanged(message);
                  }
                  return true;
                }
              });
    }
  }

  /**
   * When called from dispatchMessage, filePath is the file's MD5; it names the upload and goes
   * into the content. localPath is stored so that a later resend through dispatchMessage can find
   * the file again.
   */
  public final void sendFileMessage(final Message2.SessionType sessionType, final long receiverId, final String filePath, final File bytes) {
    final Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.FILE);
    message.setContent(Message2.buildFileJson(filePath, bytes));
    message.localPath = bytes.getAbsolutePath();
    saveMessage(message);
    if (!bytes.exists()) {
      Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
      markFailed(message);
      notifyMessageChanged(message);
    } else {
      ApiHelper.getInstance().addUpload(message.uuid,
              filePath, null, filePath, null, bytes.getPath(), null, ApiHelper.UploadType.MD5,
              new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int code, JSONObject result) {
                  if (success) {
                    MessageManager.this.sendToServer(message);
                  } else {
                    MessageManager.this.markFailed(message);
                    MessageManager.this.notifyMessageChanged(message);
                  }
                  return true;
                }
              });
    }
  }

  /**
   * Uploads the video and, when possible, its preview image, then posts the message. When
   * previewUrl starts with videoUrl, the preview is uploaded under the MD5 of the thumbnail file
   * instead. The preview's remote name is videoUrl plus ".small", and the thumbnail path is passed
   * only when both the file and its MD5 are present, so the upload can run with the video alone.
   */
  public final void sendVideoMessage(final Message2.SessionType sessionType, final long receiverId, final String videoUrl, String previewUrl, final File videoFile, final File imageFile) {
    final Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.VIDEO);
    message.setContent(Message2.buildFileMd5Json(videoUrl, videoFile));
    saveMessage(message);

    getClass().getName();
    new StringBuilder("sendVideoMessage = ").append(message.content);
    Logger2.debug();
    if (!videoFile.exists()) {
      Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
      markFailed(message);
      notifyMessageChanged(message);
    } else {
      String imageMd5 = previewUrl;
      if (imageMd5 != null && imageMd5.startsWith(videoUrl)) {
        imageMd5 = HashUtils.md5OfFile(imageFile.getPath());
      }
      ApiHelper.getInstance().addUpload(message.uuid,
              videoUrl, imageMd5, videoUrl, videoUrl + ".small", videoFile.getPath(),
              imageFile == null || imageMd5 == null ? null : imageFile.getPath(),
              ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int code, JSONObject result) {
                  if (success) {
                    MessageManager.this.sendToServer(message);
                  } else {
                    MessageManager.this.markFailed(message);
                    MessageManager.this.notifyMessageChanged(message);
                  }
                  return true;
                }
              });
    }
  }

  /**
   * Works like sendVideoMessage for images. The content tag records the width, height, size and
   * whether a thumbnail exists, and the thumbnail is uploaded as imageUrl plus ".small" only when
   * thumbFile is given.
   */
  public final void sendImageMessage(final Message2.SessionType sessionType, final long receiverId, final String imageUrl, String imageThumb, final int width, final int height, final long fileSize, final File imageFile, final File thumbFile) {
    final Message2 message = createMessage(sessionType, receiverId, Message2.MessageType.IMAGE);
    message.setContent(Message2.buildImageTag(imageUrl, width, height, fileSize, thumbFile != null));
    saveMessage(message);
    if (!imageFile.exists()) {
      Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
      markFailed(message);
      notifyMessageChanged(message);
    } else {
      ApiHelper.getInstance().addUpload(message.uuid,
              imageUrl, imageThumb, imageUrl, imageUrl + ".small", imageFile.getPath(),
              thumbFile == null ? null : thumbFile.getPath(),
              ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int code, JSONObject result) {
                  if (success) {
                    MessageManager.this.sendToServer(message);
                  } else {
                    MessageManager.this.markFailed(message);
                    MessageManager.this.notifyMessageChanged(message);
                  }
                  return true;
                }
              });
    }
  }

  /**
   * Records a failed send: senderId becomes -1 and sendFailed true, the message is saved with the
   * DAO's second flag set, and the listener is told once the save completes. A failed cancel
   * request also shows its own toast.
   */
  private void markFailed(final Message2 message) {
    message.senderId = -1;
    message.sendFailed = true;
    MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
      @Override
      public final void onResult(boolean success) {
        MessageManager.this.notifyMessageChanged(message);
      }
    });
    if (message.contentType == Message2.MessageType.CANCELING) {
      Toast.makeText(context, context.getString(R.string.cancel_message_fail), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Posts a saved message and stores the server's answer. A message already sent or already failed
   * is skipped, so a failed message cannot be posted again here while sendFailed stays set. On a
   * successful reply the server ID and optional SID are stored, sent is set and the message is
   * saved; a missing reply, a refuse flag or a JSON error ends in markFailed. A CANCELING message
   * that goes through then cancels its target.
   */
  public final void sendToServer(final Message2 message) {
    if (message.sent || message.sendFailed) {
      return;
    }

    message.clientType = UserPresence.ClientType.MOBILE;

    String methodUrl = "";
    final HashMap<String, Object> params = new HashMap<String, Object>(2);
    params.put("UUID", message.uuid);

    // Images go out with the TEXT type value; on receipt, TEXT content holding "[IMG:" tags is
    // split back into image parts by splitImageMessage.
    params.put("Type", message.contentType == Message2.MessageType.IMAGE ? Message2.MessageType.TEXT.value() : message.contentType.value());
    // Only text content has its emoji marks replaced by wire keys; decodeEmoji reverses this when
    // text arrives.
    params.put("Content", message.contentType == Message2.MessageType.TEXT ? encodeEmoji(message.content) : message.content);
    switch (message.sessionType) {
      case USER_MESSAGE:
        // Self-chat is stored under MY_DEVICE_USER_ID, but the server is given the real user ID as
        // the receiver.
        if (message.chatId == ContactManager.MY_DEVICE_USER_ID) {
          params.put("Receiver", LoginSession.getInstance().getCurrentUser().userId);
        } else {
          params.put("Receiver", message.chatId);
        }
        methodUrl = "/api/Message/SendMessage";
        break;
      case TEAM_MESSAGE:
        params.put("TeamID", message.chatId);
        // Team messages need readState, whose records are sent as the At JSON.
        params.put("At", message.getReadState().records.toJSONString());
        methodUrl = "/api/Message/SendTeamMessage";
        break;
      case APP_MESSAGE:
        params.put("AppID", message.chatId);
        methodUrl = "/api/Message/SendAppMessage";
        break;
    }

    // The recent list shows the message as pending before the request returns.
    RecentMessageManager.getInstance().updateMessage(message);

    ApiHelper.getInstance().sendRequest(methodUrl, params, true, false, new ApiHelper.ResultCallback() {
      @Override
      public final boolean onResult(boolean success, int code, JSONObject result) {
        if (!success || result == null) {
          MessageManager.this.markFailed(message);
          return true;
        }
        try {
          if (result.containsKey("refuse") && result.getBoolean("refuse")) {
            MessageManager.this.markFailed(message);
            return true;
          }
          message.senderId = result.getLong("ID");
          if (result.containsKey("SID")) {
            message.sid = result.getLong("SID");
          }
          message.sent = true;
          MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
            @Override
            public final void onResult(boolean success) {
              MessageManager.this.notifyMessageChanged(message);
            }
          });
          // Non-text messages play the sent sound in every case; text plays it only when the
          // setting is on.
          if (message.contentType != Message2.MessageType.TEXT || AppSettings.getInstance().playSoundOnSend) {
            MessageSoundPlayer.getInstance().play(MessageManager.this.context, MessageSoundPlayer.SoundType.MESSAGE_SENT);
          }
          if (message.contentType == Message2.MessageType.CANCELING) {
            MessageManager.this.cancelMessage(message, null);
          }
          return true;
        } catch (final JSONException e) {
          e.printStackTrace();
        }
        MessageManager.this.markFailed(message);
        return true;
      }
    });

  }

  /**
   * Marks the target of a CANCELING message as canceled. In the given list (the batch being
   * received), the first message of the same session type whose senderId equals
   * message.getSessionKey() changes type, so the batch saves it canceled. The stored copy is then
   * looked up synchronously by session type and that key, changed and saved, and the listener gets
   * onMessageUpdated after the write.
   */
  public final void cancelMessage(final Message2 message, List<Message2> list) {
    if (list != null) {
      for (Message2 m : list) {
        if (m.sessionType == message.sessionType && m.senderId == message.getSessionKey()) {
          m.contentType = Message2.MessageType.CANCELED;
          break;
        }
      }
    }

    final Message2 existMessage = MessageDao.getInstance().getMessageByIds(message.sessionType, message.getSessionKey());
    if (existMessage != null) {
      existMessage.contentType = Message2.MessageType.CANCELED;
      MessageDao.getInstance().saveMessage(existMessage, true, new MessageDao.ResultCallback() {
        @Override
        public final void onResult(boolean success) {
          if (MessageManager.this.listener != null) {
            MessageManager.this.listener.onMessageUpdated(existMessage);
          }
        }
      });
    }
  }

  /**
   * Stores the message without the DAO's second flag; after a successful write, the recent list is
   * flagged dirty inside a begin/end batch pair.
   */
  public final void saveMessage(final Message2 message) {
    MessageDao.getInstance().saveMessage(message, false, new MessageDao.ResultCallback() {
      @Override
      public final void onResult(boolean saved) {
        if (saved) {
          RecentMessageManager.getInstance().beginBatch();
          try {
            RecentMessageManager.getInstance().dirty = true;
          } finally {
            RecentMessageManager.getInstance().endBatch();
          }
        }
      }
    });
  }

  /**
   * Removes the notification posted for an app or system message; its id is the sender id modulo
   * 2147483647, as CoreService posts it.
   */
  public final void cancelNotification(final Message2 message) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel((int) (message.senderId % Integer.MAX_VALUE));
  }

  /**
   * Called after a send completes or fails. The listener gets onMessageRemoved, the recent list is
   * updated inside a batch, and 3 seconds later the message leaves pendingMessages. The Handler
   * needs a looper on the calling thread.
   */
  final void notifyMessageChanged(final Message2 message) {
    if (this.listener != null) {
      this.listener.onMessageRemoved(message);
    }
    RecentMessageManager.getInstance().beginBatch();
    try {
      RecentMessageManager.getInstance().updateMessage(message);
    } finally {
      RecentMessageManager.getInstance().endBatch();
    }
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public final void run() {
        MessageManager.this.pendingMessages.remove(message);
      }
    }, 3000L);
  }

  /**
   * Marks the whole conversation read locally first, then tells the server. Self-chat is
   * translated back to the real user ID, and for teams the highest locally stored message ID is
   * sent as MaxID. The reply is only logged, so a failed request leaves the server's unread state
   * unchanged while the local messages stay read.
   */
  public final void clearUnread(Message2.SessionType sessionType, long categoryId) {
    HashMap<String, Object> data = new HashMap<String, Object>(1);
    String url = "";
    markRead(sessionType, categoryId, Long.MAX_VALUE);
    switch (sessionType) {
      case USER_MESSAGE:
        if (categoryId == ContactManager.MY_DEVICE_USER_ID) {
          data.put("Sender", LoginSession.getInstance().getCurrentUser().userId);
        } else {
          data.put("Sender", categoryId);
        }
        url = "/api/Message/ClearUnreadMessages";
        break;
      case TEAM_MESSAGE:
        data.put("TeamID", categoryId);
        data.put("MaxID", MessageDao.getInstance().getMaxMessageIdInCategory(sessionType, categoryId));
        url = "/api/Message/ClearTeamMessages";
        break;
      case APP_MESSAGE:
        data.put("AppID", categoryId);
        url = "/api/Message/ClearUnreadAppMessages";
        break;
    }
    ApiHelper.getInstance().sendRequest(url, data, true, false, new ApiHelper.ResultCallback() {
              @Override
              public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success && result != null) {
                  result.toString();
                  Logger2.trace();
                }
                return true;
              }
            }
    );
  }

  /**
   * Asks the server for each team's highest and highest-read message IDs. A team with messages
   * newer than the local maximum is fetched with fetchTeamMessages; otherwise its local messages
   * are marked read up to ReadMaxID. Teams unknown to TeamManager are skipped, and TMV becomes
   * teamMessageVersion. Unless checkTeamOnly is set, the finally block starts fetchUnreadMessages
   * whether or not this request succeeded; a JSON error makes the callback return false.
   */
  private void fetchCompareMessages(final boolean checkTeamOnly, final long userStatusMaxId, final long teamStatusMaxId) {
    ApiHelper.getInstance().sendRequest("/api/Team/GetCompareMessages", null, true, false, new ApiHelper.ResultCallback() {
      @Override
      public final boolean onResult(boolean success, int code, JSONObject result) {
        boolean handled = true;
        try {
          if (success && result != null) {
            result.toString();
            Logger2.trace();
            try {
              if (result.containsKey("Teams")) {
                JSONArray teamList = result.getJSONArray("Teams");
                for (int i = 0; i < teamList.size(); i++) {
                  JSONObject team = teamList.getJSONObject(i);
                  long teamId = team.getLong("TeamID");
                  long teamMaxReadId = team.getLong("ReadMaxID");
                  long teamMaxId = team.getLong("MaxID");
                  Team knownTeam = TeamManager.getInstance().getTeam(teamId, false);
                  if (knownTeam == null) {
                    continue;
                  }

                  if(teamMaxId > MessageDao.getInstance().getMaxMessageIdInCategory(Message2.SessionType.TEAM_MESSAGE, teamId)) {
                    fetchTeamMessages(teamId);
                  } else {
                    markRead(Message2.SessionType.TEAM_MESSAGE, teamId, teamMaxReadId);
                  }
                }
              }
              teamMessageVersion = result.getLong("TMV");
            } catch (final JSONException e) {
              e.printStackTrace();
              handled = false;
            }
          }
        } finally {
          if (!checkTeamOnly) {
            fetchUnreadMessages(userStatusMaxId, teamStatusMaxId);
          }
        }
        return handled;
      }
    });
  }

  /**
   * Decides which fetches to run from the counters the server reports. A team version change leads
   * to fetchCompareMessages, which also runs the user fetch when user data changed. Otherwise a
   * newer user message, a newer user or team status, or a changed user version leads straight to
   * fetchUnreadMessages. For example, with a stored team version of 5, a server version of 6 and
   * equal user counters, only the team comparison runs, with checkTeamOnly true; app data is
   * checked separately.
   */
  void checkSyncVersions(long userMaxId, long userStatusMaxId, long userVersion, long teamVersion, long teamStatusMaxId, long appMaxId, long appStatusMaxId, long appVersion) {
    boolean updateUser = false;
    boolean updateTeam = false;
    boolean updateApp = false;

    if (teamMessageVersion != teamVersion) {
      updateTeam = true;
    }

    // Team status is tested here, so a newer team status alone triggers the user fetch, which also
    // carries TeamStatusMaxID.
    if (MessageDao.getInstance().getMaxMessageId(Message2.SessionType.USER_MESSAGE) < userMaxId
            || this.userStatusMaxId < userStatusMaxId
            || this.teamStatusMaxId < teamStatusMaxId
            || this.userMessageVersion != userVersion) {
      updateUser = true;
    }

    // Unlike the user version, the app version triggers a fetch only when the server's value is
    // larger.
    if (MessageDao.getInstance().getMaxMessageId(Message2.SessionType.APP_MESSAGE) < appMaxId
            || this.appStatusMaxId < appStatusMaxId
            || this.appMessageVersion < appVersion) {
      updateApp = true;
    }

    if (updateTeam) {
      fetchCompareMessages(!updateUser, userStatusMaxId, teamStatusMaxId);
    } else if (updateUser) {
      fetchUnreadMessages(userStatusMaxId, teamStatusMaxId);
    }
    if (updateApp) {
      fetchAppMessages(appStatusMaxId);
    }
  }

  /**
   * Fetches unread user messages and status changes newer than the stored counters. The request
   * uses the stored userStatusMaxId and teamStatusMaxId, and the parameters are adopted only when
   * the reply has no status records of that kind. When a listener is set, its onUserLoaded fires
   * on each reply, before any parsing.
   */
  public final void fetchUnreadMessages(final long userStatusMaxId, final long teamStatusMaxId) {
    HashMap<String, Object> data = new HashMap<String, Object>(3);
    data.put("MaxID", MessageDao.getInstance().getMaxMessageId(Message2.SessionType.USER_MESSAGE));
    data.put("StatusMaxID", this.userStatusMaxId);
    data.put("TeamStatusMaxID", this.teamStatusMaxId);
    Logger2.writeLog(context, "try GetUnreadMessages", data.toString());
    ApiHelper.getInstance().sendRequest("/api/Message/GetUnreadMessages", data, true, false, new ApiHelper.ResultCallback() {
      @Override
      public final boolean onResult(boolean success, int code, JSONObject result) {
        Logger2.writeLog(MessageManager.this.context, "GetUnreadMessages", "statusCode:" + String.valueOf(code));

        if (MessageManager.this.listener != null) {
          MessageManager.this.listener.onUserLoaded(success);
        }
        if (success && result != null) {
          result.toString();
          Logger2.trace();
          List<Message2> messages = null;
          RecentMessageManager.getInstance().beginBatch();
          try {
            MessageManager.this.paEnabled = result.containsKey("PA") && result.getIntValue("PA") == 1;
            LongSparseArray<Long> minIds = null;
            // UnReadMinIDs maps a sender ID to that sender's first unread message ID. An absent
            // key changes nothing, and a null value or empty object calls markRead with category
            // -1 and Long.MAX_VALUE. Otherwise each sender gets everything below its first unread
            // message marked read; for example, first unread 100 marks up to 99.
            if (result.containsKey("UnReadMinIDs")) {
              JSONObject unreadMinIds = result.getJSONObject("UnReadMinIDs");
              if (unreadMinIds == null) {
                markRead(Message2.SessionType.USER_MESSAGE, -1, Long.MAX_VALUE);
              } else {
                Set<String> keys = unreadMinIds.keySet();
                if (keys.iterator().hasNext()) {
                  minIds = new LongSparseArray<Long>();
                  for (String key : keys) {
                    long senderId = new Long(key);
                    long minId = unreadMinIds.getLong(key);
                    minIds.put(senderId, minId);
                    markRead(Message2.SessionType.USER_MESSAGE, senderId, minId - 1);
                  }
                } else {
                  markRead(Message2.SessionType.USER_MESSAGE, -1, Long.MAX_VALUE);
                }
              }
            }
            LongSparseArray<Message2> messageMap = null;
            if (result.containsKey("Messages")) {
              JSONArray messageList = result.getJSONArray("Messages");
              messageMap = new LongSparseArray<Message2>(messageList.size());
              messages = new ArrayList<Message2>(messageList.size());

              ArrayList<JSONObject> sortedMessages = new ArrayList<JSONObject>();
              for (int i = 0; i < messageList.size(); i++) {
                JSONObject messageItem = messageList.getJSONObject(i);
                sortedMessages.add(messageItem);
              }
              // Sorting by ascending ID places each cancel after a target with a lower ID and
              // leaves the newest message last, which is the one passed to saveAndNotify.
              Collections.sort(sortedMessages, new MessageIdComparator());

              //加载用户
              for (JSONObject messageItem : sortedMessages) {
                long senderId = messageItem.getLong("Sender");
                // Without a first-unread ID the threshold becomes Long.MAX_VALUE - 1, so every
                // message from that sender is parsed as hidden.
                long minId = Long.MAX_VALUE;
                if (minIds != null && minIds.indexOfKey(senderId) >= 0) {
                  minId = minIds.get(senderId);
                }
                // An unknown sender is looked up in the background, and the message is parsed
                // either way.
                Contact user = OnlineUserCache.loadUser(Long.valueOf(senderId), false, true);
                if (user == null) {
                  ContactManager.getInstance().fetchUserInfo(senderId, new ContactManager.UserInfoCallback() {
                    @Override
                    public final void onUserInfo(boolean success, Contact contact) {
                    }
                  });
                }
                List<Message2> aMessages = MessageManager.this.parseMessages(messageItem, Message2.SessionType.USER_MESSAGE, senderId, minId - 1);
                if (aMessages == null) {
                  continue;
                }
                for (Message2 msg : aMessages) {
                  // Keyed by server ID so that status records in the same reply can be merged
                  // before the batch is saved.
                  messageMap.put(msg.senderId, msg);
                  messages.add(msg);
                }
                for (Message2 msg : aMessages) {
                  if (msg.contentType == Message2.MessageType.CANCELING) {
                    cancelMessage(msg, messages);
                  }
                }
              }


            }
            if (result.containsKey("Status")) {
              JSONArray statuses = result.getJSONArray("Status");
              // An empty status array with a positive parameter adopts the parameter as the new
              // maximum; otherwise each record is applied and the maximum only moves up. For
              // example, with 10 stored, a parameter of 15 and no records, the stored value
              // becomes 15.
              if (statuses.size() == 0 && userStatusMaxId > 0) {
                MessageManager.this.userStatusMaxId = userStatusMaxId;
              } else {
                for (int i = 0; i < statuses.size(); i++) {
                  JSONObject item = statuses.getJSONObject(i);
                  long statusId = item.getLong("ID");
                  long messageId = item.getLong("MID");
                  String status = item.getString("Status");
                  // A status for a message in this batch is merged into the unsaved object;
                  // otherwise the stored row is updated directly.
                  if (messageMap != null && messageMap.indexOfKey(messageId) >= 0) {
                    messageMap.get(messageId).mergeExtra(status);
                  } else {
                    MessageDao.getInstance().updateStatus(messageId, status, null);
                  }
                  if (statusId > MessageManager.this.userStatusMaxId) {
                    MessageManager.this.userStatusMaxId = statusId;
                  }
                  RecentMessageManager.getInstance().dirty = true;
                }
              }
            } else if (userStatusMaxId > 0) {
              MessageManager.this.userStatusMaxId = userStatusMaxId;
            }
            // UnreadUsersVer becomes userMessageVersion, which checkSyncVersions tests for
            // inequality.
            MessageManager.this.userMessageVersion = result.getLong("UnreadUsersVer");

            // Team status records arrive with this user fetch and follow the same merge and
            // maximum rules, tracked in teamStatusMaxId.
            if (result.containsKey("TeamStatus")) {
              JSONArray statuses = result.getJSONArray("TeamStatus");
              if (statuses.size() == 0 && teamStatusMaxId > 0) {
                MessageManager.this.teamStatusMaxId = teamStatusMaxId;
              } else {
                for (int i = 0; i < statuses.size(); i++) {
                  JSONObject item = statuses.getJSONObject(i);
                  long statusId = item.getLong("ID");
                  long messageId = item.getLong("MID");
                  long teamId = item.getLong("TeamID");
                  String status = item.getString("Status");
                  if (messageMap != null && messageMap.indexOfKey(messageId) >= 0) {
                    messageMap.get(messageId).mergeExtra(status);
                  } else {
                    MessageDao.getInstance().updateStatus(messageId, status, null);
                  }
                  if (statusId > MessageManager.this.teamStatusMaxId) {
                    MessageManager.this.teamStatusMaxId = statusId;
                  }
                  RecentMessageManager.getInstance().dirty = true;
                }
              }
            } else if (teamStatusMaxId > 0) {
              MessageManager.this.teamStatusMaxId = teamStatusMaxId;
            }
          } finally {
            RecentMessageManager.getInstance().endBatch();
            // Because this runs in finally, messages parsed before an exception are still saved;
            // the save callback then handles call statuses and notifies with the newest message.
            if (messages != null) {
              final List<Message2> list = messages;
              MessageDao.getInstance().saveMessages(messages, new MessageDao.ResultCallback() {
                @Override
                public final void onResult(boolean success) {
                  // Apply received call statuses to the call in progress
                  for (Message2 msg : list) {
                    if(msg.contentType == Message2.MessageType.CALL)
                    {
                      CallManager.getInstance().processStatus(msg.senderId, msg.extra);
                    }
                  }
                  // After every save, calls newer than the last handled one are reloaded on the
                  // DAO executor.
                  CallManager.getInstance().loadPendingCalls();
                  if (list.size() > 0) {
                    MessageManager.this.saveAndNotify(list.get(list.size() - 1));
                  }
                }
              });
            }
          }
        }
        return true;
      }
    }
    );
  }

  /**
   * Follows the same flow as fetchUnreadMessages for app messages keyed by AppID. The request
   * carries the stored appStatusMaxId, and statusMaxId is adopted only when no status records come
   * back. No call processing follows the save.
   */
  public final void fetchAppMessages(final long statusMaxId) {

    HashMap<String, Object> args = new HashMap<String, Object>(2);
    args.put("MaxID", MessageDao.getInstance().getMaxMessageId(Message2.SessionType.APP_MESSAGE));
    args.put("StatusMaxID", this.appStatusMaxId);
    Logger2.writeLog(context, "try GetAppMessages", args.toString());
    ApiHelper.getInstance().sendRequest("/api/Message/GetAppMessages", args, true, false, new ApiHelper.ResultCallback() {
              @Override
              public final boolean onResult(boolean success, int code, JSONObject result) {
                Logger2.writeLog(MessageManager.this.context, "GetAppMessages", "statusCode:" + String.valueOf(code));
                if (MessageManager.this.listener != null) {
                  MessageManager.this.listener.onAppLoaded(success);
                }
                if (success && result != null) {
                  result.toString();
                  Logger2.trace();
                  List<Message2> messages = null;
                  RecentMessageManager.getInstance().beginBatch();
                  try {
                    MessageManager.this.paEnabled = result.containsKey("PA") && result.getIntValue("PA") == 1;
                    LongSparseArray<Long> minIds = null;
                    if (result.containsKey("UnReadMinIDs")) {
                      JSONObject unreadMinIds = result.getJSONObject("UnReadMinIDs");
                      if (unreadMinIds == null) {
                        markRead(Message2.SessionType.APP_MESSAGE, -1, Long.MAX_VALUE);
                      } else {
                        Set<String> keys = unreadMinIds.keySet();
                        if (keys.iterator().hasNext()) {
                          minIds = new LongSparseArray<Long>();
                          for (String key : keys) {
                            long appId = new Long(key);
                            long minId = unreadMinIds.getLong(key);
                            minIds.put(appId, minId);
                            markRead(Message2.SessionType.APP_MESSAGE, appId, minId - 1);
                          }
                        } else {
                          markRead(Message2.SessionType.APP_MESSAGE, -1, Long.MAX_VALUE);
                        }
                      }
                    }
                    LongSparseArray<Message2> messageMap = null;
                    if (result.containsKey("Messages")) {
                      JSONArray messageList = result.getJSONArray("Messages");
                      messageMap = new LongSparseArray<Message2>(messageList.size());
                      messages = new ArrayList<Message2>(messageList.size());

                      ArrayList<JSONObject> sortedMessages = new ArrayList<JSONObject>();
                      for (int i = 0; i < messageList.size(); i++) {
                        JSONObject messageItem = messageList.getJSONObject(i);
                        sortedMessages.add(messageItem);
                      }
                      Collections.sort(sortedMessages, new MessageIdComparator());

                      for (JSONObject messageItem : sortedMessages) {
                        long appId = messageItem.getLong("AppID");

                        long minId = Long.MAX_VALUE;
                        if (minIds != null && minIds.indexOfKey(appId) >= 0) {
                          minId = minIds.get(appId);
                        }
                        //加载应用
                        if (AppManager.getInstance().getAppById(appId) == null) {
                          AppManager.getInstance().fetchApps(true);
                          AppManager.getInstance().fetchSubscriptions(true);
                          AppManager.getInstance().fetchAppBadges();
                        }
                        List<Message2> aMessages = MessageManager.this.parseMessages(messageItem, Message2.SessionType.APP_MESSAGE, appId, minId - 1);
                        if (aMessages == null) {
                          continue;
                        }
                        for (Message2 msg : aMessages) {
                          messageMap.put(msg.senderId, msg);
                          messages.add(msg);
                        }
                        for (Message2 msg : aMessages) {
                          if (msg.contentType == Message2.MessageType.CANCELING) {
                            cancelMessage(msg, messages);
                          }
                        }
                      }
                    }
                    if (result.containsKey("Status")) {
                      JSONArray statuses = result.getJSONArray("Status");
                      if (statuses.size() == 0 && statusMaxId > 0) {
                        MessageManager.this.appStatusMaxId = statusMaxId;
                      } else {
                        for (int i = 0; i < statuses.size(); i++) {
                          JSONObject item = statuses.getJSONObject(i);
                          long statusId = item.getLong("ID");
                          long messageId = item.getLong("MID");
                          String status = item.getString("Status");
                          if (messageMap != null && messageMap.indexOfKey(messageId) >= 0) {
                            messageMap.get(messageId).mergeExtra(status);
                          } else {
                            MessageDao.getInstance().updateStatus(messageId, status, null);
                          }
                          if (statusId > MessageManager.this.appStatusMaxId) {
                            MessageManager.this.appStatusMaxId = statusId;
                          }
                          RecentMessageManager.getInstance().dirty = true;
                        }
                      }
                    } else if (statusMaxId > 0) {
                      MessageManager.this.appStatusMaxId = statusMaxId;
                    }
                    // UnreadAppsVer becomes appMessageVersion, which checkSyncVersions compares
                    // with the server's value.
                    MessageManager.this.appMessageVersion = result.getLong("UnreadAppsVer");
                  } finally {
                    RecentMessageManager.getInstance().endBatch();

                    if (messages != null) {
                      final List<Message2> list = messages;
                      MessageDao.getInstance().saveMessages(messages, new MessageDao.ResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                          if (list.size() > 0) {
                            MessageManager.this.saveAndNotify(list.get(list.size() - 1));
                          }
                        }
                      });
                    }
                  }
                }
                return true;
              }
            }
    );
  }

  /**
   * Fetches the messages in one team that are newer than the highest stored ID. An unknown team
   * triggers a refresh of joined teams, but the fetch still runs; a team of type DISABLE is not
   * fetched. ReadMaxID from the reply marks local messages read and is the threshold at or below
   * which parsed messages are hidden, unlike user and app fetches, which use first unread minus 1.
   */
  public final void fetchTeamMessages(final long teamId) {
    final Team team = TeamManager.getInstance().getTeam(teamId, false);
    if (team == null) {
      ContactManager.getInstance().fetchJoinTeams(false);
    } else {
      if (team.getType() == Team.TeamType.DISABLE) {
        return;
      }
    }
    final long lastMessageId = MessageDao.getInstance().getMaxMessageIdInCategory(Message2.SessionType.TEAM_MESSAGE, teamId);
    HashMap<String, Object> args = new HashMap<String, Object>(2);
    args.put("TeamID", teamId);
    args.put("MaxID", lastMessageId);
    Logger2.writeLog(this.context, "try GetTeamMessages", args.toString());
    ApiHelper.getInstance().sendRequest("/api/Message/GetTeamMessages", args, true, false,
            new ApiHelper.ResultCallback() {
              @Override
              public final boolean onResult(boolean success, int code, JSONObject result) {
                Logger2.writeLog(MessageManager.this.context, "GetTeamMessages", "statusCode:" + String.valueOf(code));
                if (MessageManager.this.listener != null) {
                  MessageManager.this.listener.onTeamLoaded(success, teamId);
                }
                if (success && result != null) {
                  result.toString();
                  Logger2.trace();
                  List<Message2> messages = null;
                  RecentMessageManager.getInstance().beginBatch();
                  try {
                    MessageManager.this.paEnabled = result.containsKey("PA") && result.getIntValue("PA") == 1;
                    long teamMaxReadId = result.getLong("ReadMaxID");
                    MessageManager.markRead(Message2.SessionType.TEAM_MESSAGE, teamId, teamMaxReadId);

                    if (result.containsKey("Messages")) {
                      JSONArray messageList = result.getJSONArray("Messages");
                      messages = new ArrayList<Message2>(messageList.size());
                      boolean pullInfo = false;

                      ArrayList<JSONObject> sortedMessages = new ArrayList<JSONObject>();
                      for (int i = 0; i < messageList.size(); i++) {
                        JSONObject messageItem = messageList.getJSONObject(i);
                        sortedMessages.add(messageItem);
                      }
                      Collections.sort(sortedMessages, new MessageIdComparator());

                      for (JSONObject messageItem : sortedMessages) {
                        List<Message2> aMessages = MessageManager.this.parseMessages(messageItem, Message2.SessionType.TEAM_MESSAGE, teamId, teamMaxReadId);
                        if (aMessages == null) {
                          continue;
                        }
                        for (Message2 msg : aMessages) {
                          messages.add(msg);
                          // A sender missing from the member list means the local team data is
                          // stale; with an unknown team this flag stays false.
                          pullInfo |= team != null && !team.getMemberList().contains(new Long(msg.fromUserId));
                        }
                        for (Message2 msg : aMessages) {
                          if (msg.contentType == Message2.MessageType.CANCELING) {
                            cancelMessage(msg, messages);
                          }
                        }
                      }
                      // One refresh after the loop, however many unknown senders there were.
                      if (pullInfo) {
                        LoginSession.getInstance().onNetworkChanged(false);
                      }
                    }
                  } finally {
                    RecentMessageManager.getInstance().endBatch();
                    if (messages != null) {
                      final List<Message2> list = messages;
                      MessageDao.getInstance().saveMessages(messages, new MessageDao.ResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                          if (list.size() > 0) {
                            MessageManager.this.saveAndNotify(list.get(list.size() - 1));
                          }
                        }
                      });
                    }
                  }
                }
                return true;

              }
            }
    );
  }

  /**
   * Splits text into alternating text and image pieces at "[IMG:...]" tags, returning null when
   * the text has no usable tag. A tag counts only when its "]" lies at least 32 characters after
   * the "["; shorter tags stay inside the surrounding text, and a missing "]" stops the scan. Text
   * pieces lose leading and trailing CR and LF, and empty pieces are dropped. For example, "hi\n"
   * plus a 35-character tag plus "\nok" gives the text "hi", the tag as an image, then the text
   * "ok".
   */
  private static ArrayList<HashMap<String, String>> splitByImageTags(String content) {
    ArrayList<HashMap<String, String>> result = null;
    int currPos = 0;
    int startPos;
    int endPos;
    startPos = content.indexOf("[IMG:");
    while (startPos >= 0) {
      endPos = content.indexOf("]", startPos + 5);
      if (endPos <= startPos) {
        startPos = -1;
        break;
      }

      if (endPos - startPos < 32) {
        startPos = content.indexOf("[IMG:", endPos + 1);
        continue;
      }
      int textLen = startPos - currPos;
      if (textLen > 0) {
        String text = content.substring(currPos, currPos + textLen);
        while (text.startsWith("\r") || text.startsWith("\n")) {
          text = text.substring(1);
        }
        while (text.endsWith("\r") || text.endsWith("\n")) {
          text = text.substring(0, text.length() - 1);
        }
        if (text.length() > 0) {
          if (result == null) {
            result = new ArrayList<HashMap<String, String>>();
          }
          HashMap<String, String> item = new HashMap<String, String>();
          item.put("text", text);
          result.add(item);
        }
      }
      String img = content.substring(startPos, startPos + (endPos - startPos + 1));
      if (endPos > startPos) {
        if (result == null) {
          result = new ArrayList<HashMap<String, String>>();
        }
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("image", img);
        result.add(item);
      }
      currPos = endPos + 1;
      startPos = content.indexOf("[IMG:", currPos);
    }
    if (result != null) {
      int textLen = content.length() - currPos;
      if (textLen > 0) {
        String text = content.substring(currPos, currPos + textLen);
        while (text.startsWith("\r") || text.startsWith("\n")) {
          text = text.substring(1);
        }
        while (text.endsWith("\r") || text.endsWith("\n")) {
          text = text.substring(0, text.length() - 1);
        }
        if (text.length() > 0) {
          HashMap<String, String> item = new HashMap<String, String>();
          item.put("text", text);
          result.add(item);
        }
      }
    }
    return result;
  }

  /**
   * Turns wire keys back into local emoji marks, applying the faces in FaceManager's order;
   * encodeEmoji does the reverse before sending.
   */
  private static String decodeEmoji(String content) {
    for (FaceManager.FaceEntry face : FaceManager.getInstance().getFaces()) {
      content = content.replace(face.key, face.mark);
    }
    return content;
  }

  private static String encodeEmoji(String content) {
    for (FaceManager.FaceEntry face : FaceManager.getInstance().getFaces()) {
      content = content.replace(face.mark, face.key);
    }
    return content;
  }

  /**
   * Post-processes one parsed message in place: text with image tags is split into part messages,
   * and each type sets its canceled flag and starts any downloads. fixVoice is true only on the
   * first call, and the recursive calls for the parts pass false, so a part is not split again.
   * Each part is a clone that keeps the server ID, with targetId set to its position, starting at
   * 0.
   */
  private void splitImageMessage(List<Message2> messages, Message2 message, boolean fixVoice, long userMaxReadId) {
    switch (message.contentType) {
      case TEXT:
        if (fixVoice && message.content.indexOf("[IMG:") >= 0) {
          ArrayList<HashMap<String, String>> items = splitByImageTags(message.content);
          if (items != null) {
            // Replace the text message with one part message per text or image piece
            int partIndex = 0;
            for (HashMap<String, String> item : items) {
              Message2.MessageType subMessageType;
              String subContent;
              if (item.containsKey("text")) {
                subMessageType = Message2.MessageType.TEXT;
                subContent = item.get("text");
              } else {
                subMessageType = Message2.MessageType.IMAGE;
                subContent = item.get("image");
              }
              try {
                Message2 subMessage = (Message2) message.clone();
                // The original leaves the list before its first part is added.
                messages.remove(message);
                messages.add(subMessage);
                subMessage.targetId = partIndex;
                subMessage.contentType = subMessageType;
                subMessage.setContent(subContent);
                this.splitImageMessage(messages, subMessage, false, userMaxReadId);
                partIndex++;
              } catch (final CloneNotSupportedException e) {
                e.printStackTrace();
              }
            }
            return;
          }
        }
        // Plain text, including a single text piece from a split, has its emoji keys decoded.
        message.canceled = true;
        message.setContent(decodeEmoji(message.content));
        break;
      case CARD:
        message.canceled = true;
        // The card's contact is fetched so that it can be shown.
        ContactManager.getInstance().fetchUserInfo(message.getCardInfo().userId, null);
        break;
      case SUBSCRIPTION:
        message.canceled = true;
        break;
      case LINK:
        message.canceled = true;
        break;
      case HISTORY:
        message.canceled = true;
        break;
      case TIP:
        message.canceled = true;
        break;
      case VOICE:
        // Voice is the only type whose flag follows direction: true for outgoing, false for
        // incoming.
        message.canceled = message.outgoing;
        Message2.VoiceInfo voiceInfo = message.getVoiceInfo();
        // Voice files of visible messages are downloaded in advance; onFailure returns true once
        // more than two failures have occurred.
        if (!message.hidden && !Downloader.getInstance().isDownloaded(voiceInfo.md5, Downloader.DownloadType.VOICE)) {
          Downloader.getInstance().download(voiceInfo.md5, Downloader.DownloadType.VOICE, new Downloader.DownloadListener() {
            @Override
            public final String getUrl() {
              return message.getVoiceUrl();
            }

            @Override
            public final void onStarted() {
            }

            @Override
            public final boolean onFailure(int failures) {
              return failures > 2;
            }

            @Override
            public final void onSuccess() {

            }
          });
        }
        break;
      case VIDEO:
        message.canceled = true;
        break;
      case IMAGE:
        message.canceled = true;
        // Visible images have their small version fetched into the small path before they are
        // displayed.
        if (!message.hidden) {
          Message2.ImageInfo2 imageInfo = message.getImageInfo();
          ImageDownloader.getInstance().display(message.getImageUrl(), imageInfo.getSmallPath(), null, false, new ImageDownloader.BitmapLoadListener() {
            @Override
            public final Bitmap provideBitmap(String uri) {
              return null;
            }

            @Override
            public final void onLoaded(boolean success, Bitmap bitmap) {

            }
          });
        }
        break;
      case CALL:
        message.canceled = true;
        // Call messages are kept hidden in every case; fetchUnreadMessages passes their status to
        // CallManager after the save.
        message.hidden = true;
        break;
      case FILE:
        message.canceled = true;
        break;
      case MAP:
        message.canceled = true;
        break;
      case SYSTEM:
        // Within APP_MESSAGE sessions, only chat 1 always gets false. Everywhere else the flag is
        // true unless the system push is active and not success-flagged.
        message.canceled = (message.sessionType != Message2.SessionType.APP_MESSAGE || message.chatId != 1)
                && (!message.getSystemPush().isActive() || message.isSuccessFlagged());
        break;
    }
  }

  private void notifyRefresh() {
    if (this.listener != null) {
      this.listener.onRefresh();
    }
  }

  /**
   * The listener refreshes only when the newest message of a batch is visible; the recent list is
   * updated either way.
   */
  private void saveAndNotify(final Message2 message) {
    if (!message.hidden && this.listener != null) {
      this.listener.onRefresh();
    }
    RecentMessageManager.getInstance().beginBatch();
    try {
      RecentMessageManager.getInstance().updateMessage(message);
    } finally {
      RecentMessageManager.getInstance().endBatch();
    }
  }

  /**
   * Builds a message from one server record and passes it to splitImageMessage, returning either
   * it or its parts. The type defaults to TEXT and the client type to 0 when absent. Outgoing
   * messages and those at or below userMaxReadId are hidden; for example, with a threshold of 99,
   * ID 99 is hidden and ID 100 is not. A JSON error leaves the partly filled message in the
   * returned list.
   */
  private List<Message2> parseMessages(JSONObject messageItem, Message2.SessionType sessionType, long categoryId, long userMaxReadId) {
    List<Message2> subMessages = new ArrayList<Message2>();
    try {
      Message2 message = new Message2();
      subMessages.add(message);
      message.ended = true;
      message.senderId = messageItem.getLong("ID");
      message.sid = messageItem.containsKey("SID") ? messageItem.getLong("SID") : 0;
      message.contentType = messageItem.containsKey("Type") ?
              Message2.MessageType.valueOf(messageItem.getIntValue("Type")) : Message2.MessageType.TEXT;
      message.setContent(messageItem.getString("Content"));
      message.summary = messageItem.containsKey("Notify") ? messageItem.getString("Notify") : "";
      message.sendDate = DateFormatter.parseDate(messageItem.getString("SendTime"));
      message.sessionType = sessionType;
      message.clientType = UserPresence.ClientType.valueOf(messageItem.containsKey("Client") ?
              messageItem.getIntValue("Client") : 0);
      if (sessionType == Message2.SessionType.USER_MESSAGE) {
        long sender = messageItem.getLong("Sender");
        long receiver = messageItem.getLong("Receiver");
        // Self-chat: when the current user is both sender and receiver, a message sent from mobile
        // keeps the user as sender (outgoing, chat MY_DEVICE_USER_ID). A message from another
        // client gets MY_DEVICE_USER_ID as its sender, so it appears as incoming in that same
        // chat.
        if (sender == receiver && sender == LoginSession.getInstance().userId) {
          if (message.clientType == UserPresence.ClientType.MOBILE) {
            receiver = ContactManager.MY_DEVICE_USER_ID;
          } else {
            sender = ContactManager.MY_DEVICE_USER_ID;
          }
        }
        message.outgoing = sender == LoginSession.getInstance().userId;
        message.fromUserId = sender;
        message.chatId = !message.outgoing ? sender : receiver;
      }
      if (sessionType == Message2.SessionType.TEAM_MESSAGE) {
        UnreadRecords records = new UnreadRecords();
        // A missing At field loads as an empty array.
        records.loadFromJson(messageItem.containsKey("At") ? messageItem.getString("At") : "[]");
        message.readState = records;
        long sender = messageItem.getLong("Sender");
        message.outgoing = sender == LoginSession.getInstance().userId;
        message.fromUserId = sender;
        message.chatId = categoryId;
      }
      if (sessionType == Message2.SessionType.APP_MESSAGE) {
        // For app chats the direction comes from IsSender, and incoming messages get sender 0.
        message.outgoing = messageItem.getIntValue("IsSender") != 0;
        message.fromUserId = message.outgoing ? LoginSession.getInstance().userId : 0;
        message.chatId = categoryId;
      }
      message.hidden = message.outgoing || message.senderId <= userMaxReadId;

      message.sent = true;
      this.splitImageMessage(subMessages, message, true, userMaxReadId);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return subMessages;
  }

  /**
   * Hashes the login server URL and the API server URL together with MD5, then appends the user ID
   * and the name, so each pair of servers and account has its own file.
   */
  private String buildStorageKey(final String name) {
    String serverUrl = AppConfig.getLoginServerUrl(this.context);
    return HashUtils.md5String(serverUrl + "_" + ApiHelper.getInstance().serverUrl) + "_" + LoginSession.getInstance().userId + "_" + name;
  }

  private static String userKeySuffix() {
    return "_" + LoginSession.getInstance().userId;
  }

  /**
   * Writes the six counters and serialises persistedMessages into the private file. If the file
   * write throws, it returns false before commit, so the preferences stay unchanged too.
   */
  @SuppressWarnings({"unchecked"})
  @Override
  public final boolean save(SharedPreferences transientState, Context appContext) {
    SharedPreferences.Editor editor = transientState.edit();
    editor.putLong(STATE_USER_MAX_STATUS_ID + userKeySuffix(), this.userStatusMaxId);
    editor.putLong(STATE_TEAM_MAX_STATUS_ID + userKeySuffix(), this.teamStatusMaxId);
    editor.putLong(STATE_APP_MAX_STATUS_ID + userKeySuffix(), this.appStatusMaxId);
    editor.putLong(STATE_USER_MESSAGE_VERSION + userKeySuffix(), this.userMessageVersion);
    editor.putLong(STATE_TEAM_MESSAGE_VERSION + userKeySuffix(), this.teamMessageVersion);
    editor.putLong(STATE_APP_MESSAGE_VERSION + userKeySuffix(), this.appMessageVersion);
    try {
      FileOutputStream fos = appContext.openFileOutput(buildStorageKey(STATE_STATUS_FILENAME), Context.MODE_PRIVATE);
      try {
        new ObjectOutputStream(fos).writeObject(this.persistedMessages);
        fos.flush();
      } finally {
        fos.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
    editor.commit();
    return true;
  }

  /**
   * Reads persistedMessages back, using an empty map when the file is missing or unreadable, and
   * loads the counters with -1 for absent keys. Returns true in every case.
   */
  @SuppressWarnings({"unchecked"})
  @Override
  public final boolean load(SharedPreferences transientState, Context appContext) {
    try {
      FileInputStream fis = appContext.openFileInput(buildStorageKey(STATE_STATUS_FILENAME));
      try {
        this.persistedMessages = (Map<String, Message2>) new ObjectInputStream(fis).readObject();
      } finally {
        fis.close();
      }
    } catch (Exception ex) {
      this.persistedMessages = new HashMap<String, Message2>();
      ex.printStackTrace();
    }
    this.userStatusMaxId = transientState.getLong(STATE_USER_MAX_STATUS_ID + userKeySuffix(), -1);
    this.teamStatusMaxId = transientState.getLong(STATE_TEAM_MAX_STATUS_ID + userKeySuffix(), -1);
    this.appStatusMaxId = transientState.getLong(STATE_APP_MAX_STATUS_ID + userKeySuffix(), -1);
    this.userMessageVersion = transientState.getLong(STATE_USER_MESSAGE_VERSION + userKeySuffix(), -1);
    this.teamMessageVersion = transientState.getLong(STATE_TEAM_MESSAGE_VERSION + userKeySuffix(), -1);
    this.appMessageVersion = transientState.getLong(STATE_APP_MESSAGE_VERSION + userKeySuffix(), -1);
    return true;
  }

  /**
   * Resets all six counters to -1, so checkSyncVersions treats any non-negative server counter as
   * newer, and clears inFlightMessages; pendingMessages and persistedMessages are kept. Returns
   * true.
   */
  @Override
  public final boolean isReady(SharedPreferences transientState, Context appContext) {
    this.userStatusMaxId = -1;
    this.teamStatusMaxId = -1;
    this.appStatusMaxId = -1;
    this.userMessageVersion = -1;
    this.teamMessageVersion = -1;
    this.appMessageVersion = -1;
    this.inFlightMessages.clear();
    return true;
  }

  /**
   * Selects the Event string that sendAppEvent sends.
   */
  public enum AppEventType {
    BUTTON_CLICK,
    MENU_CLICK,
    OPEN_APP
  }

  /**
   * Callbacks from this manager. onRefresh comes from saveAndNotify when a visible newest message
   * arrives, and from notifyRefresh. onMessageUpdated comes after a cancel is stored, and
   * onMessageRemoved from notifyMessageChanged and sendAppEvent. Each fetch kind fires its loaded
   * callback with the request's success flag.
   */
  public static interface MessageListener {
    void onRefresh();

    void onMessageUpdated(Message2 message);

    void onUserLoaded(boolean success);

    void onTeamLoaded(boolean success, long teamId);

    void onMessageRemoved(Message2 message);

    void onAppLoaded(boolean success);
  }

  /**
   * Orders server message records by ascending ID; a JSON error while reading either ID makes the
   * pair compare equal.
   */
  public final class MessageIdComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      return compareById((JSONObject)o1,(JSONObject)o2);
    }

    private int compareById(JSONObject o1, JSONObject o2)
    {
      // For example, IDs 5 and 9 give -1, IDs 9 and 5 give 1, and equal IDs give 0.
      int result = 0;
      try {
        long id1 = o1.getLong("ID");
        long id2 = o2.getLong("ID");
        if (id1 > id2) {
          result = 1;
        } else if (id1 != id2) {
          result = -1;
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
      return result;
    }
  }
}
