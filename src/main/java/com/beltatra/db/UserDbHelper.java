/*
 * Opens the users.sqlite database through BaseDatabase for a given server URL and user id, and
 * defines the schema of its user table up to version 7. onCreate builds the complete table and its
 * four indexes in one step, while onUpgrade walks an older file forward one version at a time. The
 * public column constants name the table's fields for code that reads or writes it.
 */
package com.beltatra.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class UserDbHelper extends BaseDatabase
{
  private static final String TAG = "UserDBHelper";
  private static final String DATABASE_NAME = "users.sqlite";
  private static final int DATABASE_VERSION = 7;
  public static final String MESSAGE_TABLE = "user";
  public static final String MESSAGE_FIELD_USER_ID = "userID";
  public static final String MESSAGE_FIELD_OPEN_ID = "openID";
  public static final String MESSAGE_FIELD_USER_STATES = "userStates";
  public static final String MESSAGE_FIELD_USER_INFO = "userInfo";
  public static final String MESSAGE_FIELD_USER_NUMBER = "userNumber";
  public static final String MESSAGE_FIELD_USER_SEX = "userSex";
  public static final String MESSAGE_FIELD_USER_PHOTO = "userPhoto";
  public static final String MESSAGE_FIELD_USER_PHONE = "userPhone";
  public static final String MESSAGE_FIELD_USER_NAME = "userName";
  public static final String MESSAGE_FIELD_USER_PINYIN = "userPinyin";
  public static final String MESSAGE_FIELD_USER_POSITION = "userPosition";
  public static final String MESSAGE_FIELD_USER_SIGN = "userSign";
  public static final String MESSAGE_FIELD_USER_COMPANY_SIGN = "userCompanySign";
  public static final String MESSAGE_FIELD_USER_LEVEL = "userLevel";

  /**
   * Already holds every column that the upgrade steps add, so a new database needs none of them;
   * SQLite ignores declared lengths, so userPhone is text here and in the upgrade alike.
   */
  private static final String CREATE_TABLE_SQL_VER_1 = "CREATE TABLE user ( userID bigint primary key, openID char(32), userStates nvarchar(200), userInfo nvarchar(4000), userNumber char(20),userSex int,userPhoto char(50),userPhone char(60),userName nvarchar(50),userPinyin char(30),userSign nvarchar(200),userCompanySign nvarchar(200),userPosition real,userLevel real  );";
  /**
   * Used only in onCreate; no upgrade step creates this index.
   */
  private static final String CREATE_INDEX_OPEN_ID_SQL = "CREATE INDEX user_openID ON user(openID);";
  private static final String UPDATE_TABLE_SQL_VER_1_TO_2 = "ALTER TABLE user ADD COLUMN userPhone char(20)";
  private static final String CREATE_INDEX_PHONE_SQL_VER_1_TO_2 = "CREATE INDEX user_userPhone ON user(userPhone);";
  private static final String UPDATE_TABLE_SQL_VER_2_TO_3_NAME = "ALTER TABLE user ADD COLUMN userName nvarchar(50)";
  private static final String CREATE_INDEX_NAME_SQL_VER_2_TO_3 = "CREATE INDEX user_userName ON user(userName);";
  private static final String UPDATE_TABLE_SQL_VER_2_TO_3_PINYIN = "ALTER TABLE user ADD COLUMN userPinyin char(30)";
  private static final String CREATE_INDEX_PINYIN_SQL_VER_2_TO_3 = "CREATE INDEX user_userPinyin ON user(userPinyin);";
  private static final String UPDATE_TABLE_SQL_VER_3_TO_4 = "ALTER TABLE user ADD COLUMN userPosition real";
  private static final String UPDATE_TABLE_SQL_VER_4_TO_5 = "ALTER TABLE user ADD COLUMN userSign nvarchar(200)";
  private static final String UPDATE_TABLE_SQL_VER_5_TO_6 = "ALTER TABLE user ADD COLUMN userCompanySign nvarchar(200)";
  private static final String UPDATE_TABLE_SQL_VER_6_TO_7 = "ALTER TABLE user ADD COLUMN userLevel real";

  public UserDbHelper(Context context, String serverUrl, long userId)
  {
    // A new schema version must change DATABASE_VERSION and add an onUpgrade step.
    super(context, serverUrl, userId, "users.sqlite", DATABASE_VERSION);
  }

  /**
   * Builds the version 7 table and all four indexes directly, with no upgrade steps involved.
   */
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE user ( userID bigint primary key, openID char(32), userStates nvarchar(200), userInfo nvarchar(4000), userNumber char(20),userSex int,userPhoto char(50),userPhone char(60),userName nvarchar(50),userPinyin char(30),userSign nvarchar(200),userCompanySign nvarchar(200),userPosition real,userLevel real  );");
    db.execSQL("CREATE INDEX user_openID ON user(openID);");
    db.execSQL("CREATE INDEX user_userPhone ON user(userPhone);");
    db.execSQL("CREATE INDEX user_userName ON user(userName);");
    db.execSQL("CREATE INDEX user_userPinyin ON user(userPinyin);");
  }

  /**
   * The steps are not else-if: each one bumps oldVersion so the next also runs. A version 3
   * database gets userPosition, userSign, userCompanySign and userLevel in that order. newVersion
   * is never read, so every upgrade ends at 7.
   */
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (oldVersion == 1)
    {
      // ADD COLUMN leaves existing rows null in the new column until they are rewritten.
      db.execSQL("ALTER TABLE user ADD COLUMN userPhone char(20)");
      db.execSQL("CREATE INDEX user_userPhone ON user(userPhone);");
      oldVersion++;
    }
    if (oldVersion == 2)
    {
      db.execSQL("ALTER TABLE user ADD COLUMN userName nvarchar(50)");
      db.execSQL("CREATE INDEX user_userName ON user(userName);");
      db.execSQL("ALTER TABLE user ADD COLUMN userPinyin char(30)");
      db.execSQL("CREATE INDEX user_userPinyin ON user(userPinyin);");
      oldVersion++;
    }
    // From this step on, the added columns get no index.
    if (oldVersion == 3)
    {
      db.execSQL("ALTER TABLE user ADD COLUMN userPosition real");
      oldVersion++;
    }
    if (oldVersion == 4)
    {
      db.execSQL("ALTER TABLE user ADD COLUMN userSign nvarchar(200)");
      oldVersion++;
    }
    if (oldVersion == 5)
    {
      db.execSQL("ALTER TABLE user ADD COLUMN userCompanySign nvarchar(200)");
      oldVersion++;
    }
    if (oldVersion == 6)
    {
      // The last step has no oldVersion++; a version 8 step would need one added here and a block
      // after it.
      db.execSQL("ALTER TABLE user ADD COLUMN userLevel real");
    }
  }
}
