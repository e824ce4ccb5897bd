/*
 * Inserts one locally created moment as a pending row with isDeleted 0 and syncState 0.
 * UnsyncedMomentLoader keeps listing it until MarkPublishedTask or MarkPublishFailedTask changes
 * its syncState. The insert runs on a background thread under the write lock. The optional
 * callback gets true whenever no exception reached the catch.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

public final class InsertPendingMomentTask extends AsyncTask<Object, Object, Object> {
    final MomentDatabase database;
    final Moment moment;
    final MomentsCallbacks.BooleanCallback callback;

    public InsertPendingMomentTask(MomentDatabase database, Moment moment, MomentsCallbacks.BooleanCallback callback) {
        super();
        this.database = database;
        this.moment = moment;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] os) {
        database.writeLock.lock();
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("uuid", moment.uniqueId);
            values.put("cursorId", Long.valueOf(moment.cursorId));
            values.put("momentId", Long.valueOf(moment.newsId));
            values.put("writerId", moment.author.openId);
            values.put("publishDate", Long.valueOf(moment.createTime.getTime()));
            values.put("moment", moment.toJson());
            values.put("tags", moment.getTagIdsString());
            // The version and count columns are not put, so they take the schema default of 0.
            values.put("isDeleted", Integer.valueOf(0));
            values.put("syncState", Integer.valueOf(0));
            // A uuid already in the table breaks the unique index, and no second row is added.
            new StringBuilder("publishMoment result = ").append(db.insert("moments", null, values));
        } catch (Exception e) {
            new StringBuilder("publishMoment fail = ").append(e.toString());
            e.printStackTrace();
            return new Boolean(false);
        } finally {
            database.writeLock.unlock();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        if(callback != null){
            // A null return from doInBackground means success, so the callback receives true;
            // Boolean false from the catch gives false.
            callback.onChanged(o == null);
        }
    }
}
