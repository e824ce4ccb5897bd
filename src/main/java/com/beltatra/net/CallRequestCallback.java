package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;
import com.beltatra.utils.Logger2;

/**
 * Reply to /api/webrtc/call for a CALL message (MessageManager.sendCall). The first content holds
 * only the lower-cased media type. After the server replies, it is replaced with roomInfo and the
 * original-case type. MIDS.MyMID becomes this message's server ID, and MIDS.ReceiverMID goes to
 * the callback. The callback runs only after the database save finishes.
 */
public final class CallRequestCallback implements ApiHelper.ResultCallback {
  final MessageManager manager;
  final Message2 message;
  final CallManager.CallStartListener callback;
  final String roomInfo;
  final CallManager.MediaType mediaType;

  public CallRequestCallback(MessageManager manager, Message2 message, CallManager.CallStartListener callback,
                             String roomInfo, CallManager.MediaType mediaType) {
    this.manager = manager;
    this.message = message;
    this.callback = callback;
    this.roomInfo = roomInfo;
    this.mediaType = mediaType;
  }

  @Override
  public final boolean onResult(boolean success, int code, JSONObject result) {
    if (success && result != null) {
      result.toString();
      Logger2.trace();
      try {
        JSONObject mids = result.getJSONObject("MIDS");
        message.senderId = mids.getLong("MyMID");
        JSONObject content = new JSONObject();
        content.put("roomInfo", roomInfo);
        content.put("type", mediaType.value());
        message.setContent(content.toString());
        final long peerSenderId = mids.getLong("ReceiverMID");
        message.sent = true;
        MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
          @Override
          public final void onResult(boolean success) {
            callback.onResult(true, peerSenderId, message);
          }
        });
      } catch (final Exception ex) {
        ex.printStackTrace();
        ex.toString();
        Logger2.trace();
        message.sendFailed = true;
        MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
          @Override
          public final void onResult(boolean saved) {
            callback.onResult(false, 0, null);
          }
        });
      }
      manager.notifyMessageChanged(message);
    } else {
      Logger2.trace();
      message.sendFailed = true;
      manager.notifyMessageChanged(message);
      MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
        @Override
        public final void onResult(boolean saved) {
          callback.onResult(false, 0, null);
        }
      });
    }
    return true;
  }
}
