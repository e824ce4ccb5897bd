/*
 * Keeps recent messages as rows of one text column in a per-owner encrypted database, each row
 * numbered by an autoincrement id.
 */
package com.beltatra.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class RecentMessageDatabase extends BaseDatabase {

    private static final String DATABASE_NAME = "recentMessages.db";

    private static final int DATABASE_VERSION = 1;

    public static final String MESSAGE_TABLE = "recentMessage";

    public static final String MESSAGE_FIELD_ID = "id";

    public static final String MESSAGE_FIELD_MESSAGE = "message";

    private static final String CREATE_TABLE_SQL_VER_1 = "CREATE TABLE " + MESSAGE_TABLE + " ( " + MESSAGE_FIELD_ID + " integer primary key autoincrement, " + MESSAGE_FIELD_MESSAGE + " nvarchar(8000) " + " );";

    public RecentMessageDatabase(Context context, String owner, long ownerId) {
        super(context, owner, ownerId, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL_VER_1);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, discarding every stored message
        // instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);
        onCreate(db);
    }
}
