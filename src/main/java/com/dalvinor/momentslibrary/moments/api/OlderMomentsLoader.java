/*
 * Loads the page of up to ten non-deleted moments just below an anchor row Id, optionally for one
 * tag. The work runs on a worker thread under the read lock, and the page goes to
 * callback.onListLoaded on the main thread. Tag filtering tries instr() first and switches to LIKE
 * through MomentDatabase's shared instrSupported flag when SQLite rejects it.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

final class OlderMomentsLoader extends AsyncTask {
    final MomentDatabase database;
    final int limit = 10;
    final long anchorId;
    final long tagId;
    final SQLiteDatabase readableDatabase;
    final String groupName;
    final MomentsCallbacks.ListCallback callback;

    OlderMomentsLoader(MomentDatabase database, long anchorId, long tagId, SQLiteDatabase readableDatabase, String groupName, MomentsCallbacks.ListCallback callback) {
        super();
        this.database = database;
        this.anchorId = anchorId;
        this.tagId = tagId;
        this.readableDatabase = readableDatabase;
        this.groupName = groupName;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Sized to the page limit, since the query returns at most ten rows.
        ArrayList list = new ArrayList(this.limit);
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND Id < " + this.anchorId;
        // Unlike NewerMomentsLoader this orders by Id. With anchor 50 it reads the ten rows with
        // the highest Ids under 50, such as 49 down to 40 when none are deleted.
        String orderClause = " ORDER BY Id DESC LIMIT " + this.limit;
        Cursor cursor = null;
        this.database.readLock.lock();

        try {
            String silentTagClause = "";
            String tagClause = "";
            // A tagId of zero or less leaves both tag clauses empty.
            if (this.tagId > 0L) {
                silentTagClause = MomentDatabase.buildTagInstrClause(this.tagId);
                tagClause = MomentDatabase.tagLikeClause(this.tagId);
            }

            if (this.database.instrSupported) {
                try {
                    cursor = this.readableDatabase.rawQuery(sql + silentTagClause + orderClause, (String[])null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    // Clearing the flag makes the next block run the LIKE query now and makes
                    // every later query in the store skip instr().
                    this.database.instrSupported = false;
                }
            }

            if (!this.database.instrSupported) {
                cursor = this.readableDatabase.rawQuery(sql + tagClause + orderClause, (String[])null);
            }

            while(cursor.moveToNext()) {
                try {
                    // Adding at index 0 turns the descending read into ascending order, for
                    // example 40 up to 49. Rows that fail to map are left out.
                    list.add(0, MomentDatabase.readMoment(this.groupName, cursor));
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

        // On a failure the list holds the rows read so far, possibly none; it is never null.
        return list;
    }

    @Override
    protected final void onPostExecute(Object o) {
        final List list = (List) o;
        callback.onListLoaded(list);
    }
}
