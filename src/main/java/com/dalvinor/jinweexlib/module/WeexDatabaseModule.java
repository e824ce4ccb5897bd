/*
 * Exposes SQLCipher databases to Weex JavaScript through open, execute and close, which share one
 * static map of open helpers across all module instances. Each JS call parses its arguments on the
 * UI thread and queues the real work on one background thread, so those jobs run one at a time in
 * call order. open and execute post their results back through mainHandler to the JS callback. A
 * database must be opened before execute or close can find it under its databaseKey. Entries are
 * counted once per open and per Weex instance id, and the helper is closed when the count drops to
 * zero, either through close or through closeDatabase for a whole instance.
 */
package com.dalvinor.jinweexlib.module;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * JSM - 定义Weex的module模块扩展使用。
 *
 */
public class WeexDatabaseModule extends WXModule {
    static String TAG = "DatabaseModule";

    /**
     * Guards SQLiteDatabase.loadLibs so it runs once per process. Here helpers are built only
     * inside open's background job, which runs on the single executor thread.
     */
    private static boolean initialized = false;

    //database key -> database reference map
    static HashMap<String, Database> databases = new HashMap<>(2);
    /**
     * The prefix feeds both the map key and the passphrase string. If it changes after opening,
     * later calls compute different keys, and execute and close no longer find the existing
     * entries. closeDatabase still finds them, because it matches by instance id.
     */
    static private String databasePrefix = "global";

    /**
     * new Handler() binds to the looper of the thread that first initializes this class. Every
     * result and every onCreate/onUpgrade callback is delivered on that thread, in the order it
     * was posted.
     */
    static Handler mainHandler = new Handler();
    private static ExecutorService executor;

