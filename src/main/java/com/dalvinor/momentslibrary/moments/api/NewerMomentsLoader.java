/*
 * Loads up to ten non-deleted moments whose row Id is above an anchor, optionally limited to one
 * tag. The work runs on a worker thread under the store's read lock, and the list goes to
 * callback.onListLoaded on the main thread. The query is tried first with the instr() tag clause
 * and falls back to LIKE through the shared instrSupported flag on MomentDatabase.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public final class NewerMomentsLoader extends AsyncTask {
    final MomentDatabase database;
    final long anchorId;
    /**
     * Page size, fixed at 10 for this loader.
     */
    final int limit = 10;
    final long tagId;
    final SQLiteDatabase readableDatabase;
    final String groupName;
    final MomentsCallbacks.ListCallback callback;

    public NewerMomentsLoader(MomentDatabase database, long anchorId, long tagId, SQLiteDatabase readableDatabase, String groupName, MomentsCallbacks.ListCallback callback) {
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
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        // The anchor is compared with Id, while the order and LIMIT use cursorId. The page
        // therefore holds the ten highest cursorIds among rows after the anchor.
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND Id > " + this.anchorId;
        String orderClause = " ORDER BY cursorId DESC LIMIT " + this.limit;
        this.database.readLock.lock();

        try {
            String silentTagClause = "";
            String tagClause = "";
            // A tagId of zero or less leaves both tag clauses empty and loads every tag.
            if (this.tagId > 0) {
                silentTagClause = MomentDatabase.buildTagInstrClause(this.tagId);
                tagClause = MomentDatabase.tagLikeClause(this.tagId);
            }

            if (this.database.instrSupported) {
                try {
                    cursor = this.readableDatabase.rawQuery(sql + silentTagClause + orderClause, (String[])null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    // Clearing the shared flag makes the next block run the LIKE query now and
                    // makes every later query in the store skip instr().
                    this.database.instrSupported = false;
                }
            }

            if (!this.database.instrSupported) {
                cursor = this.readableDatabase.rawQuery(sql + tagClause + orderClause, (String[])null);
            }

            while(cursor.moveToNext()) {
                try {
                    // Inserting at index 0 reverses the DESC order: rows read with cursorIds 30,
                    // 20, 10 end up as [10, 20, 30]. A row that fails to map is skipped.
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

        // On a failure the list holds whatever rows were read before it, possibly none; it is
        // never null.
        return list;
    }

    @Override
    protected final void onPostExecute(Object o) {
        final List list = (List) o;
        callback.onListLoaded(list);
    }
}
