/*
 * Writes a batch of moments into the moments table on a background thread as fully synced rows
 * (syncState 1), then reports the outcome to an optional callback on the main thread. The whole
 * batch runs under the store's write lock, which keeps out the finders and loaders that hold the
 * read lock. doInBackground returns null on success and Boolean false when an exception escapes
 * the loop. onPostExecute turns that into callback.onChanged(o == null).
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class InsertMomentsTask extends AsyncTask<Object, Object, Object> {
    final MomentDatabase database;
    final List moments;
    final MomentsCallbacks.BooleanCallback callback;

    InsertMomentsTask(MomentDatabase database, List moments, MomentsCallbacks.BooleanCallback callback) {
        super();
        this.database = database;
        this.moments = moments;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] os) {
        // The lock is taken before the try, so the finally only releases a lock this thread
        // actually holds.
        database.writeLock.lock();
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // Sorts the caller's own list in place, ascending by cursorId. Rows are therefore
            // inserted lowest cursorId first, and their autoincrement Id values rise with cursorId
            // within the batch. This matters because OlderMomentsLoader pages by Id.
            Collections.sort(moments, new MomentCursorIdComparator(this));
            Iterator iterator = moments.iterator();

            while(iterator.hasNext()) {
                Moment moment = (Moment) iterator.next();
                ContentValues values = new ContentValues();
                values.put("uuid", moment.uniqueId);
                values.put("cursorId", Long.valueOf(moment.cursorId));
                values.put("momentId", Long.valueOf(moment.newsId));
                values.put("writerId", moment.author.openId);
                values.put("publishDate", Long.valueOf(moment.createTime.getTime()));
                values.put("moment", moment.toJson());
                values.put("tags", moment.getTagIdsString());
                values.put("isDeleted", Integer.valueOf(moment.removed ? 1 : 0));
                // Every row from this batch is marked synced, whereas InsertPendingMomentTask
                // writes 0 for a locally created moment.
                values.put("syncState", Integer.valueOf(1));
                values.put("ver", Long.valueOf(moment.getSequenceIfValid()));
                values.put("praiseVer", Long.valueOf(moment.localVersion));
                values.put("praiseCount", Long.valueOf(moment.position));
                values.put("commentVer", Long.valueOf(moment.syncStatus));
                values.put("commentCount", Long.valueOf(moment.retryCount));
                values.put("contentVer", Long.valueOf(moment.serverOffset));

                // A constraint failure on one row, such as a uuid already held by the unique
                // index, is swallowed so the remaining moments are still inserted.
                try {
                    new StringBuilder("saveMoments ").append(moment.content).append(" result = ")
                            .append(db.insert("moments", null, values));
                } catch (SQLiteConstraintException e) {
                    // uuid already stored
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Boolean(false);
        } finally {
            database.writeLock.unlock();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        // The callback is optional; when it is null the result is simply dropped.
        if(callback != null){
            callback.onChanged(o == null);
        }
    }
}
