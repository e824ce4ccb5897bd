/*
 * Collects up to ten rows flagged deleted but not yet synced (isDeleted 1, syncState 0), the state
 * MarkDeletionPendingTask writes. The query runs on a worker thread under the read lock, through a
 * readable handle opened by the caller. The rows go to callback.onListLoaded on the main thread.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

final class UnsyncedDeletedMomentLoader extends AsyncTask {
    final MomentDatabase database;
    final int limit = 10;
    final SQLiteDatabase readableDatabase;
    final MomentsCallbacks.ListCallback callback;

    UnsyncedDeletedMomentLoader(MomentDatabase database, SQLiteDatabase readableDatabase, MomentsCallbacks.ListCallback callback) {
        super();
        this.database = database;
        this.readableDatabase = readableDatabase;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        // The query returns the highest cursorIds first.
        String sql = "SELECT * FROM moments WHERE isDeleted = 1 AND syncState = 0 ORDER BY cursorId DESC LIMIT " + this.limit;
        this.database.readLock.lock();

        try {
            cursor = this.readableDatabase.rawQuery(sql, (String[])null);

            while(cursor.moveToNext()) {
                try {
                    // Adding each row at index 0 leaves the list ascending by cursorId. The group
                    // name is null, and a failure yields an empty or partial list.
                    list.add(0, MomentDatabase.readMoment((String)null, cursor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.database.readLock.unlock();
        }

        return list;
    }

    @Override
    protected final void onPostExecute(Object o) {
        final List list = (List) o;
        callback.onListLoaded(list);
    }
}
