/*
 * Keeps user contacts in the user table of an SQLCipher database and in memory, where lookups go
 * by numeric id or by string key through two LRU caches, plus a weak-reference map and a set of
 * keys already found to be absent. Reads run on the caller's thread under the helper's read lock,
 * and each row becomes a Contact through readUser. readUser updates a Contact that is already
 * cached in place instead of making a new one. Writes are queued on a single-thread executor as
 * DbTask subclasses, which take the write lock, run their statement or transaction and then post a
 * CallbackRunner so the callback runs on the handler's thread. Every cache map is read and changed
 * inside synchronized(lock). getHelper swaps the database helper whenever the login server or the
 * logged-in user id changes.
 */
package com.beltatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.github.promeg.pinyinhelper.Pinyin;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Contact;
import com.beltatra.model.UserPresence;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.utils.HashUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kxh.vstyle.cn.R;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

public final class UserCache {

    /**
     * Created eagerly and returned by getInstance, so every caller shares the same caches,
     * executor and helper.
     */
    private static UserCache instance = new UserCache();

    /**
     * Set only by init; used for string resources and for the login server URL in getHelper.
     */
    public Context context;

    /**
     * Reused until getHelper sees a different owner URL or owner id.
     */
    private UserDbHelper helper;

    /**
     * A single worker thread, so queued save and clear tasks run one at a time in the order they
     * were submitted.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Guards idCache, keyCache, missingKeys and refCache. Database access is serialized by the
     * helper's own read and write locks instead.
     */
    public final Object lock = new Object();

    // Cleared once instr() fails, after which searches use LIKE
    private boolean rawQuerySupported = true;

    /**
     * Created in the constructor, so it posts to the looper of the thread that first loaded this
     * class.
     */
    private Handler mainHandler;

    /**
     * Contacts by userId. It stays null until init runs, and getCachedUser returns null while it
     * is null.
     */
    public LruCache<Long, Contact> idCache;

    /**
     * Contacts by display id or open id string. getUser returns null while this is still null.
     */
    public LruCache<String, Contact> keyCache;

    /**
     * Keys for which no named user was found. getUser skips the database for these only when
     * loadNew is false, and a key is removed again as soon as a user under it is cached.
     */
    private HashSet<String> missingKeys;

    /**
     * Entry limit for both LRU caches, chosen by init from the heap limit.
     */
    public int cacheSize;

    /**
     * Weak references by userId, so clearRefNames can reach Contacts that are still in use after
     * the LRU has evicted them. Cleared references are skipped when read, not removed.
     */
    public LongSparseArray<WeakReference<Contact>> refCache;

    /**
     * One flat row for bulk writes through bindUserRow and SaveUserRowsTask; it has no profile
     * JSON and no client states.
     */
    public final class UserRow {

        public long userId;

        public long number;

        public Contact.Gender sex;

        public String photo;

        public String name;

        public String phone;

        /**
         * phone, phoneCode and phoneTail are merged by Contact.joinPhones into the single
         * userPhone column.
         */
        public String phoneCode;

        public String phoneTail;

        public String pinyin;

        public double position;

        public String companySign;

        /**
         * Bound to the userLevel column, right after position goes to userPosition.
         */
        public double level;
    }

    /**
     * Runs on the executor thread: runInBackground does the database work, then the completion is
     * posted to mainHandler. onComplete therefore runs on the handler's thread, after the write
     * lock has been released in runInBackground's finally block.
     */
    abstract class DbTask implements Runnable {

        @Override
        public void run() {
            Object result = runInBackground();
            // CallbackRunner keeps the result, but it only calls onComplete, so the result never
            // reaches the callback.
            mainHandler.post(new CallbackRunner(this, result));
        }


        protected abstract Object runInBackground();

        protected abstract void onComplete();
    }

    public static interface Callback {

        void onComplete();
    }

    public static UserCache getInstance() {
        return instance;
    }

