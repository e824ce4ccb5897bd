/*
 * Holds the current user and context in a singleton created on first use, and opens that user's
 * MessageDatabase on demand, reopening it when the user changes. The helper methods read counts,
 * the latest notice and the latest cursor from that database. syncMessages asks the server for
 * notices newer than the highest stored cursor and hands the response to MessageListCallback.
 * context and userId must be set before any method that opens the database.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;
import android.database.Cursor;

import com.dalvinor.momentslibrary.moments.api.MessageCallbacks.MessagesCallback;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 朋友圈提醒管理器 动态添加点赞 评论 后的动态列表的展示
 */
public final class MessageManager {
    private static MessageManager instance = null;

    public MessageManager() {
    }

    public String userId;
    private MessageDatabase database;
    public Context context;

    public static MessageManager getInstance(){
        if(instance == null){
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * 获取朋友圈提醒数据库
     * @return 数据库
     */
    public final MessageDatabase getDatabase() {
        // Compares the open helper's userId with the current one; on a change the old helper is
        // closed and the new user's file is opened. userId must be non-null here, because the new
        // helper lowercases it.
        if (database == null || !database.userId.equals(userId)){
            if (database != null) {
                database.close();
            }
            database = new MessageDatabase(context, this.userId);
        }
        return database;
    }

    /**
     * 设置上下文
     * @param context
     */
    private void setContext(Context context) {
        this.context = context;
    }

    private String getUserId() {
        return userId;
    }

    /**
     * 设置当前用户
     * @param userId user identification
     */
    private void setUserId(String userId) {
        if (this.userId == null || !this.userId.equals(userId)) {
            this.userId = userId;
        }
    }

    /**
     * 从服务器同步朋友圈提醒
     */
    private void syncMessages() {
        HashMap<String, Object> params = new HashMap<>(2);
        // max_cursor_id carries the highest stored cursor, which is 0 when nothing is stored.
        long latestCursorId = this.getDatabase().getLatestCursorId();
        params.put("max_cursor_id", latestCursorId);
        MomentsApi.getInstance().sendRequest(false, "/news/get_messages", params, new MessageListCallback(this));
    }

    /**
     * 计算 提醒
     * @return Count
     */
    private int countNewMessages() {
        // Counts stored notices above the cursor kept in MomentsConfig. For example,
        // maxMessageCursor 7 with stored cursors 5, 7 and 9 gives 1.
        return this.getDatabase().countMessagesAfter(MomentsConfig.getInstance().maxMessageCursor);
    }

    /**
     * 获取 Cursor
     * @return Cursor
     */
    private long getMaxCursorId() {
        // Returns 0 without opening a database when no user is set, so getDatabase is never asked
        // to build a helper for a null id.
        return this.userId == null ? 0L : this.getDatabase().getLatestCursorId();
    }

    /**
     * 获取最新的动态提醒
     * @return latest notice
     */
    private MomentNotice getLatestMessage() {
        return this.getDatabase().getLatestMessage();
    }

    /**
     * 加载更多动态提醒
     * @param cursorId cursorId
     * @param callback callback
     */
    private void loadMessages(long cursorId, final MessagesCallback callback) {
        // Runs the same query as MessageDatabase.loadMessages on this thread, taking the helper's
        // read lock directly. The callback gets notices newer than cursorId, newest first, with
        // unknown moments left out, and it runs before the lock is released and the cursor is
        // closed.
        MessageDatabase messageDatabase = this.getDatabase();
        String sql = "SELECT * FROM messages WHERE cursorID > " + cursorId + " ORDER BY cursorID DESC ";
        messageDatabase.readLock.lock();

        try {
            Cursor cursor = null;

            try {
                cursor = messageDatabase.getReadableDatabase().rawQuery(sql, null);
                ArrayList<MomentNotice> messages = new ArrayList<>();

                while (cursor.moveToNext()) {
                    try {
                        MomentNotice notice = MessageDatabase.fromCursor(cursor);
                        notice.moment = MomentsManager.getInstance().getMomentById(notice.newsId);
                        if (notice.moment != null) {
                            messages.add(notice);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onMessages(messages);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        } finally {
            messageDatabase.readLock.unlock();
        }

    }
}
