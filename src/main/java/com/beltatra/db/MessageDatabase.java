/*
 * Defines the per-owner encrypted message store: one message table, its column names as public
 * constants, and the SQL that builds it fresh or upgrades it to version 10. onCreate writes the
 * complete current schema, including columns that older files gain only through onUpgrade.
 * onUpgrade walks an older file forward one version at a time. Each step raises oldVersion so that
 * the next check also runs in the same call.
 */
package com.beltatra.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class MessageDatabase extends BaseDatabase {

    private static final String DATABASE_NAME = "messages.db";

    /**
     * Raising this makes the open helper call onUpgrade for existing files, so a matching step
     * must then be added to onUpgrade.
     */
    private static final int DATABASE_VERSION = 10;

    public static final String MESSAGE_TABLE = "message";

    public static final String MESSAGE_FIELD_ID = "id";
    public static final String MESSAGE_FIELD_MID = "messageID";
    public static final String MESSAGE_FIELD_SPLIT_MID = "splitMessageID";
    public static final String MESSAGE_FIELD_SOURCE_MID = "sourceMessageID";
    public static final String MESSAGE_FIELD_UUID = "uuid";
    public static final String MESSAGE_FIELD_CATEGORY = "category";
    public static final String MESSAGE_FIELD_CATEGORY_ID = "categoryID";
    public static final String MESSAGE_FIELD_MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_FIELD_TIME = "time";
    public static final String MESSAGE_FIELD_IS_SENDER = "isSender";
    public static final String MESSAGE_FIELD_IS_FROM_REMOTE = "isFromRemote";
    public static final String MESSAGE_FIELD_SENDER_ID = "senderID";
    public static final String MESSAGE_FIELD_NOTIFY_CONTENT = "notifyContent";
    public static final String MESSAGE_FIELD_CONTENT = "content";
    public static final String MESSAGE_FIELD_CONTENT_LENGTH = "contentLength";
    public static final String MESSAGE_FIELD_STATUS = "status";
    public static final String MESSAGE_FIELD_IS_DELETED = "isDeleted";
    public static final String MESSAGE_FIELD_IS_READ = "isRead";
    public static final String MESSAGE_FIELD_IS_CLICKED = "isClicked";
    public static final String MESSAGE_FIELD_IS_SEND_SUCCESS = "isSendSuccess";
    public static final String MESSAGE_FIELD_IS_SEND_FAIL = "isSendFail";
    public static final String MESSAGE_FIELD_TAG = "tag";
    public static final String MESSAGE_FIELD_REPLIES = "replies";

    public static final String MESSAGE_FIELD_AT_ME = "atMe";
    public static final String MESSAGE_FIELD_AT_SOMEBODY = "atSomebody";

    /**
     * Already holds every column that later upgrades add (replies, atSomebody, atMe,
     * isFromRemote), so a new file needs no ALTER statements.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + MESSAGE_TABLE + " ( "
            + MESSAGE_FIELD_ID + " integer primary key autoincrement, "
            + MESSAGE_FIELD_MID + " bigint not null, "
            + MESSAGE_FIELD_SPLIT_MID + " bigint, "
            + MESSAGE_FIELD_SOURCE_MID + " bigint, "
            + MESSAGE_FIELD_CATEGORY + " integer, "
            + MESSAGE_FIELD_CATEGORY_ID + " bigint not null, "
            + MESSAGE_FIELD_MESSAGE_TYPE + " int, "
            + MESSAGE_FIELD_TIME + " bigint, "
            + MESSAGE_FIELD_IS_SENDER + " integer, "
            + MESSAGE_FIELD_SENDER_ID + " bigint, "
            + MESSAGE_FIELD_CONTENT + " nvarchar(8000), "
            + MESSAGE_FIELD_CONTENT_LENGTH + " bigint, "
            + MESSAGE_FIELD_NOTIFY_CONTENT + " nvarchar(500), "
            + MESSAGE_FIELD_STATUS + " nvarchar(500), "
            + MESSAGE_FIELD_IS_DELETED + " integer, "
            + MESSAGE_FIELD_IS_READ + " integer, "
            + MESSAGE_FIELD_IS_FROM_REMOTE + " integer, "
            + MESSAGE_FIELD_IS_CLICKED + " integer, "
            + MESSAGE_FIELD_IS_SEND_SUCCESS + " integer, "
            + MESSAGE_FIELD_IS_SEND_FAIL + " integer, "
            + MESSAGE_FIELD_TAG + " nvarchar(100), "
            + MESSAGE_FIELD_UUID + " nvarchar(50), "
            + MESSAGE_FIELD_REPLIES + " text, "

            + MESSAGE_FIELD_AT_ME + " integer, "
            + MESSAGE_FIELD_AT_SOMEBODY + " text "
            + " );";


    /**
     * Composite indexes serve lookups on their leading columns: messageID alone or with
     * splitMessageID, and category followed by categoryID, isDeleted and isRead in that order.
     */
    private static final String CREATE_INDEX_MID_SQL = "CREATE INDEX message_messageID ON message(messageID,splitMessageID);";
    private static final String CREATE_INDEX_UUID_SQL = "CREATE INDEX message_uuid ON message(uuid);";
    private static final String CREATE_INDEX_CATEGORY_SQL = "CREATE INDEX message_category ON message(category,categoryID,isDeleted,isRead);";

    /**
     * Each ALTER adds one column, which existing rows receive as NULL.
     */
    private static final String UPDATE_TABLE_SQL_VER_6_TO_7 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_REPLIES + " text";
    private static final String UPDATE_TABLE_SQL_VER_7_TO_8_1 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_AT_SOMEBODY + " text";
    private static final String UPDATE_TABLE_SQL_VER_7_TO_8_2 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_AT_ME + " integer";
    private static final String UPDATE_TABLE_SQL_VER_8_TO_9 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_IS_FROM_REMOTE + " integer";
    /**
     * Version 10 replaces seven single-column indexes with the composite message_category. None of
     * these statements has IF EXISTS, so each index must exist in the version 9 file or execSQL
     * throws.
     */
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_1 = "DROP INDEX message_splitMessageID";
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_2 = "DROP INDEX message_category";
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_3 = "DROP INDEX message_categoryID";
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_4 = "DROP INDEX message_isRead";
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_5 = "DROP INDEX message_sourceMessageID";
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_6 = "DROP INDEX message_isDeleted";
    private static final String UPDATE_TABLE_SQL_VER_9_TO_10_7 = "DROP INDEX message_messageType";

    public MessageDatabase(Context context, String owner, long ownerId) {
        super(context, owner, ownerId, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL(CREATE_INDEX_MID_SQL);
        db.execSQL(CREATE_INDEX_UUID_SQL);
        db.execSQL(CREATE_INDEX_CATEGORY_SQL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: a file at version 7 runs the 7-to-8 pair and becomes 8, adds isFromRemote and
        // becomes 9, then swaps the indexes, ending at the version 10 schema. A file below version
        // 6 matches no branch, and its table is left unchanged.
        if (oldVersion == 6) {
            db.execSQL(UPDATE_TABLE_SQL_VER_6_TO_7);
            oldVersion++;
        }
        if (oldVersion == 7) {
            db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8_1);
            db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8_2);
            oldVersion++;
        }
        if (oldVersion == 8) {
            db.execSQL(UPDATE_TABLE_SQL_VER_8_TO_9);
            oldVersion++;
        }
        if (oldVersion == 9) {
            // The old message_category index must be dropped before CREATE_INDEX_CATEGORY_SQL
            // recreates an index under the same name; otherwise the CREATE INDEX fails.
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_1);
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_2);
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_3);
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_4);
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_5);
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_6);
            db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_7);

            db.execSQL(CREATE_INDEX_CATEGORY_SQL);
        }
    }
}
