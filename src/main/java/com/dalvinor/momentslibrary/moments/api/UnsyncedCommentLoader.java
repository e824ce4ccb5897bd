package com.dalvinor.momentslibrary.moments.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.CommentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads up to 10 rows with syncState 0 (pending comment changes) off the main thread and hands
 * them to the callback on the main thread.
 */
public final class UnsyncedCommentLoader extends AsyncTask<Object, Object, List<CommentList>> {
    private final int limit = 10;
    final CommentDatabase database;
    final CommentCallbacks.CommentsCallback callback;

    public UnsyncedCommentLoader(CommentDatabase database, CommentCallbacks.CommentsCallback callback) {
        this.database = database;
        this.callback = callback;
    }

    @Override
    protected final List<CommentList> doInBackground(Object[] params) {
        return this.queryUnsyncedComments();
    }

    @Override
    protected final void onPostExecute(List<CommentList> commentLists) {
        callback.onLoaded(commentLists);
    }

    private List<CommentList> queryUnsyncedComments() {
        ArrayList<CommentList> commentLists = new ArrayList<>();
        String sql = "SELECT * FROM comments WHERE syncState = 0 LIMIT " + this.limit;
        SQLiteDatabase db = database.getReadableDatabase();
        database.readLock.lock();

        try {
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    try {
                        CommentList commentList = CommentDatabase.fromCursor(cursor);
                        commentLists.add(0, commentList);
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
            database.readLock.unlock();
        }

        return commentLists;
    }
}
