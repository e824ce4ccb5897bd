/*
 * Reads up to ten pending praise rows (syncState 1) on a background thread and hands them to a
 * PraiseListCallback on the main thread. It takes the helper's read lock so the query does not
 * overlap a savePraise write.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.ArrayList;
import java.util.List;

public final class UnsyncedPraiseLoader extends AsyncTask<Object, Object, List<PraiseInfo>> {
    final PraiseDbHelper dbHelper;
    final int limit;
    final PraiseCallbacks.PraiseListCallback callback;

    public UnsyncedPraiseLoader(PraiseDbHelper dbHelper, PraiseCallbacks.PraiseListCallback receiver) {
        this.dbHelper = dbHelper;
        this.limit = 10;
        this.callback = receiver;
    }

    @Override
    protected final List<PraiseInfo> doInBackground(Object[] args) {
        return loadPraises();
    }

    @Override
    protected final void onPostExecute(List<PraiseInfo> result) {
        deliver(result);
    }

    private List<PraiseInfo> loadPraises() {
        List<PraiseInfo> momentInfos = new ArrayList<PraiseInfo>();
        // limit is fixed at 10 in the constructor, so one run returns at most ten rows, and later
        // rows wait for another run.
        String SQL = "SELECT * FROM praises WHERE syncState = 1 LIMIT " + limit;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        dbHelper.readLock.lock();
        try {
            try {
                cursor = db.rawQuery(SQL, null);//执行sql语句
                while (cursor.moveToNext()) {
                    try {
                        PraiseInfo praiseInfo = PraiseDbHelper.parsePraise(cursor);
                        // Adding at index 0 reverses the cursor order, so rows A, B, C come out as
                        // C, B, A; a row that fails to parse is skipped.
                        momentInfos.add(0, praiseInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.readLock.unlock();
        }
        return momentInfos;
    }

    private void deliver(List<PraiseInfo> praises) {
        // The callback must be non-null, because it is called without a check.
        callback.onPraisesLoaded(praises);
    }
}
