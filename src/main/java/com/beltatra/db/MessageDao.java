package com.beltatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.beltatra.model.AppConfig;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.MessageType;
import com.beltatra.model.Message2.SessionType;
import com.beltatra.model.UnreadRecords;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.RecentMessageManager;
import com.beltatra.utils.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Data access for the "message" table. Queued work runs on one background thread, and results come
 * back through the handler. Deletes are soft: the row stays with isDeleted set and content
 * emptied, and every read filters such rows out.
 */
public final class MessageDao {
    public static interface LoadCallback {
        void onMessagesLoaded(List<Message2> messages);
    }

    public static interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * The instance is created when the class loads, so the Handler below binds to the looper of
     * the thread that first touches this class. Every onPostExecute runs on that thread.
     */
    private static MessageDao instance = new MessageDao();
    private Handler handler;
    public Context context;
    /**
     * With a single thread, queued tasks never overlap and run in submission order. A load queued
     * after a save therefore sees the saved row.
     */
    public ExecutorService executor;
    private MessageDatabase session;

    /**
     * Loads non-deleted messages of one type whose isClicked flag is not set. The list is newest
     * first by local id.
     */
    public final class UnclickedLoadTask extends DbTask {
        private List<Message2> results;
        final LoadCallback callback;
        final MessageDatabase db;
        final MessageType messageType;

