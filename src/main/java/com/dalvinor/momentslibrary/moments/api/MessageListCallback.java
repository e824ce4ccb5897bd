package com.dalvinor.momentslibrary.moments.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the alert messages of a /news/get_messages reply and tells the delegate when any was
 * stored.
 */
public final class MessageListCallback implements MomentsApi.ResultCallback {
    final MessageManager manager;

    public MessageListCallback(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(JSONObject response, boolean success) {
        // The response is ignored unless the request succeeded and carries a messages
        // array.
        if (success && response.containsKey("messages")) {
            JSONArray messagesJson = response.getJSONArray("messages");
            List notices = new ArrayList<>();
            List<Moment> moments = new ArrayList<>();

            for (int i = 0; i < messagesJson.size(); ++i) {
                JSONObject messageJson = messagesJson.getJSONObject(i);
                MomentNotice notice = new MomentNotice(messageJson);
                notices.add(notice);
                // Only moments already known to MomentsManager are collected for saving.
                Moment moment = MomentsManager.getInstance().getMomentById(notice.newsId);
                if (moment != null) {
                    moments.add(moment);
                }
            }

            MomentsManager.getInstance().saveMoments(null, moments, null);
            // All parsed notices are handed over; the task itself drops those whose moment
            // is unknown.
            if (notices.size() > 0) {
                MessageCallbacks.BooleanCallback callback = new MessageCallbacks.BooleanCallback() {
                    @Override
                    public final void onResult(boolean saved) {
                        // The delegate is told only when at least one notice was stored.
                        if (saved && MomentsSdk.getInstance().delegate != null) {
                            MomentsSdk.getInstance().delegate.onBadgesChanged();
                        }
                    }
                };
                // saveMessages is private to MessageDatabase, so the task is constructed
                // here.
                new MessageDatabase.SaveMessagesTask(manager.getDatabase(), notices, callback).execute();
            }
        }
    }

    @Override
    public final void onFinish(boolean success) {
    }
}
