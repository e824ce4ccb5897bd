/*
 * Marks one moment's row deleted and synced (isDeleted 1, syncState 1). That removes it both from
 * the normal queries, which skip isDeleted 1, and from UnsyncedDeletedMomentLoader, which wants
 * syncState 0. The update runs on a background thread under the write lock.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class MarkDeletionConfirmedTask extends AsyncTask<Object, Object, Object> {
    final MomentDatabase database;
    final Moment moment;
    final MomentsCallbacks.BooleanCallback callback;

    MarkDeletionConfirmedTask(MomentDatabase database, Moment moment) {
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
            values.put("isDeleted", Integer.valueOf(1));
            values.put("syncState", Integer.valueOf(1));
            String selection;
            String[] selectionArgs;
            // A moment without a uniqueId is matched by its row Id, which fillMoment stores in
            // shareType. If no row matches, the update changes nothing and still counts as
            // success.
            if (moment.uniqueId == null) {
                selection = "Id = ? ";
                selectionArgs = new String[]{String.valueOf(moment.shareType)};
            } else {
                selection = "uuid = ? ";
                selectionArgs = new String[]{moment.uniqueId};
            }

            new StringBuilder("deletedMoment result = ").append(db.update("moments", values, selection, selectionArgs));
        } catch (Exception e) {
            new StringBuilder("deletedMoment fail = ").append(e.toString());
            e.printStackTrace();
            return new Boolean(false);
        } finally {
            database.writeLock.unlock();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        // The constructor always sets callback to null, so nothing is reported back.
        if(callback != null){
            callback.onChanged(o == null);
        }
    }
}
