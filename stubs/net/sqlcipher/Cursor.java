/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the native library cannot load on the JVM):
 * the Android cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
