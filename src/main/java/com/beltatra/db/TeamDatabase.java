/*
 * Holds team records for one owner in an encrypted database, indexed by team name and by pinyin.
 * onCreate builds the version 3 table directly. onUpgrade brings version 1 or 2 files up by adding
 * the columns they lack.
 */
package com.beltatra.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class TeamDatabase extends BaseDatabase {

    private static final String DATABASE_NAME = "teams.sqlite";

    private static final int DATABASE_VERSION = 3;

    public static final String TABLE = "team";

    public static final String FIELD_TEAM_ID = "teamID";
    public static final String FIELD_TEAM_NAME = "teamName";
    public static final String FIELD_TEAM_SHORT_NAME = "teamShortName";
    public static final String FIELD_TEAM_ORDER = "teamOrder";
    public static final String FIELD_TEAM_NAME_PINYIN = "teamPinyin";
    public static final String FIELD_TEAM_INFO = "teamInfo";

    /**
     * Includes teamOrder and teamShortName, the columns that the ALTER statements add, so new
     * files never go through onUpgrade.
     */
    private static final String CREATE_TABLE_SQL_VER_1 = "CREATE TABLE " + TABLE + " ( " + FIELD_TEAM_ID + " bigint primary key, " + FIELD_TEAM_NAME + " nvarchar(100), " + FIELD_TEAM_SHORT_NAME + " nvarchar(50), " + FIELD_TEAM_NAME_PINYIN + " char(30), " + FIELD_TEAM_ORDER + " real, " + FIELD_TEAM_INFO + " text " + " );";
    private static final String UPDATE_TABLE_SQL_VER_1_TO_2_ORDER = "ALTER TABLE " + TABLE + " ADD COLUMN " + FIELD_TEAM_ORDER + " real";
    private static final String UPDATE_TABLE_SQL_VER_2_TO_3_SHORT_NAME = "ALTER TABLE " + TABLE + " ADD COLUMN " + FIELD_TEAM_SHORT_NAME + " nvarchar(50)";
    private static final String CREATE_INDEX_TEAM_NAME_SQL = "CREATE INDEX team_teamName ON "+TABLE+"("+FIELD_TEAM_NAME+");";
    private static final String CREATE_INDEX_TEAM_PINYIN_SQL = "CREATE INDEX team_teamPinyin ON "+TABLE+"("+FIELD_TEAM_NAME_PINYIN+");";

    public TeamDatabase(Context context, String owner, long ownerId) {
        super(context, owner, ownerId, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL_VER_1);
        db.execSQL(CREATE_INDEX_TEAM_NAME_SQL);
        db.execSQL(CREATE_INDEX_TEAM_PINYIN_SQL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: a version 1 file adds teamOrder, becomes 2, then adds teamShortName; a version
        // 2 file runs only the second step. No increment follows the last step because 3 is the
        // current version.
        if (oldVersion == 1) {
            db.execSQL(UPDATE_TABLE_SQL_VER_1_TO_2_ORDER);
            oldVersion++;
        }
        if(oldVersion == 2){
            db.execSQL(UPDATE_TABLE_SQL_VER_2_TO_3_SHORT_NAME);
        }
    }

}
