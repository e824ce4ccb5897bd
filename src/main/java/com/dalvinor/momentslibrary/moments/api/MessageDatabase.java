/*
 * Stores moment notices for the current user in a per-user SQLite file, one row per server
 * cursorID, keeping each notice's raw JSON so it can be rebuilt. SaveMessagesTask does the saving
 * on an AsyncTask thread under the write lock. The query methods run on the calling thread under
 * the read lock and return or deliver their results before releasing it. Rows are rebuilt through
 * fromCursor. Saving and loadMessages drop notices whose moment MomentsManager cannot find, and
 * attach the found moment to each notice they keep. A higher cursorID means newer, which the
 * queries use for ordering and for the "after" filters.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.dalvinor.momentslibrary.moments.api.MessageCallbacks.BooleanCallback;
import com.dalvinor.momentslibrary.moments.api.MessageCallbacks.MessagesCallback;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MessageDatabase extends SQLiteOpenHelper {
    public final Lock readLock;
    final Lock writeLock;
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    String userId;

    private String getUserId() {
        return userId;
    }

    /**
     * Uses the same per-user naming and WAL setup as the comment store, with the suffix
     * "_messages.db". A null userId fails in toLowerCase.
     */
    public MessageDatabase(Context context, String userId) {
        super(context, Md5Util.md5(userId.toLowerCase()) + "_messages.db", null, 1);
        this.readLock = this.rwLock.readLock();
        this.writeLock = this.rwLock.writeLock();

        try {
            SQLiteDatabase database = context.openOrCreateDatabase(Md5Util.md5(userId.toLowerCase()) + "_messages.db", Context.MODE_PRIVATE, null);
            database.enableWriteAheadLogging();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.userId = userId;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // cursorID is the primary key, so a replace with an existing cursorID overwrites that
        // notice. momentID and type are separate columns so a cancelled praise can be deleted by
        // moment and type.
        database.execSQL("CREATE TABLE messages ( cursorID bigint primary key, momentID bigint, type integer, originalContent text  );");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * The save runs in the background, and the callback gets true only if at least one notice was
     * written.
     */
    private void saveMessages(List<MomentNotice> messages, BooleanCallback callback) {
        (new SaveMessagesTask(this, messages, callback)).execute();
    }

    /**
     * Rebuilds the notice from the stored JSON alone, ignoring the other columns. Malformed JSON
     * throws, and each caller catches that per row.
     */
    public static MomentNotice fromCursor(Cursor cursor) {
        return new MomentNotice(JSON.parseObject(cursor.getString(cursor.getColumnIndex("originalContent"))));
    }

    /**
     * Delivers notices newer than cursorId, newest first, and skips any whose moment is unknown.
     * For example, stored cursors 5, 7 and 9 with cursorId 6 give 9, then 7. cursorId is a long,
     * so concatenating it adds only digits to the SQL. The callback runs synchronously on this
     * thread while the read lock is held.
     */
    private void loadMessages(long cursorId, MessagesCallback callback) {
        String sql = "SELECT * FROM messages WHERE cursorID > " + cursorId + " ORDER BY cursorID DESC ";
        this.readLock.lock();

        try {
            Cursor cursor = null;

            try {
                cursor = this.getReadableDatabase().rawQuery(sql, null);
                ArrayList<MomentNotice> messages = new ArrayList<>();

                while (cursor.moveToNext()) {
                    try {
                        MomentNotice notice = fromCursor(cursor);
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
            this.readLock.unlock();
        }

    }

    /**
     * Returns the row with the highest cursorID, or null if the table is empty or that row fails
     * to parse. No older row is tried and no moment is attached.
     */
    public final MomentNotice getLatestMessage() {
        MomentNotice latest = null;
        this.readLock.lock();

        try {
            Cursor cursor = null;

            try {
                cursor = this.getReadableDatabase().rawQuery("SELECT * FROM messages ORDER BY cursorID DESC LIMIT 1", null);
                if (cursor.moveToNext()) {
                    try {
                        latest = fromCursor(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return latest;
        } finally {
            this.readLock.unlock();
        }

    }

    /**
     * Counts the rows newer than cursorId, and returns 0 when there are none. For example, stored
     * cursors 5, 7 and 9 with cursorId 6 give 2.
     */
    public final int countMessagesAfter(long cursorId) {
        String sql = "SELECT Count(cursorID) FROM messages WHERE cursorID > " + cursorId;
        this.readLock.lock();

        try {
            Cursor cursor = null;

            try {
                cursor = this.getReadableDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    try {
                        return cursor.getInt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return 0;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns 0 for an empty table, and also when reading the value throws.
     */
    public final long getLatestCursorId() {
        long cursorId = 0L;
        this.readLock.lock();

        try {
            Cursor cursor = null;

            try {
                cursor = this.getReadableDatabase().rawQuery("SELECT cursorID FROM messages ORDER BY cursorID DESC LIMIT 1", null);
                if (cursor.moveToNext()) {
                    try {
                        cursorId = cursor.getLong(0);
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
            this.readLock.unlock();
        }

        return cursorId;
    }

    /**
     * Holds the batch and callback for one background save. The list is sorted in place, so the
     * order of the caller's list changes.
     */
    static final class SaveMessagesTask extends AsyncTask<Object, Object, Object> {
        final MessageDatabase owner;
        final List messages;
        final BooleanCallback callback;

        SaveMessagesTask(MessageDatabase owner, List messages, BooleanCallback callback) {
            this.owner = owner;
            this.messages = messages;
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean saved = false;
            this.owner.writeLock.lock();
            try {
                SQLiteDatabase database = this.owner.getWritableDatabase();
                // Ascending cursor order applies notices in the order they happened. A praise at
                // cursor 10 is stored before a cancel at cursor 12 for the same moment deletes it;
                // in the reverse order the praise would be left in place.
                Collections.sort(this.messages, new CursorIdComparator(this));
                Iterator iterator = this.messages.iterator();

                while (iterator.hasNext()) {
                    MomentNotice notice = (MomentNotice) iterator.next();
                    // Notices whose moment is not in MomentsManager are skipped entirely, cancels
                    // included.
                    notice.moment = MomentsManager.getInstance().getMomentById(notice.newsId);
                    if (notice.moment != null) {
                        // a cancelled praise removes the stored praise notice of that moment
                        if (notice.type == MomentNotice.NoticeType.CANCEL_PRAISE) {
                            String[] whereArgs = new String[]{String.valueOf(notice.newsId), String.valueOf(MomentNotice.NoticeType.PRAISE.value())};
                            // The delete removes every PRAISE row of that moment. The cancel
                            // itself is not stored and does not set saved.
                            database.delete("messages", "momentID = ? AND type = ? ", whereArgs);
                            continue;
                        }

                        try {
                            ContentValues values = new ContentValues();
                            values.put("cursorID", notice.cursorId);
                            values.put("momentID", notice.newsId);
                            values.put("type", notice.type.value());
                            values.put("originalContent", notice.rawJson);
                            // A duplicate cursorID in the batch overwrites the earlier row, so the
                            // later notice wins. An exception here is caught for that notice
                            // alone, so the rest of the batch still saves.
                            long rowId = database.replace("messages", null, values);
                            new StringBuilder("saveAlertMessage momentId = ").append(notice.newsId).append(" result = ").append(rowId);
                            saved = true;
                        } catch (Exception e) {
                            new StringBuilder("saveAlertMessage momentId = ").append(notice.newsId).append(" fail = ").append(e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                this.owner.writeLock.unlock();
            }

            Object result;
            // saved becomes true once any replace goes through, so a batch of only cancels or
            // unknown moments reports failure. Null is the success value that onPostExecute tests
            // for.
            if (saved) {
                result = null;
            } else {
                result = new Boolean(false);
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (this.callback != null) {
                this.callback.onResult(result == null);
            }

        }

        static final class CursorIdComparator implements Comparator {
            final SaveMessagesTask outer;

            CursorIdComparator(SaveMessagesTask outer) {
                this.outer = outer;
            }

            @Override
            public final int compare(Object first, Object second) {
                return compareByCursor((MomentNotice) first, (MomentNotice) second);
            }

            /**
             * Compares with > instead of subtracting, because the difference of two longs cannot
             * be returned as an int without overflow or truncation.
             */
            private static int compareByCursor(MomentNotice first, MomentNotice second) {
                return first.cursorId > second.cursorId ? 1 : (second.cursorId > first.cursorId ? -1 : 0);
            }
        }
    }
}
