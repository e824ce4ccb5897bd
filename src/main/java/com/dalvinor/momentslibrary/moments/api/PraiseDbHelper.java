/*
 * Stores one praise row per moment in a per-user SQLite database and guards access with a
 * read-write lock shared with UnsyncedPraiseLoader. Reads take the read lock and turn rows into
 * PraiseInfo through parsePraise. savePraise writes on an AsyncTask under the write lock and
 * reports the outcome through a PraiseResultCallback. The syncState column marks rows still to be
 * sent: 1 means pending, and 0 means sent or not tracked.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class PraiseDbHelper extends SQLiteOpenHelper {

    /**
     * Writes take writeLock and reads take readLock, so a query never overlaps a replace. readLock
     * is package-visible so UnsyncedPraiseLoader can lock the same instance.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = rwLock.writeLock();
    final Lock readLock = rwLock.readLock();
    /**
     * Kept as passed in, not lowercased; PraiseManager.getDbHelper compares it with its current
     * user id to decide whether to reopen.
     */
    String userId;

    private String getUserId() {
        return this.userId;
    }

    /**
     * The file name is the MD5 of the lowercased user id plus "_praises.db", so thisUserId must be
     * non-null. The file is opened once here only to turn on write-ahead logging, and any failure
     * is printed and ignored.
     */
    public PraiseDbHelper(Context context, String thisUserId) {
        super(context, Md5Util.md5(thisUserId.toLowerCase()) + "_praises.db", null, 1);
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(Md5Util.md5(thisUserId.toLowerCase()) + "_praises.db", Context.MODE_PRIVATE, null);
            db.enableWriteAheadLogging();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.userId = thisUserId;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // momentUUID is the primary key, so each moment has at most one row; momentID holds the
        // numeric moment id, which parsePraise returns as time.
        String createSQL = "CREATE TABLE praises ( momentUUID varchar(32) primary key, momentID bigint, praiseByMe integer DEFAULT 0, praiseUsers text, syncState integer DEFAULT 0 );";
        db.execSQL(createSQL);
        String indexCreateSQL = "CREATE UNIQUE INDEX praises_momentUUID ON praises(momentUUID);";
        db.execSQL(indexCreateSQL);
        String syncIndexCreateSQL = "CREATE INDEX praises_syncState ON praises(syncState);";
        db.execSQL(syncIndexCreateSQL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final PraiseInfo findPraise(String momentId) {
        PraiseInfo praiseInfo = null;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        String SQL = "SELECT * FROM praises WHERE momentUUID = ?";
        readLock.lock();
        try {
            try {
                cursor = db.rawQuery(SQL, new String[]{String.valueOf(momentId)});//执行sql语句
                // The key is unique, so at most one row matches; no match, or a row that fails to
                // parse, returns null.
                while (cursor.moveToNext()) {
                    try {
                        praiseInfo = parsePraise(cursor);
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
            readLock.unlock();
        }
        return praiseInfo;
    }

    @NonNull
    public static PraiseInfo parsePraise(Cursor cursor) {
        PraiseInfo praiseInfo = new PraiseInfo();
        praiseInfo.momentId = cursor.getString(cursor.getColumnIndex("momentUUID"));
        praiseInfo.time = cursor.getLong(cursor.getColumnIndex("momentID"));
        praiseInfo.mePraise = cursor.getInt(cursor.getColumnIndex("praiseByMe")) == 1;
        praiseInfo.users.clear();
        // If parsing yields null, users stays empty after the clear above.
        JSONArray array = JSONArray.parseArray(cursor.getString(cursor.getColumnIndex("praiseUsers")));
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                User user = new User(array.getJSONObject(i));
                praiseInfo.users.add(user);
            }
        }
        return praiseInfo;
    }

    /**
     * insertWithStatus decides whether syncState is written at all, and status picks its value.
     */
    public final void savePraise(final String momentId, final long momentLongId, final PraiseInfo praiseInfo, final boolean insertWithStatus, final boolean status, final PraiseCallbacks.PraiseResultCallback callback) {
        // A null praise is rejected at once, on the caller's thread, without starting a task.
        if (praiseInfo == null) {
            if (callback != null)
                callback.onResult(false);
            return;
        }
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected final Object doInBackground(Object[] args) {
                writeLock.lock();
                long result;
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("momentUUID", momentId);
                    values.put("momentID", momentLongId);
                    if (praiseInfo != null)
                        values.put("praiseByMe", praiseInfo.mePraise);
                    if (praiseInfo != null)
                        values.put("praiseUsers", praiseInfo.toJson());
                    // status true stores 0 and false stores 1; for example savePraise(..., true,
                    // false, ...) leaves the row pending, so UnsyncedPraiseLoader will return it.
                    if (insertWithStatus)
                        values.put("syncState", status ? 0 : 1);
                    // replace swaps in the whole row keyed by momentUUID, so a column not put
                    // here, such as syncState when insertWithStatus is false, falls back to its
                    // default of 0. A return of -1 means the write failed.
                    result = db.replace("praises", null, values);
                    StringBuilder sb = new StringBuilder("savePraise result = ");
                    sb.append(result);
                    if (result == -1)
                        return new Boolean(false);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder("savePraise fail = ");
                    sb.append(e.toString());
                    e.printStackTrace();
                    return new Boolean(false);
                } finally {
                    writeLock.unlock();
                }
                // A null result means the row was written; onPostExecute turns it into true.
                return null;
            }

            @Override
            protected final void onPostExecute(Object result) {
                // Runs on the main thread, after the write lock has been released.
                if (callback != null)
                    callback.onResult(result == null);
            }
        };
        task.execute();
    }

    private void loadUnsyncedPraises(PraiseCallbacks.PraiseListCallback callback) {
        new UnsyncedPraiseLoader(this, callback).execute();
    }
}
