/*
 * Keeps one row per moment of the current user's comment data in a per-user SQLite file: the
 * server comments and the pending comments as text, plus a syncState flag where 1 means synced and
 * 0 means waiting. Reads run on the caller's thread under the shared read lock. saveComments and
 * onSyncFinished write from AsyncTask background threads under the exclusive write lock, so a read
 * waits while a write is in progress. A sync round saves rows with updateSyncState set, then
 * onSyncFinished marks rows that still hold pending comments as waiting again.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final public class CommentDatabase extends SQLiteOpenHelper {
    /**
     * readLock and writeLock both come from this one lock, so concurrent readers share access and
     * a writer excludes readers and other writers.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final Lock readLock;
    private final Lock writeLock;
    String userId;

    private String getUserId() {
        return userId;
    }

    /**
     * The file name is the MD5 of the lowercased userId plus "_comments.db", so ids that differ
     * only in case share one file, and a null userId fails at once. WAL is enabled through a
     * separate open of that same file before the helper opens it; SQLite keeps WAL mode in the
     * file, so the helper's later connections use it. A failure there is only printed and
     * construction continues.
     */
    public CommentDatabase(Context context, String userId) {
        super(context, Md5Util.md5(userId.toLowerCase()) + "_comments.db", null, 1);
        this.readLock = this.rwLock.readLock();
        this.writeLock = this.rwLock.writeLock();

        try {
            SQLiteDatabase database = context.openOrCreateDatabase(Md5Util.md5(userId.toLowerCase()) + "_comments.db", Context.MODE_PRIVATE, null);
            database.enableWriteAheadLogging();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.userId = userId;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // saveComments' replace matches rows on momentUUID. syncState defaults to 1, so a row
        // written without that column counts as synced.
        database.execSQL("CREATE TABLE comments ( momentUUID varchar(32) primary key, momentID bigint, comments text, myComments text, syncState integer DEFAULT 1 );");
        database.execSQL("CREATE UNIQUE INDEX comments_momentUUID ON comments(momentUUID);");
        database.execSQL("CREATE INDEX comments_syncState ON comments(syncState);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Returns the stored list for one moment UUID, or null when there is no row or the row fails
     * to convert. momentUUID is the primary key, so the loop sees at most one row. The cursor is
     * closed before the read lock is released.
     */
    public final CommentList getComments(String momentUuid) {
        Cursor cursor = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String sql = "SELECT * FROM comments WHERE momentUUID = ?";
        this.readLock.lock();
        CommentList comments = null;

        try {
            try {
                cursor = database.rawQuery(sql, new String[]{momentUuid});
                while (cursor.moveToNext()) {
                    try {
                        comments = fromCursor(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.readLock.unlock();
        }

        return comments;
    }

    /**
     * Reads the four columns by name, so the cursor must be on a row that selects all of them, as
     * SELECT * on comments does.
     */
    @NonNull
    public static CommentList fromCursor(Cursor cursor) {
        return new CommentList(cursor.getString(cursor.getColumnIndex("momentUUID")), cursor.getLong(cursor.getColumnIndex("momentID")), cursor.getString(cursor.getColumnIndex("comments")), cursor.getString(cursor.getColumnIndex("myComments")));
    }

    /**
     * Nothing is written for a null list, and the callback gets false at once on the calling
     * thread. Otherwise the write runs on an AsyncTask, so this must be called where
     * AsyncTask.execute is allowed, and the callback gets the result later in onPostExecute.
     */
    public final void saveComments(String momentUuid, long momentId, CommentList commentList, boolean updateSyncState, boolean synced, CommentCallbacks.SaveCallback callback) {
        if (commentList == null) {
            if (callback != null) {
                callback.onSaved(false);
            }
        } else {
            (new AsyncTask<Object, Object, Object>() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    Boolean result = null;
                    int unsyncedState = 0;
                    CommentDatabase.this.writeLock.lock();
                    try {
                        SQLiteDatabase database = CommentDatabase.this.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("momentUUID", momentUuid);
                        values.put("momentID", momentId);
                        if (commentList != null) {
                            values.put("comments", commentList.getCommentsJson());
                        }

                        if (commentList != null) {
                            values.put("myComments", commentList.getPendingJson());
                        }

                        // replace deletes the old row and inserts a new one. Leaving syncState out
                        // therefore stores the default 1 instead of keeping the previous state.
                        // With updateSyncState set, synced stores 1 and unsynced stores 0.
                        if (updateSyncState) {
                            values.put("syncState", synced ? 1 : unsyncedState);
                        }

                        long rowId = database.replace("comments", null, values);
                        new StringBuilder("saveComments momentId = ").append(momentId).append(" moments = ").append(commentList.getCommentsJson()).append(" result = ").append(rowId);
                    } catch (Exception e) {
                        new StringBuilder("saveComments momentId = ").append(momentId).append(" fail = ").append(e.toString());
                        e.printStackTrace();
                        return new Boolean(false);
                    } finally {
                        CommentDatabase.this.writeLock.unlock();
                    }

                    // Null signals success and Boolean false signals failure, so onPostExecute's
                    // result == null test gives onSaved(true) whenever no exception was thrown.
                    return result;
                }

                @Override
                protected final void onPostExecute(Object result) {
                    if (callback != null) {
                        callback.onSaved(result == null);
                    }

                }
            }).execute();
        }
    }

    /**
     * 从数据库加载评论等未加载完成的数据
     * @param callback
     */
    private void loadUnsyncedComments(CommentCallbacks.CommentsCallback callback) {
        new UnsyncedCommentLoader(this, callback).execute();
    }

    /**
     * Ends a sync round: a row whose replace marked it synced while it still holds pending
     * comments (another request of the round failed) is queued again. Runs after the writes
     * already started, in order.
     */
    final void onSyncFinished(boolean success) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected final Object doInBackground(Object[] params) {
                CommentDatabase.this.writeLock.lock();
                try {
                    ContentValues values = new ContentValues();
                    values.put("syncState", 0);
                    // Only rows flagged 1 with a non-empty myComments change. For example, a row
                    // saved as synced that still holds a pending comment goes back to 0, while a
                    // synced row with empty myComments stays 1. The write lock keeps this update
                    // from interleaving with saveComments writes.
                    CommentDatabase.this.getWritableDatabase().update("comments", values, "syncState = 1 AND myComments IS NOT NULL AND myComments != ''", null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    CommentDatabase.this.writeLock.unlock();
                }
                return null;
            }
        }.execute();
    }
}
