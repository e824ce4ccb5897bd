/*
 * Stores string values under string keys in a single "kv" table of a per-owner encrypted database.
 * Instances come only from open(), because the constructor is private. Each read or write opens
 * the database, runs one statement and closes it again, so no connection stays open between calls.
 */
package com.beltatra.db;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class KeyValueDatabase extends BaseDatabase {

    private static final String DATABASE_DBNAME = "kvs.db";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_TABLENAME = "kv";


    private KeyValueDatabase(Context app, String owner, long ownerId) {
        super(app, owner, ownerId ,DATABASE_DBNAME,DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        String sql = "CREATE TABLE " + DATABASE_TABLENAME + " ( "
                + "key nvarchar(32) primary key, "
                + "value text "
                + " );";
        db.execSQL(sql);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table, so every stored pair is lost whenever DATABASE_VERSION is
        // raised.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLENAME);
        onCreate(db);
    }

    private void saveValue(String key, String val) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", val);
        SQLiteDatabase db = openWritable();
        try {
            // replace inserts a new row, or overwrites the existing row when the key is already
            // present as primary key.
            db.replace(DATABASE_TABLENAME, null, cv);
        } finally {
            db.close();
        }
    }

    public final String getValue(String key) {
        SQLiteDatabase db = openReadable();
        Cursor c = null;
        String value = null;
        try {
            c = db.query(DATABASE_TABLENAME, new String[]{"value"},
                    "key=?", new String[]{key}, null, null, null);
            // The key is the primary key, so at most one row matches; when none does, the method
            // returns null.
            if (c.moveToNext()) {
                value = c.getString(c.getColumnIndex("value"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return value;
    }

    public static KeyValueDatabase open(Context app, String owner, long ownerId) {
        return new KeyValueDatabase(app, owner,ownerId);
    }

}