        public UnclickedLoadTask(MessageType messageType, MessageDatabase db, LoadCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.messageType = messageType;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            String[] args = new String[1];
            args[0] = String.valueOf(this.messageType.value());
            this.db.lockRead();
            try {
                SQLiteDatabase session = this.db.openReadable();
                Cursor cursor = null;
                try {
                    cursor = session.rawQuery("SELECT * FROM message WHERE messageType = ? and isClicked != 1 and isDeleted != 1  ORDER BY id DESC", args);
                    while (cursor.moveToNext()) {
                        try {
                            Message2 message = new Message2();
                            MessageDao.fillMessage(cursor, message);
                            this.results.add(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                this.db.unlockRead();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onMessagesLoaded(this.results);
            }
        }
    }

    /**
     * Loads up to five CALL messages received in one-to-one chats that have a messageID above the
     * given one and no status yet.
     */
    public final class CallLoadTask extends DbTask {
        private List<Message2> results;
        final LoadCallback callback;
        final MessageDatabase db;
        final long messageId;

        public CallLoadTask(long messageId, MessageDatabase db, LoadCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.messageId = messageId;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            // Every value here is a number, so the condition is built inline and the argument
            // array stays empty.
            String selection = String.valueOf(new StringBuilder("messageID>").append(this.messageId).append(" and messageType = ").append(MessageType.CALL.value()).append(" and isSender != 1 and category = ").append(SessionType.USER_MESSAGE.value()).append(" and isDeleted != 1 and (status is null or status = '')").toString());
            String[] args = new String[0];
            this.db.lockRead();
            try {
                SQLiteDatabase session = this.db.openReadable();
                Cursor cursor = null;
                String table = "message";
                String[] cols = null;
                String orderBy = "messageID desc";
                try {
                    cursor = session.query(table, cols, selection, args, null, null, orderBy);
                    while (cursor.moveToNext()) {
                        try {
                            Message2 message = new Message2();
                            MessageDao.fillMessage(cursor, message);
                            // The query sorts by messageID descending and each row is prepended,
                            // so the list ends ascending. Example: given 10, with rows 11 to 20
                            // present, the result is [16, 17, 18, 19, 20].
                            this.results.add(0, message);
                            // Only rows that mapped successfully count toward the limit of five.
                            if (this.results.size() >= 5) {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                this.db.unlockRead();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onMessagesLoaded(this.results);
            }
        }
    }

    /**
     * Soft-deletes every message in the collection inside one transaction. Every element must be a
     * Message2.
     */
    public final class DeleteListTask extends DbTask {
        private List<Message2> results;
        final Collection messages;
        final ResultCallback callback;
        final MessageDatabase db;

        public DeleteListTask(MessageDatabase db, Collection messages, ResultCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.db = db;
            this.messages = messages;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            this.db.lockWrite();

            SQLiteDatabase session = this.db.openWritable();
            session.beginTransaction();

            try {
                Iterator iterator = this.messages.iterator();

                while (iterator.hasNext()) {
                    Message2 message = (Message2) iterator.next();
                    ContentValues values = new ContentValues();
                    values.put("content", "");
                    values.put("isDeleted", Boolean.valueOf(true));
                    // A row matches when senderId, targetId and sessionType equal messageID,
                    // splitMessageID and category; fillMessage shows this column mapping.
                    session.update("message", values, "messageID = ? and splitMessageID = ? and category = ? ", new String[]{String.valueOf(message.senderId), String.valueOf(message.targetId), String.valueOf(message.sessionType.value())});
                }
            } finally {
                session.setTransactionSuccessful();
                session.endTransaction();
                this.db.unlockWrite();
            }

            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                // Reports true whatever number of rows the update touched.
                this.callback.onResult(true);
            }
        }
    }

    /**
     * Soft-deletes one message, matching rows the same way as DeleteListTask.
     */
    final class DeleteOneTask extends DbTask {
        private List<Message2> results;
        final ResultCallback callback;
        final MessageDatabase db;
        final Message2 message;

        DeleteOneTask(Message2 message, MessageDatabase db, ResultCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.message = message;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            ContentValues values = new ContentValues();
            values.put("content", "");
            values.put("isDeleted", Boolean.valueOf(true));
            String[] args = new String[3];
            args[0] = String.valueOf(this.message.senderId);
            args[1] = String.valueOf(this.message.targetId);
            args[2] = String.valueOf(this.message.sessionType.value());
            this.db.lockWrite();
            try {
                this.db.openWritable().update("message", values, "messageID = ? and splitMessageID = ? and category = ? ", args);
            } finally {
                this.db.unlockWrite();
            }

            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onResult(true);
            }
        }
    }

    /**
     * Soft-deletes every row of one conversation. callback is always null here, so completion is
     * never reported.
     */
    public final class ClearCategoryTask extends DbTask {
        private List<Message2> results;
        final ResultCallback callback;
        final SessionType category;
        final long categoryId;
        final MessageDatabase db;

        public ClearCategoryTask(SessionType category, long categoryId, MessageDatabase db) {
            super();
            this.results = new ArrayList<Message2>();
            this.callback = null;
            this.category = category;
            this.categoryId = categoryId;
            this.db = db;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            ContentValues values = new ContentValues();
            values.put("content", "");
            values.put("isDeleted", Boolean.valueOf(true));
            String[] args = new String[2];
            args[0] = String.valueOf(this.category.value());
            args[1] = String.valueOf(this.categoryId);
            this.db.lockWrite();
            try {
                this.db.openWritable().update("message", values, "category = ? and categoryID = ? ", args);
            } finally {
                this.db.unlockWrite();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onResult(true);
            }
        }
    }

    /**
     * Rewrites replies on every row with this messageID in the category, whatever its
     * splitMessageID.
     */
    final class UpdateRepliesTask extends DbTask {
        private List<Message2> results;
        final SessionType category;
        final ResultCallback callback;
        final MessageDatabase db;
        final long messageId;
        final String replies;

        UpdateRepliesTask(String replies, long messageId, SessionType category, MessageDatabase db, ResultCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.replies = replies;
            this.messageId = messageId;
            this.category = category;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            ContentValues values = new ContentValues();
            values.put("replies", this.replies);
            String[] args = new String[2];
            args[0] = String.valueOf(this.messageId);
            args[1] = String.valueOf(this.category.value());
            this.db.lockWrite();
            try {
                this.db.openWritable().update("message", values, "messageID = ? and category = ? ", args);
            } finally {
                this.db.unlockWrite();
            }

            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onResult(true);
            }
        }
    }

    final class UpdateStatusTask extends DbTask {
        final ResultCallback callback;
        final MessageDatabase db;
        final long messageId;
        final String status;

        UpdateStatusTask(String status, long messageId, MessageDatabase db, ResultCallback callback) {
            super();
            this.status = status;
            this.messageId = messageId;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            ContentValues values = new ContentValues();
            values.put("status", this.status);
            String[] args = new String[1];
            args[0] = String.valueOf(this.messageId);
            this.db.lockWrite();
            try {
                // The match is on messageID alone, so rows with the same server id in other
                // categories or splits change too.
                this.db.openWritable().update("message", values, "messageID = ?", args);
            } finally {
                this.db.unlockWrite();
            }

            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onResult(true);
            }
        }
    }

    /**
     * Marks rows up to a messageID as read. Then, on the handler thread, it clears the
     * conversation in RecentMessageManager.
     */
    public final class MarkReadTask extends DbTask {
        final SessionType category;
        final long categoryId;
        final MessageDatabase db;
        private boolean updated = false;
        final String[] args;
        final ContentValues values;

        public MarkReadTask(MessageDatabase db, ContentValues values, String[] args, SessionType category, long categoryId) {
            super();
            this.db = db;
            this.values = values;
            this.args = args;
            this.category = category;
            this.categoryId = categoryId;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            this.db.lockWrite();
            try {
                // updated is true only when at least one row changed. With nothing to mark,
                // RecentMessageManager is left alone.
                this.updated = this.db.openWritable().update("message", this.values, "category = ? and categoryID = ? and messageID <= ? ", this.args) > 0;
            } finally {
                this.db.unlockWrite();
            }

            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.updated) {
                RecentMessageManager.getInstance().beginBatch();
                // endBatch sits in finally so that a throwing clearMessage cannot leave a batch
                // open.
                try {
                    RecentMessageManager.getInstance().clearMessage(this.category, this.categoryId);
                } finally {
                    RecentMessageManager.getInstance().endBatch();
                }
            }
        }
    }

    /**
     * Saves a list of messages in one transaction and reports whether any record was written.
     */
    final class SaveListTask extends DbTask {
        private SessionType category;
        private long categoryId;
        private boolean changed = false;
        final List messages;
        final ResultCallback callback;

        SaveListTask(List messages, ResultCallback callback) {
            super();
            this.messages = messages;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            // Unlike the other tasks, this one looks up the database when it runs, not when it is
            // queued. It writes to whichever account is active at run time.
            MessageDatabase db = getSession();
            db.lockWrite();
            db.openWritable().beginTransaction();

            try {
                Iterator iterator = this.messages.iterator();

                while (iterator.hasNext()) {
                    Message2 message = (Message2) iterator.next();
                    // Passing db tells saveMessageRecord that this thread already holds the write
                    // lock and must not take it again.
                    boolean result = saveMessageRecord(db, message, false);
                    if (result) {
                        this.changed = true;
                        // Only the conversation of the last saved message is kept. If the list
                        // spans several conversations, only that one is cleared in
                        // RecentMessageManager.
                        this.category = message.sessionType;
                        this.categoryId = message.chatId;
                    }
                }
                db.openWritable().setTransactionSuccessful();
            } catch (RuntimeException e) {
                this.changed = false;
                e.printStackTrace();
            } finally {
                db.openWritable().endTransaction();
                db.unlockWrite();
            }

            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.changed) {
                RecentMessageManager.getInstance().beginBatch();
                try {
                    RecentMessageManager.getInstance().clearMessage(this.category, this.categoryId);
                } finally {
                    RecentMessageManager.getInstance().endBatch();
                }
            }
            if (this.callback != null) {
                this.callback.onResult(this.changed);
            }
        }
    }

    /**
     * Loads up to ten unread, non-deleted rows of a category for the fixed categoryID in args[1].
     * The list is oldest first.
     */
    public final class UnreadRecentTask extends DbTask {
        private List<Message2> results;
        final SessionType category;
        final LoadCallback callback;
        final MessageDatabase db;

        public UnreadRecentTask(SessionType category, MessageDatabase db, LoadCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.category = category;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            String[] args = new String[3];
            args[0] = String.valueOf(this.category.value());
            args[1] = String.valueOf(1);
            args[2] = String.valueOf(10);
            this.db.lockRead();
            try {
                SQLiteDatabase session = this.db.openReadable();
                Cursor cursor = null;
                String sql = "SELECT * FROM message WHERE category = ? and categoryID = ? and isDeleted != 1 and isRead != 1  ORDER BY id DESC LIMIT ? ";
                try {
                    cursor = session.rawQuery(sql, args);
                    while (cursor.moveToNext()) {
                        try {
                            Message2 message = new Message2();
                            MessageDao.fillMessage(cursor, message);
                            // The query returns newest first and each row is prepended, so the
                            // list ends oldest first.
                            this.results.add(0, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                this.db.unlockRead();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onMessagesLoaded(this.results);
            }
        }
    }

    /**
     * Loads the page of up to twelve rows just before a given local id in one conversation. The
     * list is oldest first.
     */
    public final class OlderLoadTask extends DbTask {
        private List<Message2> results;
        final SessionType category;
        final long categoryId;
        final LoadCallback callback;
        final MessageDatabase db;
        final long messageId;
        final int limit = 12;
        
        public OlderLoadTask(SessionType category, long categoryId, long messageId, MessageDatabase db, LoadCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.category = category;
            this.categoryId = categoryId;
            this.messageId = messageId;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            String[] args = new String[4];
            args[0] = String.valueOf(this.category.value());
            args[1] = String.valueOf(this.categoryId);
            args[2] = String.valueOf(this.messageId);
            args[3] = String.valueOf(this.limit);
            this.db.lockRead();
            try {
                SQLiteDatabase session = this.db.openReadable();
                Cursor cursor = null;
                try {
                    // This compares the local row id (the value fillMessage stores in sendTime),
                    // not messageID. Example: given 100, with rows 1 to 99 present, rows 88 to 99
                    // are returned as [88, ..., 99].
                    cursor = session.rawQuery("SELECT * FROM message WHERE category = ? and categoryID = ? and id < ? and isDeleted != 1  ORDER BY id DESC LIMIT ? ", args);
                    while (cursor.moveToNext()) {
                        try {
                            Message2 message = new Message2();
                            MessageDao.fillMessage(cursor, message);
                            this.results.add(0, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                this.db.unlockRead();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onMessagesLoaded(this.results);
            }
        }
    }

    /**
     * Loads every row after a given local id. Unlike OlderLoadTask, the list is newest first and
     * has no size limit.
     */
    public final class NewerLoadTask extends DbTask {
        private List<Message2> results;
        final SessionType category;
        final long categoryId;
        final LoadCallback callback;
        final MessageDatabase db;
        final long messageId;

        public NewerLoadTask(SessionType category, long categoryId, long messageId, MessageDatabase db, LoadCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.category = category;
            this.categoryId = categoryId;
            this.messageId = messageId;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            String[] args = new String[3];
            args[0] = String.valueOf(this.category.value());
            args[1] = String.valueOf(this.categoryId);
            args[2] = String.valueOf(this.messageId);
            this.db.lockRead();
            try {
                SQLiteDatabase session = this.db.openReadable();
                Cursor cursor = null;
                try {
                    cursor = session.rawQuery("SELECT * FROM message WHERE category = ? and categoryID = ? and id > ? and isDeleted != 1  ORDER BY id ASC", args);
                    while (cursor.moveToNext()) {
                        try {
                            Message2 message = new Message2();
                            MessageDao.fillMessage(cursor, message);
                            // The query is ascending and each row is prepended, so the list ends
                            // descending. Example: rows 101, 102 and 103 give [103, 102, 101].
                            this.results.add(0, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                this.db.unlockRead();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onMessagesLoaded(this.results);
            }
        }
    }

    public final class ImageLoadTask extends DbTask {
        private List<Message2> results;
        final SessionType category;
        final long categoryId;
        final LoadCallback callback;
        final MessageDatabase db;

        public ImageLoadTask(SessionType category, long categoryId, MessageDatabase db, LoadCallback callback) {
            super();
            this.results = new ArrayList<Message2>();
            this.category = category;
            this.categoryId = categoryId;
            this.db = db;
            this.callback = callback;
        }

        @Override
        protected final java.lang.Object doInBackground() {
            String[] args = new String[3];
            args[0] = String.valueOf(this.category.value());
            args[1] = String.valueOf(this.categoryId);
            args[2] = String.valueOf(MessageType.IMAGE.value());
            this.db.lockRead();
            try {
                SQLiteDatabase session = this.db.openReadable();
                Cursor cursor = null;
                try {
                    cursor = session.rawQuery("SELECT * FROM message WHERE category = ? and categoryID = ? and messageType = ? and isDeleted != 1  ORDER BY id ASC", args);
                    while (cursor.moveToNext()) {
                        try {
                            Message2 message = new Message2();
                            MessageDao.fillMessage(cursor, message);
                            // Only images whose path has at least 32 characters are kept. Any
                            // exception while reading the image info drops the row. The ascending
                            // query plus prepending leaves the list newest first.
                            if (message.getImageInfo().path.length() >= 32) {
                                this.results.add(0, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                this.db.unlockRead();
            }
            return null;
        }

        @Override
        protected final void onPostExecute() {
            if (this.callback != null) {
                this.callback.onMessagesLoaded(this.results);
            }
        }
    }

    // Runs doInBackground on the executor thread, then onPostExecute on the handler's thread.
    abstract class DbTask implements Runnable {
        private void postResult(java.lang.Object result) {
            handler.post(new PostRunnable(this, result));
        }

        final class PostRunnable implements Runnable {
            final DbTask outer;
            final Object result;

            PostRunnable(DbTask outer, Object result) {
                super();
                this.outer = outer;
                this.result = result;
            }

            @Override
            public final void run() {
                // The posted result is ignored. Each task keeps its own output in fields and reads
                // it here.
                outer.onPostExecute();
            }
        }

        protected abstract java.lang.Object doInBackground();

        protected abstract void onPostExecute();

        /**
         * If doInBackground throws, nothing is posted, onPostExecute never runs, and the caller
         * gets no callback.
         */
        @Override
        public void run() {
            doInBackground();
            handler.post(new PostRunnable(this, null));
        }
    }

    private MessageDao() {
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler();
    }

    private void setContext(android.content.Context context) {
        this.context = context;
    }

    public static MessageDao getInstance() {
        return instance;
    }

    public final MessageDatabase getSession() {
        // A new MessageDatabase is built whenever the login server URL or user id differs from the
        // cached one, and context must be set before the first call. Most tasks capture the
        // instance when they are queued, so work queued before an account switch still goes to the
        // old database.
        if (this.session == null || !this.session.owner.equals(AppConfig.getLoginServerUrl(this.context)) || this.session.ownerId != LoginSession.getInstance().userId) {
            this.session = new MessageDatabase(this.context, AppConfig.getLoginServerUrl(this.context), LoginSession.getInstance().userId);
        }
        return this.session;
    }

    public final void loadMessagesByType(MessageType messageType, LoadCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new UnclickedLoadTask(messageType, db, callback));
    }

    public final void loadUnreadRecent(SessionType category, LoadCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new UnreadRecentTask(category, db, callback));
    }

    private void loadOlderMessages(SessionType category, long categoryId, long messageId, LoadCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new OlderLoadTask(category, categoryId, messageId, db, callback));
    }

    private void loadNewerMessages(SessionType category, long categoryId, long messageId, LoadCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new NewerLoadTask(category, categoryId, messageId, db, callback));
    }

    private void loadImageMessages(SessionType category, long categoryId, LoadCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new ImageLoadTask(category, categoryId, db, callback));
    }

    /**
     * Returns the first non-deleted row with this uuid. Returns null when no row exists or the row
     * fails to map.
     */
    public final Message2 getMessageByUuid(String uuid) {
        Cursor cursor = null;
        Message2 message = null;
        MessageDatabase db = getSession();
        String[] args = new String[1];
        args[0] = uuid;
        db.lockRead();
        try {
            String table = "message";
            String[] cols = null;
            String selection = "uuid = ? and isDeleted != 1 ";
            SQLiteDatabase session = db.openReadable();
            try {
                cursor = session.query(table, cols, selection, args, null, null, null);
                if (cursor.moveToNext()) {
                    try {
                        message = new Message2();
                        fillMessage(cursor, message);
                    } catch (Exception e) {
                        message = null;
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return message;
    }

    public final Message2 getMessageByIds(SessionType category, long messageId) {
        Cursor cursor = null;
        Message2 message = null;
        String[] args = new String[3];
        args[0] = String.valueOf(messageId);
        // Only rows whose splitMessageID is 0 match.
        args[1] = String.valueOf(0);
        args[2] = String.valueOf(category.value());
        MessageDatabase db = getSession();
        db.lockRead();
        try {
            String table = "message";
            String[] cols = null;
            String selection = "messageID = ? and splitMessageID = ? and category = ? and isDeleted != 1 ";
            SQLiteDatabase session = db.openReadable();
            try {
                cursor = session.query(table, cols, selection, args, null, null, null);
                if (cursor.moveToNext()) {
                    try {
                        message = new Message2();
                        fillMessage(cursor, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return message;
    }

    private void loadCallMessages(long messageId, LoadCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new CallLoadTask(messageId, db, callback));
    }

    private void deleteMessages(Collection<Message2> messages, ResultCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new DeleteListTask(db, messages, callback));
    }

    public final void deleteMessage(Message2 message, ResultCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new DeleteOneTask(message, db, callback));
    }

    private void clearCategory(SessionType category, long categoryId) {
        MessageDatabase db = getSession();
        this.executor.execute(new ClearCategoryTask(category, categoryId, db));
    }

    public final void updateReplies(SessionType category, long messageId, String replies, ResultCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new UpdateRepliesTask(replies, messageId, category, db, callback));
    }

    public final void updateStatus(long messageId, String status, ResultCallback callback) {
        MessageDatabase db = getSession();
        this.executor.execute(new UpdateStatusTask(status, messageId, db, callback));
    }

    /**
     * Returns the highest messageID among rows of the category marked isFromRemote, or 0 when the
     * cursor has no row. Rows saved without that flag are ignored.
     */
    public final long getMaxMessageId(SessionType category) {
        Cursor cursor = null;
        long maxId = 0;
        MessageDatabase db = getSession();
        String[] cols = new String[1];
        cols[0] = "MAX(messageID)";
        String[] args = new String[1];
        args[0] = String.valueOf(category.value());
        db.lockRead();
        try {
            String table = "message";
            String selection = "category = ? and isFromRemote = 1 ";
            SQLiteDatabase session = getSession().openReadable();
            try {
                cursor = session.query(table, cols, selection, args, null, null, null);
                if (cursor.moveToNext()) {
                    maxId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return maxId;
    }

    /**
     * Same as getMaxMessageId, narrowed to one conversation.
     */
    public final long getMaxMessageIdInCategory(SessionType category, long categoryId) {
        Cursor cursor = null;
        long maxId = 0;
        MessageDatabase db = getSession();
        String[] cols = new String[1];
        cols[0] = "MAX(messageID)";
        String[] args = new String[2];
        args[0] = String.valueOf(category.value());
        args[1] = String.valueOf(categoryId);
        db.lockRead();
        try {
            String table = "message";
            String selection = "category = ? and categoryID = ?  and isFromRemote = 1 ";
            SQLiteDatabase session = getSession().openReadable();
            try {
                cursor = session.query(table, cols, selection, args, null, null, null);
                if (cursor.moveToNext()) {
                    maxId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return maxId;
    }

    /**
     * Unlike the max lookups, this considers every row of the conversation, including soft-deleted
     * rows and rows not marked isFromRemote.
     */
    private long getMinMessageId(SessionType category, long categoryId) {
        Cursor cursor = null;
        long minId = 0;
        MessageDatabase db = getSession();
        String[] cols = new String[1];
        cols[0] = "MIN(messageID)";
        String[] args = new String[2];
        args[0] = String.valueOf(category.value());
        args[1] = String.valueOf(categoryId);
        db.lockRead();
        try {
            String table = "message";
            String selection = "category = ? and categoryID = ? ";
            SQLiteDatabase session = getSession().openReadable();
            try {
                cursor = session.query(table, cols, selection, args, null, null, null);
                if (cursor.moveToNext()) {
                    minId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return minId;
    }

    /**
     * Counts unread, non-deleted rows of one conversation. Stays 0 if the count cannot be read.
     */
    public final int countUnread(SessionType category, long categoryId) {
        Cursor cursor = null;
        int count = 0;
        String[] args = new String[2];
        args[0] = String.valueOf(category.value());
        args[1] = String.valueOf(categoryId);
        MessageDatabase db = getSession();
        db.lockRead();
        try {
            SQLiteDatabase session = db.openReadable();
            try {
                cursor = session.rawQuery("SELECT Count(ID) FROM message WHERE category = ? and categoryID = ? and isDeleted != 1 and isRead != 1 ", args);
                if (cursor.moveToNext()) {
                    try {
                        count = cursor.getInt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return count;
    }

    public final int countVisible(SessionType category, long categoryId) {
        Cursor cursor = null;
        int count = 0;
        String[] args = new String[2];
        args[0] = String.valueOf(category.value());
        args[1] = String.valueOf(categoryId);
        MessageDatabase db = getSession();
        db.lockRead();
        try {
            SQLiteDatabase session = db.openReadable();
            try {
                cursor = session.rawQuery("SELECT Count(ID) FROM message WHERE category = ? and categoryID = ? and isDeleted != 1 ", args);
                if (cursor.moveToNext()) {
                    try {
                        count = cursor.getInt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return count;
    }

    /**
     * Returns the newest non-deleted row of the conversation by local id, or null when there is
     * none.
     */
    public final Message2 getLatestMessage(SessionType category, long categoryId) {
        Cursor cursor = null;
        Message2 message = null;
        String[] args = new String[3];
        args[0] = String.valueOf(MessageType.CANCELING.value());
        args[1] = String.valueOf(category.value());
        args[2] = String.valueOf(categoryId);
        MessageDatabase db = getSession();
        db.lockRead();
        try {
            String sql = "SELECT * FROM message WHERE messageType != ? and category = ? and categoryID = ? and isDeleted != 1  ORDER BY id DESC LIMIT 1 ";
            SQLiteDatabase session = db.openReadable();
            try {
                cursor = session.rawQuery(sql, args);
                if (cursor.moveToNext()) {
                    try {
                        message = new Message2();
                        fillMessage(cursor, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return message;
    }

    /**
     * Depends on the atMe flag as computed by saveMessageRecord at save time.
     */
    public final int countUnreadAtMe(SessionType category, long categoryId) {
        Cursor cursor = null;
        int count = 0;
        String[] args = new String[2];
        args[0] = String.valueOf(category.value());
        args[1] = String.valueOf(categoryId);
        MessageDatabase db = getSession();
        db.lockRead();
        try {
            SQLiteDatabase session = db.openReadable();
            try {
                cursor = session.rawQuery("SELECT Count(ID) FROM message WHERE category = ? and categoryID = ? and atMe = 1 and isDeleted != 1 and isRead != 1 ", args);
                if (cursor.moveToNext()) {
                    try {
                        count = cursor.getInt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.unlockRead();
        }
        return count;
    }

    private void markRead(SessionType category, long categoryId, long maxMessageId) {
        // A chat with the user's own id is stored under ContactManager.MY_DEVICE_USER_ID. The id
        // is remapped before both the update and the RecentMessageManager clear.
        if (category == SessionType.USER_MESSAGE && categoryId == LoginSession.getInstance().userId) {
            categoryId = ContactManager.MY_DEVICE_USER_ID;
        }
        ContentValues values = new ContentValues();
        values.put("isRead", Boolean.valueOf(true));
        String[] args = new String[3];
        args[0] = String.valueOf(category.value());
        args[1] = String.valueOf(categoryId);
        // Every row of the conversation with messageID up to and including this value is marked
        // read.
        args[2] = String.valueOf(maxMessageId);
        MessageDatabase db = getSession();
        this.executor.execute(new MarkReadTask(db, values, args, category, categoryId));
    }

    public final void saveMessages(List<Message2> messages, ResultCallback callback) {
        this.executor.execute(new SaveListTask(messages, callback));
    }

    /**
     * Runs synchronously on the caller's thread and takes the write lock itself. It calls back
     * before returning and is not queued behind pending executor tasks.
     */
    public final void saveMessage(Message2 message, boolean update, ResultCallback callback) {
        boolean success = saveMessageRecord(null, message, update);
        if (callback != null) {
            callback.onResult(success);
        }
    }

    /**
     * Column names differ from field names. The pairs are id to sendTime (read as int), messageID
     * to senderId, splitMessageID to targetId, sourceMessageID to sid, categoryID to chatId,
     * contentLength to seqNo, status to extra, replies to tipJson, isRead to hidden, isClicked to
     * canceled, tag to localPath, and atSomebody to readState. saveMessageRecord writes the same
     * pairs back, so both methods must change together. Flags are stored as integers, and any
     * non-zero value reads as true.
     */
    private static void fillMessage(Cursor cursor, Message2 message) {
        message.sendTime = cursor.getInt(cursor.getColumnIndex("id"));
        message.senderId = cursor.getLong(cursor.getColumnIndex("messageID"));
        message.targetId = cursor.getLong(cursor.getColumnIndex("splitMessageID"));
        message.sid = cursor.getLong(cursor.getColumnIndex("sourceMessageID"));
        message.sessionType = SessionType.valueOf(cursor.getInt(cursor.getColumnIndex("category")));
        message.chatId = cursor.getLong(cursor.getColumnIndex("categoryID"));
        message.contentType = MessageType.valueOf(cursor.getInt(cursor.getColumnIndex("messageType")));
        message.outgoing = cursor.getInt(cursor.getColumnIndex("isSender")) != 0;
        message.fromUserId = cursor.getLong(cursor.getColumnIndex("senderID"));
        message.setContent(cursor.getString(cursor.getColumnIndex("content")));
        message.seqNo = cursor.getLong(cursor.getColumnIndex("contentLength"));
        message.summary = cursor.getString(cursor.getColumnIndex("notifyContent"));
        message.setExtra(cursor.getString(cursor.getColumnIndex("status")));
        message.tipJson = cursor.getString(cursor.getColumnIndex("replies"));
        message.hidden = cursor.getInt(cursor.getColumnIndex("isRead")) != 0;
        message.canceled = cursor.getInt(cursor.getColumnIndex("isClicked")) != 0;
        message.sent = cursor.getInt(cursor.getColumnIndex("isSendSuccess")) != 0;
        message.sendFailed = cursor.getInt(cursor.getColumnIndex("isSendFail")) != 0;
        message.localPath = cursor.getString(cursor.getColumnIndex("tag"));
        message.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        long timeValue = cursor.getLong(cursor.getColumnIndex("time"));
        message.sendDate = new Date(timeValue);
        UnreadRecords unreadRecords = new UnreadRecords();
        unreadRecords.loadFromJson(cursor.getString(cursor.getColumnIndex("atSomebody")));
        message.readState = unreadRecords;
    }

    /**
     * Inserts or updates one message. A non-null session means the caller already holds the write
     * lock; null means the lock is taken here. Returns false only when sessionType is null.
     * CANCELING messages are not written but still return true.
     */
    private boolean saveMessageRecord(MessageDatabase session, Message2 message, boolean update) {
        boolean success = true;
        if (message.contentType != MessageType.CANCELING) {
            if (message.sessionType == null) {
                success = false;
            } else {
                ContentValues values = new ContentValues();
                // Identity and origin columns are written only on insert, so an update never
                // changes them.
                if (!update) {
                    values.put("splitMessageID", Long.valueOf(message.targetId));
                    values.put("category", Integer.valueOf(message.sessionType.value()));
                    values.put("categoryID", Long.valueOf(message.chatId));
                    values.put("time", Long.valueOf(message.sendDate.getTime()));
                    values.put("isSender", Boolean.valueOf(message.outgoing));
                    values.put("senderID", Long.valueOf(message.fromUserId));
                    values.put("notifyContent", message.summary);
                    values.put("uuid", message.uuid);
                }
                values.put("messageType", Integer.valueOf(message.contentType.value()));
                values.put("messageID", Long.valueOf(message.senderId));
                // sourceMessageID is written only when positive, so saving with sid 0 keeps any
                // stored value.
                if (message.sid > 0) {
                    values.put("sourceMessageID", Long.valueOf(message.sid));
                }
                long myUserId = LoginSession.getInstance().userId;
                // Example with own id 42: a message from user 7 whose readState holds 0 or 42
                // gives true. The same readState on a message from 42 gives false.
                values.put("atMe", Boolean.valueOf(message.readState != null && message.fromUserId != myUserId && (message.readState.containsUser(0L) || message.readState.containsUser(myUserId))));
                values.put("atSomebody", message.getReadState().records.toJSONString());
                values.put("content", message.content);
                values.put("contentLength", Long.valueOf(message.seqNo));
                values.put("status", message.extra);
                values.put("replies", message.tipsToJson());
                values.put("isRead", Boolean.valueOf(message.hidden));
                values.put("isClicked", Boolean.valueOf(message.isCanceled()));
                values.put("isSendSuccess", Boolean.valueOf(message.sent));
                values.put("isSendFail", Boolean.valueOf(message.sendFailed));
                values.put("tag", message.localPath);
                values.put("isDeleted", Boolean.valueOf(false));
                // isFromRemote is only ever set to true here and never cleared. getMaxMessageId
                // and getMaxMessageIdInCategory rely on it.
                if (message.ended) {
                    values.put("isFromRemote", Boolean.valueOf(true));
                }
                MessageDatabase db = session;
                if (session == null) {
                    db = getSession();
                    db.lockWrite();
                }
                try {
                    SQLiteDatabase writableDb = db.openWritable();
                    // A row with the same server ids already exists: update it instead of inserting a duplicate.
                    if (!update && message.senderId > 0 && existsMessage(writableDb, message.senderId, message.targetId)) {
                        update = true;
                        getClass().getName();
                        StringBuilder sb = new StringBuilder("saveMessage exists ");
                        sb.append(message.uuid).append(message.content).append(message.senderId);
                        Logger2.ignoreTrace();
                        // Dropping isDeleted keeps a soft-deleted row deleted when the same
                        // message is saved again. messageType and time keep their stored values.
                        values.remove("isDeleted");
                        values.remove("messageType");
                        values.remove("time");
                    }
                    long messageId;
                    if (update) {
                        // uuid is never rewritten by an update.
                        values.remove("uuid");
                        String where;
                        String[] args;
                        // Ended messages are matched by their server ids. Others are matched by
                        // uuid, so their row must already carry that uuid.
                        if (message.ended) {
                            where = "messageID = ? AND splitMessageID = ? ";
                            args = new String[2];
                            args[0] = String.valueOf(message.senderId);
                            args[1] = String.valueOf(message.targetId);
                        } else {
                            where = "uuid = ?";
                            args = new String[1];
                            args[0] = message.uuid;
                        }

                        getClass().getName();
                        StringBuilder sb = new StringBuilder("saveMessage update ");
                        sb.append(message.uuid).append(message.content).append(message.senderId).append(" result = ");
                        // The update itself runs inside this log line, so removing the line would
                        // drop the write.
                        sb.append(writableDb.update("message", values, where, args));
                        Logger2.ignoreTrace();
                    } else {
                        // The row id returned by insert is only logged.
                        messageId = writableDb.insert("message", null, values);

                        getClass().getName();
                        StringBuilder sb = new StringBuilder("saveMessage insert ");
                        sb.append(message.uuid).append(message.content).append(message.senderId).append(" result = ").append(messageId);
                        Logger2.ignoreTrace();
                    }
                } finally {
                    // Releases only a lock that this method took itself.
                    if (session == null) {
                        db.unlockWrite();
                    }
                }
            }
        }
        return success;
    }

    /**
     * With a non-null session, the caller must already hold a lock; with null, a read lock is
     * taken here. The match ignores both category and isDeleted.
     */
    private boolean existsMessage(SQLiteDatabase session, long messageId, long splitMessageId) {
        Cursor cursor = null;
        boolean exists = false;
        String[] cols = new String[1];
        cols[0] = "id";
        String[] args = new String[2];
        args[0] = String.valueOf(messageId);
        args[1] = String.valueOf(splitMessageId);
        MessageDatabase db = getSession();
        SQLiteDatabase sess = session;
        if (session == null) {
            db.lockRead();
        }

        try {
            if (session == null) {
                sess = db.openReadable();
            }
            try {
                cursor = sess.query("message", cols, "messageID = ? and splitMessageID = ?", args, null, null, null);
                if (cursor.moveToNext()) {
                    exists = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            if (session == null) {
                db.unlockRead();
            }
        }
        return exists;
    }
}