    static {
        // With a single worker thread, no two open jobs overlap. The check-then-create sequence in
        // open therefore cannot produce two helpers for one key.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * With namespace "app" and name "db", the key is md5(prefix) + "_" + md5("app_db"). open also
     * passes this same string to the helper as its database name.
     */
    @NonNull
    static String databaseKey(String namespace, String name) {
        return Md5Util.md5(databasePrefix) + "_" + Md5Util.md5(namespace + "_" + name);
    }

    /**
     * Releases every open that one Weex instance made. It runs directly on the caller's thread
     * under the map lock, not through the executor. Example: instanceIds [A, A, B] with refCount
     * 3; closeDatabase(A) removes both A entries and leaves refCount at 1, so the helper stays
     * open. A later close from B brings the count to 0 and closes it.
     */
    public static void closeDatabase(String instanceId) {
        synchronized (databases) {
            // Iterates over a copy of the keys, so entries can be removed from the map while
            // looping.
            for (String key : new ArrayList<String>(databases.keySet())) {
                Database database = databases.get(key);
                if (database.instanceIds.contains(instanceId)) {
                    // List.remove(Object) drops one occurrence per call and returns false once
                    // none remain, so the count goes down once per recorded open.
                    while (database.instanceIds.remove(instanceId)) {
                        database.refCount--;
                    }
                    if (database.refCount <= 0) {
                        database.helper.close();
                        databases.remove(key);
                    }
                }
            }
        }
    }

    /**
     * The result is passed as the String argument of SQLCipher's getReadableDatabase and
     * getWritableDatabase, and that argument is the passphrase. The file itself is named by
     * databaseKey.
     */
    @NonNull
    static String databaseFileName(String namespace, String name) {
        return Md5Util.md5(databasePrefix + "_" + namespace + "_" + name);
    }

    public static void setDatabasePrefix(String prefix) {
        databasePrefix = prefix;
    }

    /**
     * Undoes one open by the calling instance, since remove drops only the first matching id.
     * Example: instanceIds [A, A] with refCount 2; a close from A leaves [A] and 1, and the helper
     * stays open until a second close. A key that is not in the map, or an instance that is not
     * listed, changes nothing.
     */
    @JSMethod(uiThread = true)
    /**
     * 不会自动取消正在执行的数据库任务
     */
    public void close(JSONObject option) {
        // Runs on the worker thread after work already queued, so a running execute keeps its
        // helper. An execute queued after this call returns "database not open".
        String namespace = option.getString("namespace");
        String databaseName = option.getString("database-name");
        final String key = databaseKey(namespace, databaseName);
        final String instanceId = this.mWXSDKInstance.getInstanceId();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (databases) {
                    if (databases.containsKey(key)) {
                        Database database = databases.get(key);
                        if (database.instanceIds.contains(instanceId)) {
                            database.refCount--;
                            database.instanceIds.remove(instanceId);
                            if (database.refCount <= 0) {
                                databases.remove(key);
                                database.helper.close();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The callback receives {success: true, results: [...]}, where each row maps a column name to
     * its value. On failure it receives {success: false, exception: text}, both when the key is
     * not open and when SQLite throws.
     */
    @JSMethod(uiThread = true)
    /**
     * execute sql query in background thread, only one thread is used
     * @param  JSONObject option includes namespace, database-name, sql, args, reader(boolean)
     * @param  JSCallback callback receive sqlite exception or sql execution result
     */
    public void execute(final JSONObject params, final JSCallback callback) {
        new StringBuilder("execute ").append(params.toString());
        final String namespace = params.getString("namespace");
        final String databaseName = params.getString("database-name");
        final String sql = params.getString("sql");
        // getBooleanValue yields false when "reader" is absent, so the default is a writable
        // handle.
        final boolean reader = params.getBooleanValue("reader");

        JSONArray tempArgs = null;
        if (params.containsKey("args")) {
            tempArgs = params.getJSONArray("args");
        }
        final String[] args;
        // Each argument is converted with getString before binding, so a JSON number 5 is bound as
        // the text "5". A missing or null "args" leaves args null, which means no bindings.
        if (tempArgs != null) {
            String[] sargs = new String[tempArgs.size()];
            for (int i = 0; i < tempArgs.size(); ++i) {
                sargs[i] = tempArgs.getString(i);
            }
            args = sargs;
        } else {
            args = null;
        }

        final String key = databaseKey(namespace, databaseName);
        final String fileName = databaseFileName(namespace, databaseName);

        executor.execute(new DBRunnable() {
            @Override
            protected final Object runInBackground() {
                SQLiteDatabase db;
                SQLiteOpenHelper helper;

                // The lock covers only the helper lookup. The query below runs after the lock is
                // released.
                synchronized (databases) {
                    if (!databases.containsKey(key)) {
                        JSONObject result = new JSONObject();
                        // results: sql execute result , exception : exception
                        result.put("success", false);
                        result.put("exception", "database not open");
                        return result;
                    }
                    helper = databases.get(key).helper;
                }

                Cursor cursor = null;
                JSONObject result = new JSONObject();
                try {
                    if (reader) {
                        db = helper.getReadableDatabase(fileName);
                    } else {
                        db = helper.getWritableDatabase(fileName);
                    }
                    cursor = db.rawQuery(sql, args);

                    // The row count only presizes the array.
                    JSONArray rows = new JSONArray(cursor.getCount());
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String col = cursor.getColumnName(i);
                            // Integer columns are read as long and real columns as double. Every
                            // other type, including NULL and BLOB, goes through getString.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row.put(col, cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(col, cursor.getDouble(i));
                                    break;
                                default:
                                    row.put(col, cursor.getString(i));
                                    break;
                            }
                        }
                        rows.add(row);
                    }
                    result.put("success", true);
                    result.put("results", rows);
                } catch (Exception e) {
                    result.put("success", false);
                    result.put("exception", e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return result;
            }

            @Override
            protected final void onPostExecute(Object result) {
                // When the callback is null, the result is dropped.
                if (callback != null) {
                    callback.invoke(result);
                }
                new StringBuilder("execute callback ").append(params.toString()).append("\n")
                        .append(result.toString());
            }
        });
    }

    /**
     * Opens or reuses a database on the executor and reports {success: true} or {success: false,
     * exception: text} to callback. An absent "database-version" reads as 0 through getIntValue. A
     * new helper, with its onCreate and onUpgrade hooks, is built only when the key is not already
     * in the map.
     */
    @JSMethod(uiThread = true)
    /**
     * open database in background thread
     */
    public void open(final JSONObject params, final JSCallback callback, final JSCallback onCreate, final JSCallback onUpgrade) {
        new StringBuilder("open ").append(params.toString());
        executor.execute(new DBRunnable() {
            @Override
            protected final Object runInBackground() {
                JSONObject result = new JSONObject();
                String namespace = params.getString("namespace");
                String databaseName = params.getString("database-name");
                int databaseVersion = params.getIntValue("database-version");
                String key = databaseKey(namespace, databaseName);
                String fileName = databaseFileName(namespace, databaseName);
                synchronized (databases) {
                    // An existing entry is reused, and this call's version, onCreate and onUpgrade
                    // are ignored. refCount rises on every open, and the instance id is listed
                    // once per open.
                    if (databases.containsKey(key)) {
                        Database database = databases.get(key);
                        database.refCount++;
                        database.instanceIds.add(WeexDatabaseModule.this.mWXSDKInstance.getInstanceId());
                        result.put("success", true);
                        return result;
                    }
                }

                try {
                    // The application context is used because the helper lives in the static map
                    // longer than any single Weex instance.
                    WeexSQLiteHelper helper = new WeexSQLiteHelper(WeexDatabaseModule.this.mWXSDKInstance.getContext().getApplicationContext(), key, null, databaseVersion) {
                        @Override
                        public void onCreate(SQLiteDatabase db) {
                            // The hook posts the JS call instead of making it, so JS runs later on
                            // the main thread, after the helper's create or upgrade step has
                            // finished. Because these posts come before DBRunnable posts the open
                            // result, onCreate and onUpgrade reach JS before callback.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onCreate.invoke(new JSONObject());
                                }
                            });
                        }

                        @Override
                        public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject ret = new JSONObject();
                                    ret.put("oldVersion", oldVersion);
                                    ret.put("newVersion", newVersion);
                                    onUpgrade.invoke(ret);
                                }
                            });
                        }
                    };
                    // Forces the database open now, so creation, upgrade and passphrase errors
                    // show up in this open's result. The returned database object is closed, and
                    // each execute later obtains one again through the helper.
                    helper.getReadableDatabase(fileName).close();

                    // The entry is stored only after the open succeeded. If an exception is
                    // thrown, nothing is added to the map.
                    synchronized (databases) {
                        Database database = new Database();
                        database.refCount = 1;
                        database.instanceIds.add(WeexDatabaseModule.this.mWXSDKInstance.getInstanceId());
                        database.helper = helper;
                        databases.put(key, database);
                    }

                    result.put("success", true);
                } catch (Exception e) {
                    result.put("success", false);
                    result.put("exception", e.toString());
                }
                return result;
            }

            @Override
            protected final void onPostExecute(Object result) {
                callback.invoke(result);
                new StringBuilder("open callback ").append(result.toString());
            }
        });
    }

    /**
     * Splits a job in two: runInBackground runs on the executor thread, and onPostExecute runs on
     * the mainHandler thread with the same result object.
     */
    abstract class DBRunnable implements Runnable {

        @Override
        public void run() {
            final Object result = runInBackground();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        private void postResult(final Object result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        protected abstract Object runInBackground();

        protected abstract void onPostExecute(Object result);
    }

    /**
     * loadLibs runs after the superclass constructor and before any database is opened through
     * this helper. The empty onCreate and onUpgrade are replaced by open's anonymous subclass.
     */
    public static class WeexSQLiteHelper extends SQLiteOpenHelper {
        public WeexSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            if (!initialized) {
                initialized = true;
                SQLiteDatabase.loadLibs(context);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class Database {
        /**
         * refCount counts opens. instanceIds holds each opening instance once per open.
         */
        int refCount;
        List<String> instanceIds = new ArrayList<>();
        /**
         * One helper is shared by every open of the key. It is closed when refCount falls to zero
         * or below, and the entry then leaves the map.
         */
        SQLiteOpenHelper helper;
    }
}
