/*
 * Sets syncState to -1 on the row whose uuid matches the moment, on a background thread under the
 * write lock. fillMoment reads -1 back as moment.pinned. The row also drops out of
 * UnsyncedMomentLoader, which only selects syncState 0.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class MarkPublishFailedTask extends AsyncTask<Object, Object, Object> {
    final MomentDatabase database;
    final Moment moment;
    final MomentsCallbacks.BooleanCallback callback;

    MarkPublishFailedTask(MomentDatabase database, Moment moment) {
        super();
        this.database = database;
        this.moment = moment;
        this.callback = null;
    }

    @Override
    protected final Object doInBackground(Object[] os) {
        database.writeLock.lock();
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("syncState", Integer.valueOf(-1));
            // Unlike the update tasks there is no Id fallback, so the moment needs a uniqueId to
            // match a row. Zero matched rows still counts as success.
            String[] selectionArgs = new String[]{moment.uniqueId};
            new StringBuilder("publishMomentFail result = ")
                    .append(db.update("moments", values, "uuid = ? ", selectionArgs));
        } catch (Exception e) {
            new StringBuilder("publishMomentFail fail = ").append(e.toString());
            e.printStackTrace();
            return new Boolean(false);
        } finally {
            database.writeLock.unlock();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        // callback is always null from this constructor, so nothing is reported.
        if(callback != null){
            callback.onChanged(o == null);
        }
    }
}
