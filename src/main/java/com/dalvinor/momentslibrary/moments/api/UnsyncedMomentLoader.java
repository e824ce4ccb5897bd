/*
 * Collects up to ten non-deleted moments still at syncState 0, the state InsertPendingMomentTask
 * writes. The query runs on a worker thread under the read lock, and the list goes to
 * callback.onListLoaded on the main thread.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

final class UnsyncedMomentLoader extends AsyncTask {
    final MomentDatabase database;
    final int limit = 10;
    final MomentsCallbacks.ListCallback callback;

    UnsyncedMomentLoader(MomentDatabase database, MomentsCallbacks.ListCallback callback) {
        super();
        this.database = database;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The readable handle is opened on the worker thread before the lock is taken.
        SQLiteDatabase db = this.database.getReadableDatabase();
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND syncState = 0 ORDER BY cursorId DESC LIMIT " + this.limit;
        this.database.readLock.lock();

        try {
            cursor = db.rawQuery(sql, (String[])null);

            while(cursor.moveToNext()) {
                try {
                    // Adding at index 0 leaves the list in ascending cursorId order. A query
                    // failure is swallowed and yields an empty or partial list.
                    list.add(0, MomentDatabase.readMoment((String)null, cursor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignore) {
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