    /**
     * The caches are not built here; idCache and keyCache stay null until init supplies a Context.
     */
    private UserCache() {
        mainHandler = new Handler();
        missingKeys = new HashSet<String>();
        refCache = new LongSparseArray<WeakReference<Contact>>();
    }

    private void init(Context context) {
        this.context = context;
        // Heap limit in MiB, which picks the cache size: 100 MiB falls in the 128 band, giving 800
        // entries; 256 gives 3200; anything above 384 gives 12800.
        long mem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        cacheSize = mem <= 16 ? 100 : mem <= 32 ? 200 : mem <= 64 ? 400 : mem <= 128 ? 800 : mem <= 192 ? 1600
                : mem <= 256 ? 3200 : mem <= 384 ? 6400 : 12800;

        // sizeOf returns 1, so the limit counts entries, not bytes.
        idCache = new LruCache<Long, Contact>(cacheSize) {

            @Override
            protected int sizeOf(Long key, Contact user) {
                return 1;
            }
        };
        keyCache = new LruCache<String, Contact>(cacheSize) {

            @Override
            protected int sizeOf(String key, Contact user) {
                return 1;
            }
        };
    }

    /**
     * The LRU of users by id, counting entries (sizeOf 1) rather than bytes.
     */
    public final class UserIdCache extends LruCache<Long, Contact> {
        public UserIdCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Long key, Contact user) {
            return 1;
        }
    }

    /**
     * The LRU of users by key, counting entries rather than bytes.
     */
    public final class UserKeyCache extends LruCache<String, Contact> {
        public UserKeyCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Contact user) {
            return 1;
        }
    }

    /**
     * Blanks the remark of every Contact in refCache that is still reachable, including Contacts
     * already evicted from the LRU caches.
     */
    private void clearRefNames() {
        for (int i = 0; i < refCache.size(); i++) {
            WeakReference<Contact> user = refCache.valueAt(i);
            if (user != null && user.get() != null) {
                user.get().setRemark("");
            }
        }
    }

    /**
     * Empties all three maps under one lock so no reader sees them half cleared; missingKeys is
     * left as it is.
     */
    private void clearCaches() {
        synchronized (lock) {
            idCache.evictAll();
            keyCache.evictAll();
            refCache.clear();
        }
    }

    /**
     * Checks idCache first. A hit counts only if the Contact has a display id, and the hit is
     * written back into keyCache so the key index stays in step. On a miss with loadNew, the
     * database is read on the caller's thread, outside the lock. The result is cached only when
     * its real name is non-empty, but it is returned either way. Without loadNew, a miss returns
     * null.
     */
    private Contact getCachedUser(long userId, boolean loadNew) {
        Contact user = null;
        if (idCache != null) {
            synchronized (lock) {
                user = idCache.get(userId);
                if (user != null && user.getDisplayId() != null) {
                    keyCache.put(user.getDisplayId(), user);
                    missingKeys.remove(user.getDisplayId());
                    return user;
                }
            }
            // The database read happens outside synchronized(lock), so other threads can use the
            // caches meanwhile; the later put may replace an entry added in that time.
            if (loadNew) {
                user = queryUserById(userId);
                if (user != null && user.getRealName().length() > 0) {
                    synchronized (lock) {
                        idCache.put(userId, user);
                        keyCache.put(user.getDisplayId(), user);
                        missingKeys.remove(user.getDisplayId());
                        refCache.put(userId, new WeakReference(user));
                    }
                }
            } else {
                user = null;
            }
        }
        return user;
    }

    /**
     * On a cache or database hit, the reserved id always gets its name reset to the localized "all
     * team members" string. On a miss, a blank Contact holding only the id is made when allowTemp
     * is set or the id is the device user's. Otherwise the result is null.
     */
    public Contact getOrCreateUser(Long userId, boolean allowTemp, boolean loadNew) {
        Contact user = getCachedUser(userId, loadNew);
        if (user != null) {
            if (userId == ContactManager.RESERVED_ID) {
                user.setRealName(context.getString(R.string.at_all_team_members));
            }
        } else if (allowTemp || userId == ContactManager.MY_DEVICE_USER_ID) {
            user = new Contact();
            user.userId = userId;
            if (userId == ContactManager.RESERVED_ID) {
                user.setRealName(context.getString(R.string.at_all_team_members));
            }
            synchronized ((lock)) {
                idCache.put(userId, user);
                // The temporary Contact goes into keyCache only for positive ids; it is never
                // added to refCache.
                if (user.userId > 0) {
                    keyCache.put(user.getDisplayId(), user);
                    missingKeys.remove(user.getDisplayId());
                }
            }
        }
        return user;
    }

    /**
     * Lookup order is missingKeys (only when loadNew is false), then keyCache (only named entries
     * count), then the openID column. If nothing named turns up and loadNew is set, a placeholder
     * is built and a server fetch is started for the key. A named result is cached by key, and
     * also by id when userId is positive. Anything else marks the key missing, so a repeat call
     * with loadNew false returns null at once.
     */
    public Contact getUser(String key, Boolean loadNew) {
        if (keyCache == null) {
            return null;
        }
        if (!loadNew) {
            synchronized (lock) {
                if (missingKeys.contains(key)) {
                    return null;
                }
            }
        }
        Contact user = null;
        synchronized (lock) {
            user = keyCache.get(key);
            if (user != null && user.getRealName().length() > 0) {
                return user;
            }
        }
        user = queryUserByOpenId(key);
        if ((user == null || user.getRealName().length() <= 0) && loadNew) {
            // The placeholder has userId 0 and the key as fallbackId, so it is cached by key only.
            // Its name comes from getDisplayName so it passes the non-empty name check below.
            user = new Contact();
            user.userId = 0;
            user.fallbackId = key;
            user.setRealName(user.getDisplayName());
            ContactManager.getInstance().fetchUserInfoByUid(key, null);
        }
        if (user != null && user.getRealName().length() > 0) {
            synchronized ((lock)) {
                keyCache.put(key, user);
                missingKeys.remove(key);
                if (user.userId > 0) {
                    idCache.put(user.userId, user);
                    refCache.put(user.userId, new WeakReference(user));
                }
            }
        } else {
            synchronized (lock) {
                missingKeys.add(key);
            }
        }
        return user;
    }

    /**
     * Callers keep the returned helper in a local variable, so a swap during their query still
     * unlocks the same helper they locked.
     */
    final UserDbHelper getHelper() {
        if (helper == null || !helper.owner.equals(AppConfig.getLoginServerUrl(context))
                || helper.ownerId != LoginSession.getInstance().userId) {
            helper = new UserDbHelper(context, AppConfig.getLoginServerUrl(context), LoginSession.getInstance()
                    .userId);

        }
        return helper;
    }

    /**
     * True if at least one row has this userID. The read lock is released in finally even when
     * opening the database or the query throws.
     */
    public boolean userExists(long userId) {
        boolean exists = false;
        Cursor cur = null;
        String[] args = new String[] { String.valueOf(userId) };
        UserDbHelper helper = getHelper();
        helper.lockRead();
        try {
            SQLiteDatabase db = helper.openReadable();
            try {
                cur = db.rawQuery("SELECT userID FROM user WHERE userID = ?", args);
                if (cur.moveToNext()) {
                    exists = true;
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } finally {
            helper.unlockRead();
        }
        return exists;
    }

    /**
     * Reads only the first matching row. If readUser throws, the error is printed and the result
     * is null.
     */
    public Contact queryUserById(long userId) {
        Cursor cur = null;
        Contact user = null;
        String[] args = new String[] { String.valueOf(userId) };
        UserDbHelper helper = getHelper();
        helper.lockRead();
        try {
            SQLiteDatabase db = helper.openReadable();
            try {
                cur = db.query("user", null, "userID = ?", args, null, null, null);
                if (cur.moveToNext()) {
                    try {
                        user = readUser(cur, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } finally {
            helper.unlockRead();
        }
        return user;
    }

    /**
     * Matches the openID column; the userId for readUser and cache reuse is taken from the row
     * itself.
     */
    public Contact queryUserByOpenId(String openId) {
        Cursor cur = null;
        Contact user = null;
        String[] args = new String[] { openId };
        UserDbHelper helper = getHelper();
        helper.lockRead();
        try {
            SQLiteDatabase db = helper.openReadable();
            try {
                cur = db.query("user", null, "openID = ?", args, null, null, null);
                if (cur.moveToNext()) {
                    try {
                        long userId = cur.getLong(cur.getColumnIndex("userID"));
                        user = readUser(cur, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } finally {
            helper.unlockRead();
        }
        return user;
    }

    /**
     * Queued on the executor with no callback, so nothing reports when the write finishes.
     */
    public void saveUser(Contact user) {
        executor.execute(new SaveUserTask(user));
    }

    /**
     * Runs as one transaction on the executor; callback, if not null, runs on the handler thread
     * afterwards.
     */
    public void saveUserRows(List<UserRow> rows, Callback callback) {
        executor.execute(new SaveUserRowsTask(rows, callback));
    }

    public void saveUsers(List<Contact> users, Callback callback) {
        executor.execute(new SaveUsersTask(users, callback));
    }

    /**
     * Queued behind any pending saves, so rows saved before this call also have their states
     * cleared.
     */
    public void clearStates() {
        executor.execute(new ClearStatesTask());
    }

    /**
     * Returns null for null or empty input. Otherwise it returns the last user read from up to 100
     * matches, not the first, because each row overwrites user.
     */
    public Contact searchByPhone(String phone) {
        if (phone != null && phone.length() != 0) {
            Cursor cur = null;
            Contact user = null;
            UserDbHelper helper = getHelper();
            helper.lockRead();
            try {
                SQLiteDatabase db = helper.openReadable();
                try {
                    // Quotes are removed and the term is wrapped in pipes, so 138 becomes |138|
                    // and matches only where userPhone contains that pipe-bordered text.
                    phone = "|" + phone.replace("'", "").replace("\"", "") + "|";
                    if (rawQuerySupported) {
                        try {
                            cur = db.rawQuery("select * from user where instr(userPhone,?) > 0 limit 100",
                                    new String[] { phone });
                        } catch (SQLiteException e) {
                            // From now on every search on this instance goes straight to LIKE,
                            // including searchUsers.
                            rawQuerySupported = false;
                        }
                    }
                    if (!rawQuerySupported) {
                        // The LIKE pattern is %|138|% for the same input, so both branches look
                        // for the same substring.
                        cur = db.rawQuery("select * from user where userPhone like ? limit 100",
                                new String[] { "%" + phone + "%" });
                    }
                    // readUser also refreshes any cached Contact for each matched row, not only
                    // the one returned.
                    while (cur.moveToNext()) {
                        try {
                            long userId = cur.getLong(cur.getColumnIndex("userID"));
                            user = readUser(cur, userId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            } finally {
                helper.unlockRead();
            }

            return user;
        } else {
            return null;
        }
    }

    /**
     * Returns null for null or empty input and an empty list when nothing matches. The column is
     * chosen from the untrimmed keyword: all digits, as in 138, searches userPhone; text with no
     * Chinese character after trimming, as in zhang, searches userPinyin; text with any Chinese
     * character searches userName.
     */
    public List<Contact> searchUsers(String keyword) {
        if (keyword == null || keyword.length() == 0) {
            return null;
        }
        Cursor cur = null;
        List<Contact> users = new ArrayList<Contact>();
        boolean phoneSearch = TextUtils.isDigitsOnly(keyword);
        boolean pinyinSearch = false;
        if (!phoneSearch) {
            char[] characters = keyword.trim().toCharArray();
            boolean hascn = false;
            for (char ch : characters) {
                if (Pinyin.isChinese(ch)) {
                    hascn = true;
                    break;
                }
            }
            if (!hascn) {
                pinyinSearch = true;
            }
        }
        UserDbHelper helper = getHelper();
        helper.lockRead();
        try {
            SQLiteDatabase db = helper.openReadable();
            try {
                keyword = keyword.replace("'", "").replace("\"", "");
                String field = phoneSearch ? "userPhone" : pinyinSearch ? "userPinyin" : "userName";
                // Only one of three fixed column names is built into the SQL; the keyword itself
                // is always bound as a parameter. Results are capped at 50.
                String instrClause = " where instr(" + field + ",?) > 0 limit 50 ";
                String likeClause = " where " + field + " like ? limit 50 ";
                if (rawQuerySupported) {
                    try {
                        cur = db.rawQuery("select * from user" + instrClause, new String[] { keyword });
                    } catch (SQLiteException e) {
                        rawQuerySupported = false;
                    }
                }
                if (!rawQuerySupported) {
                    cur = db.rawQuery("select * from user" + likeClause, new String[] { "%" + keyword + "%" });
                }
                while (cur.moveToNext()) {
                    try {
                        long userId = cur.getLong(cur.getColumnIndex("userID"));
                        Contact user = readUser(cur, userId);
                        users.add(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } finally {
            helper.unlockRead();
        }
        return users;
    }

    @NonNull
    private Contact readUser(Cursor cur, long userId) {
        Contact user = getCachedUser(userId, false);
        if (user == null) {
            user = new Contact();
            user.userId = userId;
        }
        user.setRealName(cur.getString(cur.getColumnIndex("userName")));
        user.parsePhones(cur.getString(cur.getColumnIndex("userPhone")));
        user.setNameInitials(cur.getString(cur.getColumnIndex("userPinyin")));
        user.setServerTime(cur.getLong(cur.getColumnIndex("userNumber")));
        user.setAvatarUrl(cur.getString(cur.getColumnIndex("userPhoto")));
        user.setSex(Contact.Gender.valueOf(cur.getInt(cur.getColumnIndex("userSex"))));
        user.setStatus(cur.getString(cur.getColumnIndex("userSign")));
        user.setSignature(cur.getString(cur.getColumnIndex("userCompanySign")));
        user.setPosition(cur.getDouble(cur.getColumnIndex("userPosition")));

        // Keys present in userInfo override the column values. Missing keys keep the existing
        // value, except groupId, which falls back to 0, and sortString, which falls back to empty.
        String userInfo = cur.getString(cur.getColumnIndex("userInfo"));
        if (userInfo != null && userInfo.length() != 0) {
            try {
                JSONObject profile = JSON.parseObject(userInfo);
                if (profile != null) {
                    user.username = profile.containsKey("username") ? profile.getString("username")
                            : user.username;
                    user.position = profile.containsKey("position") ? profile.getDouble("position")
                            : user.position;
                    user.birthday = profile.containsKey("birthday") ? profile.getDate("birthday")
                            : user.birthday;
                    user.groupId = profile.containsKey("groupID") ? profile.getLong("groupID") : 0;
                    user.remark = profile.containsKey("remark") ? profile.getString("remark")
                            : user.remark;
                    user.sortString = profile.containsKey("sortString") ? profile.getString("sortString")
                            : "";
                    String duties = profile.containsKey("companyDuties")
                            ? profile.getString("companyDuties")
                            : "";
                    // A failed or null parse of companyDuties leaves an empty JSONObject, so
                    // companyDuties is not null once the profile parses.
                    try {
                        user.companyDuties = JSON.parseObject(duties);
                        if (user.companyDuties == null) {
                            user.companyDuties = new JSONObject();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        user.companyDuties = new JSONObject();
                    }
                    // Hash of the raw stored JSON; bindContact compares against it to tell whether
                    // the profile changed.
                    user.profileMd5 = HashUtils.md5String(userInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String clientList = cur.getString(cur.getColumnIndex("userStates"));
        // The old client list is cleared before parsing, so a row with empty states leaves an
        // empty list, and clientsMd5 keeps its previous value.
        if (user.clients != null) {
            user.clients.clear();
        }
        if (clientList != null && clientList.length() != 0) {
            try {
                JSONArray arr = JSON.parseArray(clientList);
                if (arr != null) {
                    for (int i = 0; i < arr.size(); i++) {
                        // The list is created only when the array has at least one element, so
                        // clients stays null for a Contact that never had one.
                        if (user.clients == null) {
                            user.clients = new ArrayList<UserPresence>();
                        }
                        UserPresence client = new UserPresence();
                        JSONObject o = arr.getJSONObject(i);
                        client.setClientType(UserPresence.ClientType.valueOf(o.getIntValue("clientType")));
                        client.setOsType(UserPresence.OsType.valueOf(o.getIntValue("osType")));
                        client.setStateType(UserPresence.StateType.valueOf(o.getIntValue("stateType")));
                        user.clients.add(client);
                    }
                    user.clientsMd5 = HashUtils.md5String(clientList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The Contact now matches the row, so its dirty flags are reset and a later bindContact
        // writes only if something changes.
        user.serverTimeDirty = false;
        user.avatarDirty = false;
        user.sexDirty = false;
        user.nameDirty = false;
        user.phoneDirty = false;
        user.initialsDirty = false;
        user.positionDirty = false;
        user.distanceDirty = false;
        OnlineUserCache.getInstance().updateOnlineState(user);
        return user;
    }

    /**
     * Binds eleven values in the column order of SaveUserRowsTask's statement. openID is the MD5
     * of the decimal id, so id 42 gets md5("42").
     */
    private static void bindUserRow(UserRow row, SQLiteStatement statement) {
        statement.bindLong(1, row.userId);
        statement.bindString(2, HashUtils.md5String(String.valueOf(row.userId)));
        statement.bindLong(3, row.number);
        statement.bindLong(4, row.sex.value());
        statement.bindString(5, row.photo);
        statement.bindString(6, row.name);
        statement.bindString(7, Contact.joinPhones(row.phone, row.phoneCode, row.phoneTail));
        statement.bindString(8, row.pinyin);
        statement.bindString(9, row.companySign);
        statement.bindDouble(10, row.position);
        statement.bindDouble(11, row.level);
        // REPLACE deletes any row that conflicts on a unique constraint before inserting, so
        // userInfo, userSign and userStates are not carried over from that row.
        statement.execute();
    }

    // Writes the row only when a field is dirty or the serialized JSON changed
    private static void bindContact(Contact user, SQLiteStatement statement) {
        // The old hashes are read before serializing, so the comparison below sees any hash change
        // the serialize calls make.
        String clientsMd5 = user.clientsMd5;
        String profileMd5 = user.profileMd5;
        String states = user.serializeClients();
        String info = user.serializeProfile();
        if (user.phoneDirty || user.initialsDirty || user.nameDirty || user.sexDirty || user.avatarDirty
                || user.serverTimeDirty || user.positionDirty || user.distanceDirty
                || !clientsMd5.equals(user.clientsMd5) || !profileMd5.equals(user.profileMd5)) {
            statement.bindLong(1, user.userId);
            statement.bindString(2, user.getDisplayId());
            // Fourteen values in the statement's column order; user.distance is the value stored
            // in userLevel.
            statement.bindLong(3, user.serverTime);
            statement.bindLong(4, user.getSex().value());
            statement.bindString(5, user.avatarUrl == null ? "" : user.avatarUrl);
            statement.bindString(6, info);
            statement.bindString(7, user.getRealName());
            statement.bindString(8, user.encodePhones());
            statement.bindString(9, user.getNameInitials());
            statement.bindString(10, user.getStatus());
            statement.bindString(11, user.getSignature());
            statement.bindDouble(12, user.position);
            statement.bindDouble(13, user.distance);
            statement.bindString(14, states);
            statement.execute();
            user.phoneDirty = false;
            user.initialsDirty = false;
            user.nameDirty = false;
            user.sexDirty = false;
            user.avatarDirty = false;
            user.serverTimeDirty = false;
            // Runs only when a row was written, so an unchanged Contact causes neither a write nor
            // an online-state update.
            OnlineUserCache.getInstance().updateOnlineState(user);
        }
    }

    /**
     * A single REPLACE outside any transaction; its callback is always null, so onComplete does
     * nothing.
     */
    final class SaveUserTask extends DbTask {

        private final Contact user;

        private final Callback callback;

        public SaveUserTask(Contact user) {
            this.user = user;
            this.callback = null;
        }

        @Override
        protected Object runInBackground() {
            UserDbHelper helper = getHelper();
            helper.lockWrite();
            try {
                // Compiled for each save and closed in finally even if binding throws, before the
                // write lock is released.
                SQLiteStatement statement = helper.openWritable().compileStatement(
                        "replace into user (userID,openID,userNumber,userSex,userPhoto,userInfo,userName,userPhone,userPinyin,userSign,userCompanySign,userPosition,userLevel,userStates) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                try {
                    bindContact(user, statement);
                } finally {
                    statement.close();
                }
            } finally {
                helper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onComplete() {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Saves the whole list in one transaction. If bindContact throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every row of this batch.
     */
    final class SaveUsersTask extends DbTask {

        private final List<Contact> users;

        private final Callback callback;

        SaveUsersTask(List<Contact> users, Callback callback) {
            this.users = users;
            this.callback = callback;
        }

        @Override
        protected Object runInBackground() {
            UserDbHelper helper = getHelper();
            helper.lockWrite();
            // The transaction starts after the write lock is taken and ends before the lock is
            // released, so readers never see part of a batch.
            helper.openWritable().beginTransaction();
            try {
                SQLiteStatement statement = helper.openWritable().compileStatement(
                        "replace into user (userID,openID,userNumber,userSex,userPhoto,userInfo,userName,userPhone,userPinyin,userSign,userCompanySign,userPosition,userLevel,userStates) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                for (Contact user : users) {
                    // updateFromJson gives null for a user not stored yet; there is nothing to save.
                    if (user != null)
                        bindContact(user, statement);
                }
                statement.close();
                helper.openWritable().setTransactionSuccessful();
            } finally {
                helper.openWritable().endTransaction();
                helper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onComplete() {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Same transaction pattern as SaveUsersTask, but it uses the eleven-column statement, which
     * leaves userInfo, userSign and userStates out.
     */
    final class SaveUserRowsTask extends DbTask {

        private final List<UserRow> rows;

        private final Callback callback;

        SaveUserRowsTask(List<UserRow> rows, Callback callback) {
            this.rows = rows;
            this.callback = callback;
        }

        @Override
        protected Object runInBackground() {
            UserDbHelper helper = getHelper();
            helper.lockWrite();
            helper.openWritable().beginTransaction();
            try {
                SQLiteStatement statement = helper.openWritable().compileStatement(
                        "replace into user (userID,openID,userNumber,userSex,userPhoto,userName,userPhone,userPinyin,userCompanySign,userPosition,userLevel) values (?,?,?,?,?,?,?,?,?,?,?)");
                for (UserRow row : rows) {
                    bindUserRow(row, statement);
                }
                statement.close();
                helper.openWritable().setTransactionSuccessful();
            } finally {
                helper.openWritable().endTransaction();
                helper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onComplete() {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Sets userStates to an empty string on every row, since no where clause is given. Cached
     * Contacts keep their clients lists until readUser reloads them.
     */
    final class ClearStatesTask extends DbTask {

        final Callback callback;

        public ClearStatesTask() {
            this.callback = null;
        }

        @Override
        protected Object runInBackground() {
            UserDbHelper helper = getHelper();
            ContentValues values = new ContentValues();
            values.put("userStates", "");
            helper.lockWrite();
            try {
                helper.openWritable().update("user", values, null, null);
            } finally {
                helper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onComplete() {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

}
