/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: what SQLiteDatabase throws
 * when android.database.sqlite fails.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String error) {
        super(error);
    }
}
