/*
 * Keeps a process-wide, per-account list of recent conversations, capped at 200 and ordered newest
 * first with pinned conversations ahead, together with per-conversation window options keyed by
 * kind and id. Mutators change the list under lock and set dirty, and most then re-sort and trim
 * it. The ChangeListener fires only when endBatch brings the nesting depth to zero while dirty is
 * set, so a notification needs a surrounding beginBatch/endBatch pair. Through StatePersistence,
 * save writes the options map to a serialized file and the list to an SQLCipher table, then
 * records that in preferences. load reads the map from a file and reads the list from the database
 * or from the older serialized file, depending on that flag.
 */
package com.beltatra.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.db.RecentMessageDatabase;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.MessageType;
import com.beltatra.model.Message2.SessionType;
import com.beltatra.model.Team;
import com.beltatra.model.Team.TeamType;
import com.beltatra.model.WindowOptions;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class RecentMessageManager implements StatePersistence {
    /**
     * Suffix appended to the full path of a state file to name its single backup copy.
     */
    private static final String STATE_FILE_BACKUP = ".backup";
    /**
     * Preferences key that records whether the list has been written to the database rather than
     * to the serialized list file.
     */
    private static final String STATE_SAVED_STATE_TO_DB = "RecentMessages_savedStateToDB";

    /**
     * Serialized list file, read by load only while the database flag is false.
     */
    private static final String STATE_RECENT_MESSAGES_FILENAME = "recentMessages.bin";
    /**
     * Cap shared by the trim in sortAndTrim and the LIMIT used when reading back from the
     * database.
     */
    private static final int MAX_MESSAGES_COUNT = 200;

    public Context context;
    private RecentMessageDatabase database;
    /**
     * Guarded by lock. After sortAndTrim, index 0 is the first pinned conversation, or the newest
     * one when nothing is pinned.
     */
    public ArrayList<Conversation> recentMessages = new ArrayList<Conversation>();
    public ChangeListener listener;
    /**
     * Set by mutators. It is cleared only by endBatch, just before the listener is called.
     */
    public boolean dirty;

    /**
     * All list access in this class synchronizes on this object; Java monitors are reentrant, so
     * nested calls such as isDuplicate inside loadFromDatabase do not block.
     */
    public Object lock = new Object();


    private ChangeListener getListener() {
        return listener;
    }

    private void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    private ArrayList<Conversation> getRecentMessages() {
        return recentMessages;
    }

    private boolean isDirty() {
        return dirty;
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Nesting depth of beginBatch/endBatch pairs. Only the outermost endBatch can notify.
     */
    private AtomicInteger batchDepth=new AtomicInteger();
    public final void beginBatch(){
        batchDepth.incrementAndGet();
    }
    public final void endBatch(){
        // An unbalanced extra endBatch drives the count below zero; it is reset to zero so the
        // next beginBatch starts a fresh batch.
        if(batchDepth.decrementAndGet()<=0){
            batchDepth.set(0);
            if(dirty){
                // Cleared before the listener runs, so changes the listener makes are seen as new.
                dirty=false;

                ChangeListener l=listener;
                if(l!=null){
                    l.onChanged();
                }
            }
        }
    }

    public final void sortAndTrim() {
        final List<Conversation> needFix = new ArrayList<Conversation>();
        synchronized (lock) {
            // Each comparison resolves both conversations' window options, which looks up the
            // user, team or app behind each conversation.
            Collections.sort(recentMessages, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation lValue, Conversation rValue) {
                    Date lDate = null;
                    Date rDate = null;
                    lDate = lValue.getDate();
                    rDate = rValue.getDate();

                    WindowOptions lWindow = getSetting(lValue);
                    WindowOptions rWindow = getSetting(rValue);
                    boolean lHasAlways = false;
                    boolean rHasAlways = false;
                    if (lWindow != null) {
                        lHasAlways = lWindow.isAlwaysOnTop();
                    }
                    if (rWindow != null) {
                        rHasAlways = rWindow.isAlwaysOnTop();
                    }

                    // pinned conversations are pushed far into the future so they sort first
                    if (lHasAlways) {
                        // Adding the conversation's own time keeps pinned entries ordered newest
                        // first among themselves. A missing date counts as zero, so a pinned
                        // conversation never reaches the null-date branch below.
                        lDate = new Date(new Date(2099, 12, 31).getTime()
                                + (lDate == null ? 0 : lDate.getTime()));
                    }
                    if (rHasAlways) {
                        rDate = new Date(new Date(2099, 12, 31).getTime()
                                + (rDate == null ? 0 : rDate.getTime()));
                    }

                    // Conversations without a date sort after every dated one, and two undated
                    // ones compare equal.
                    if (lDate == null || rDate == null) {
                        if (lDate == null) {
                            needFix.add(lValue);
                        }
                        if (rDate == null) {
                            needFix.add(rValue);
                        }
                        if (lDate == null && rDate == null) {
                            return 0;
                        } else if (lDate == null) {
                            return 1;
                        } else if (rDate == null) {
                            return -1;
                        }
                    }
                    // Reversed compare gives descending order. Example: l at 10:00 and r at 11:00
                    // gives a positive result, so r comes first.
                    return rDate.compareTo(lDate);

                }
            });

            // Drops entries from index 200 onward. Example: 203 entries lead to three removals,
            // keeping indexes 0 to 199.
            while (recentMessages.size() > MAX_MESSAGES_COUNT)
                recentMessages.remove(MAX_MESSAGES_COUNT);

            // set as dirty after processing
            dirty = true;
        }
    }

    /**
     * Removes only the first matching entry. The break is needed because continuing a for-each
     * after remove would throw ConcurrentModificationException. No re-sort is needed, since
     * removal keeps the order.
     */
    public final void removeMessage(SessionType category, long categoryID) {
        synchronized (lock) {
            for (Conversation c : recentMessages) {
                if (c.getCategory() == category && c.getCategoryID() == categoryID) {
                    dirty = true;
                    this.recentMessages.remove(c);
                    break;
                }
            }
        }
    }

    /**
     * Marks dirty only when there was something unread, so clearing an already-read conversation
     * causes no listener notification.
     */
    public final void clearUnread(SessionType category, long categoryID) {
        synchronized (lock) {
            for (Conversation c : recentMessages) {
                if (c.getCategory() == category && c.getCategoryID() == categoryID) {
                    if (c.getUnreadCount(context) > 0) {
                        dirty = true;
                        c.setUnreadCount(0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Keeps the conversation in the list but drops its last message. The finally block re-sorts
     * even when no entry matched.
     */
    public final void clearMessage(SessionType category, long categoryID) {
        try {
            synchronized (lock) {
                for (Conversation c : recentMessages) {
                    if (c.getCategory() == category && c.getCategoryID() == categoryID) {
                        c.setMessage(null);
                        break;
                    }
                }
            }
        } finally {
            sortAndTrim();
            dirty = true;
        }
    }

    /**
     * The callback also receives null directly from this method, apart from whatever the DAO load
     * delivers through AlertMessageCallback.
     */
    private void loadSystemMessages(MessageCallback callback) {
        MessageDao.getInstance().loadMessagesByType(
                MessageType.SYSTEM,
                new AlertMessageCallback(this, callback));

        callback.onMessage(null);
    }

    /**
     * Sums unread counts over conversations that can alert. It skips unresolvable targets,
     * disabled teams and conversations set to do-not-alert. A team conversation with mentions of
     * the user still counts even when set to do-not-alert. Example: such a team with 3 unread adds
     * 3, but adds 0 when it has no mentions.
     */
    public final int getUnreadCount(boolean specialNumber) {
        int count = 0;
        synchronized (lock) {
            for (Conversation c : recentMessages) {
                // The id 197 app conversation is excluded only when specialNumber is false. The id
                // 1 app conversation is always excluded.
                if ((!specialNumber && (c.getCategory() == SessionType.APP_MESSAGE && c.getCategoryID() == 197))
                        || (c.getCategory() == SessionType.APP_MESSAGE && c.getCategoryID() == 1)) {
                    continue;
                }
                if (c.getTarget(context) == null) {
                    continue;
                }
                if (c.getCategory() == SessionType.TEAM_MESSAGE) {
                    Team t = (Team) c.getTarget(context);
                    if (t != null && t.getType() == TeamType.DISABLE) {
                        continue;
                    }
                }

                if (c.getCategory() == SessionType.TEAM_MESSAGE && c.getHasAtMe(context) > 0) {
                } else {
                    WindowOptions setting = getSetting(c);
                    if (setting != null && setting.isDoNotAlert()) {
                        continue;
                    }
                }
                count += c.getUnreadCount(context);
            }
            return count;
        }
    }

    /**
     * Matches only entries whose category id is 1, and returns the first one found.
     */
    public final Conversation findByCategory(SessionType category) {
        synchronized (lock) {
            for (Conversation c : recentMessages) {
                if (c.getCategory() == category && c.getCategoryID() == 1) {
                    return c;
                }
            }
            return null;
        }
    }

    public final boolean containsMessage(SessionType category, long categoryID) {
        synchronized (lock) {
            for (Conversation p : recentMessages) {
                if (p.getCategory() == category && p.getCategoryID() == categoryID) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An existing team entry gets the current date; a missing one is created with no message. The
     * early return still runs the finally block, so the list is re-sorted in both cases. Returning
     * right after the remove/add avoids further iteration over the changed list.
     */
    public final void updateTeamMessage(Team team) {
        try {
            synchronized (lock) {
                for (Conversation p : recentMessages) {
                    if (p.getCategory() == SessionType.TEAM_MESSAGE
                            && p.getCategoryID() == team.getId()) {
                        p.setDate(new Date());
                        recentMessages.remove(p);
                        recentMessages.add(p);
                        return;
                    }
                }
                Conversation p = new Conversation();
                p.setCategory(SessionType.TEAM_MESSAGE);
                p.setCategoryID(team.getId());
                p.setDate(new Date());
                this.recentMessages.add(p);
            }
        } finally {
            sortAndTrim();
            dirty = true;
        }
    }

    /**
     * Same flow as updateTeamMessage, keyed by the contact's user id.
     */
    private void updateUserMessage(Contact contact) {
        try {
            synchronized (lock) {
                for (Conversation p : recentMessages) {
                    if (p.getCategory() == SessionType.USER_MESSAGE
                            && p.getCategoryID() == contact.userId) {
                        p.setDate(new Date());
                        recentMessages.remove(p);
                        recentMessages.add(p);
                        return;
                    }
                }
                Conversation p = new Conversation();
                p.setCategory(SessionType.USER_MESSAGE);
                p.setCategoryID(contact.userId);
                p.setDate(new Date());
                this.recentMessages.add(p);
            }
        } finally {
            sortAndTrim();
            dirty = true;
        }
    }

    /**
     * Matches on the message's session type and chat id. The message is attached to the existing
     * entry or to a new one, then the list is re-sorted.
     */
    public final void updateMessage(Message2 msg) {
        try {
            synchronized (lock) {
                for (Conversation p : recentMessages) {
                    if (p.getCategory() == msg.sessionType
                            && p.getCategoryID() == msg.chatId) {
                        p.setMessage(msg);
                        recentMessages.remove(p);
                        recentMessages.add(p);
                        return;
                    }
                }
                Conversation p = new Conversation();
                p.setCategory(msg.sessionType);
                p.setCategoryID(msg.chatId);
                p.setMessage(msg);
                this.recentMessages.add(p);
            }
        } finally {
            sortAndTrim();
            dirty = true;
        }
    }

    /**
     * Used while reading rows back, so a repeated category/id pair keeps only its first row.
     */
    private boolean isDuplicate(Conversation newItem) {
        synchronized (lock) {
            for (Conversation p : recentMessages) {
                if (p.getCategory() == newItem.getCategory()
                        && p.getCategoryID() == newItem.getCategoryID()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Created eagerly. The context field must be assigned before any method that dereferences it,
     * such as getSetting, getStateFileName or getDatabase.
     */
    private static RecentMessageManager INSTANCE = new RecentMessageManager();

    public static RecentMessageManager getInstance() {
        return INSTANCE;
    }

    private RecentMessageManager() {
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public interface ChangeListener {
        void onChanged();
    }

    public interface MessageCallback {
        void onMessage(Message2 message);
    }

    private static final String STATE_MESSAGE_ALERT_SET_FILENAME = "messageAlertSets.bin";

    private HashMap<String, WindowOptions> messageAlertSets = new HashMap<String, WindowOptions>();

    /**
     * Scopes state files to one server pair and user: the MD5 of the login server URL and the API
     * server URL, then the user id, then the base name, for example
     * "<md5>_42_messageAlertSets.bin".
     */
    private String getStateFileName(String baseName) {
        StringBuilder sb = new StringBuilder();
        sb.append(HashUtils.md5String(AppConfig.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl));
        sb.append("_");
        sb.append(LoginSession.getInstance().userId);
        sb.append("_");
        sb.append(baseName);
        return sb.toString();
    }

    /**
     * Moves the current file to its .backup name, replacing any older backup. This leaves load a
     * fallback if the new write fails.
     */
    private void backupFile(String baseName) {
        String fileName = getStateFileName(baseName);
        File file = new File(context.getFilesDir() + "/" + fileName);
        if (file.exists()) {
            File backupFile = new File(file.getAbsoluteFile() + STATE_FILE_BACKUP);
            if (backupFile.exists()) {
                backupFile.delete();
            }
            file.renameTo(backupFile);
        }
    }

    /**
     * Recreates the database helper whenever the login server or user id differs from the one it
     * was opened for, so switching accounts never reads another account's table.
     */
    private RecentMessageDatabase getDatabase() {
        if (database == null ||
                !database.owner.equals(AppConfig.getLoginServerUrl(context)) ||
                database.ownerId != LoginSession.getInstance().userId) {
            database = new RecentMessageDatabase(context, AppConfig.getLoginServerUrl(context), LoginSession.getInstance().userId);
        }
        return database;
    }

    /**
     * Reads rows in insertion order, which matches the sorted order saveToDatabase wrote them in.
     * A row that fails to parse is skipped on its own. The list is cleared only after the query
     * has run.
     */
    private void loadFromDatabase() {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase().openReadable();
            Cursor cursor = null;

            try {
                String sql = "SELECT message FROM recentMessage ORDER BY id ASC LIMIT ? ";

                cursor = db.rawQuery(sql, new String[]{String.valueOf(MAX_MESSAGES_COUNT)});

                recentMessages.clear();

                while (cursor.moveToNext()) {
                    try {
                        String text = cursor.getString(0);

                        Conversation conversation = Conversation.fromJSONString(text);

                        if (conversation != null && !isDuplicate(conversation)) {
                            recentMessages.add(conversation);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Replaces the whole table. It deletes every row, then inserts one JSON row per conversation
     * from a clone taken under lock, reusing one ContentValues that is cleared after each insert.
     */
    private void saveToDatabase() {
        synchronized (lock) {
            long t = SystemClock.elapsedRealtime();
            Logger2.ignoreEvent();

            SQLiteDatabase db = getDatabase().openWritable();
            try {
                db.delete("recentMessage", null, null);

                ContentValues values = new ContentValues();

                @SuppressWarnings("unchecked")
                ArrayList<Conversation> array = (ArrayList<Conversation>) recentMessages.clone();

                for (Conversation p : array) {
                    values.put("message", p.toJSONString());
                    db.insert("recentMessage", null, values);
                    values.clear();
                }

                array.clear();
            } catch (ConcurrentModificationException ex) {
            } finally {
                t = SystemClock.elapsedRealtime() - t;

                new StringBuilder().append("saveStateToDB use time ").append(t);

                Logger2.ignoreEvent();
            }
        }
    }

    /**
     * The kind prefix keeps equal ids apart: user 5 becomes "U5" and team 5 becomes "T5".
     */
    public static String userKey(Contact user) {
        return "U" + user.userId;
    }

    public static String appKey(AppInfo app) {
        return "A" + app.getId();
    }

    public static String teamKey(Team team) {
        return "T" + team.getId();
    }

    /**
     * Replaces any earlier options for the key. The list is re-sorted because pinning changes the
     * order, and the batch makes the listener fire once, or later if an outer batch is open.
     */
    public final void setAlert(String key, boolean alwaysOnTop, boolean doNotAlert) {
        WindowOptions windowOptions = new WindowOptions();
        windowOptions.setAlwaysOnTop(alwaysOnTop);
        windowOptions.setDoNotAlert(doNotAlert);

        this.messageAlertSets.put(key, windowOptions);
        try {
            beginBatch();
            sortAndTrim();
        } finally {
            this.endBatch();
        }
    }

    private void setTeamAlert(Team team, boolean alwaysOnTop, boolean doNotAlert) {
        setAlert(teamKey(team), alwaysOnTop, doNotAlert);
    }

    private void setUserAlert(Contact user, boolean alwaysOnTop, boolean doNotAlert) {
        setAlert(userKey(user), alwaysOnTop, doNotAlert);
    }

    private void setAppAlert(AppInfo app, boolean alwaysOnTop, boolean doNotAlert) {
        setAlert(appKey(app), alwaysOnTop, doNotAlert);
    }

    /**
     * Resolves the user, team or app behind the conversation and stores options under its key.
     * Other categories are ignored.
     */
    private void applyAlert(Conversation conversation, boolean alwaysOnTop, boolean doNotAlert) {
        context.getApplicationContext();
        switch (conversation.getCategory()) {
            case USER_MESSAGE:
                IMClientApplication.getUserManager();
                Contact user = OnlineUserCache.loadUser(conversation.getCategoryID(), false, true);
                setAlert(userKey(user), alwaysOnTop, doNotAlert);
                break;
            case TEAM_MESSAGE:
                IMClientApplication.getTeamManager();
                Team team = TeamManager.getTeam(conversation.getCategoryID(), false);
                setAlert(teamKey(team), alwaysOnTop, doNotAlert);
                break;
            case APP_MESSAGE:
                AppInfo app = IMClientApplication.getAppsManager().getAppById(conversation.getCategoryID());
                setAlert(appKey(app), alwaysOnTop, doNotAlert);
                break;
            default:
                break;
        }
    }

    public final WindowOptions getTeamSetting(Team team) {
        if (team == null) {
            return null;
        }
        return messageAlertSets.get(teamKey(team));
    }

    public final WindowOptions getUserSetting(Contact user) {
        if (user == null) {
            return null;
        }
        return messageAlertSets.get(userKey(user));
    }

    public final WindowOptions getAppSetting(AppInfo app) {
        if (app == null) {
            return null;
        }
        return messageAlertSets.get(appKey(app));
    }

    /**
     * Returns null for categories other than user, team and app, and for targets that cannot be
     * resolved.
     */
    public final WindowOptions getSetting(Conversation conversation) {
        context.getApplicationContext();

        WindowOptions w = null;
        switch (conversation.getCategory()) {
            case USER_MESSAGE:
                IMClientApplication.getUserManager();
                Contact user = OnlineUserCache.loadUser(conversation.getCategoryID(), false, true);
                w = getUserSetting(user);
                break;
            case TEAM_MESSAGE:
                IMClientApplication.getTeamManager();
                Team team = TeamManager.getTeam(conversation.getCategoryID(), false);
                w = getTeamSetting(team);
                break;
            case APP_MESSAGE:
                AppInfo app = IMClientApplication.getAppsManager().getAppById(conversation.getCategoryID());
                w = getAppSetting(app);
                break;
            default:
                break;
        }

        return w;
    }

    /**
     * Mirrors the preference flag. Once true, load reads the list from the database.
     */
    private boolean savedToDb = false;

    @Override
    public boolean save(SharedPreferences settings, Context appContext) {
        try {
            backupFile(STATE_MESSAGE_ALERT_SET_FILENAME);

            FileOutputStream fos = appContext.openFileOutput(getStateFileName(STATE_MESSAGE_ALERT_SET_FILENAME), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(messageAlertSets);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveToDatabase();
        savedToDb = true;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(STATE_SAVED_STATE_TO_DB, savedToDb);
        editor.commit();

        return true;
    }

    @Override
    public boolean load(SharedPreferences settings, Context appContext) {
        // Cleared first so a failed load leaves an empty list rather than the previous account's
        // list.
        synchronized (lock) {
            recentMessages.clear();
        }
        String fileName;
        final String sufix[] = new String[]{"", STATE_FILE_BACKUP, "_"};
        // try the current file, then its backup, then the legacy per-user file
        for (int i = 0; i <= 2; i++) {
            try {
                if (i == 2) {
                    fileName = String.valueOf(LoginSession.getInstance().userId) + "_" + STATE_MESSAGE_ALERT_SET_FILENAME;
                } else {
                    fileName = getStateFileName(STATE_MESSAGE_ALERT_SET_FILENAME) + sufix[i];
                }
                FileInputStream fis = appContext.openFileInput(fileName);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    messageAlertSets = (HashMap<String, WindowOptions>) ois.readObject();
                } finally {
                    fis.close();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        savedToDb = settings.getBoolean(STATE_SAVED_STATE_TO_DB, false);
        // Without the flag, the list comes from the older serialized file, using the same three
        // candidates.
        if (!savedToDb) {
            for (int i = 0; i <= 2; i++) {
                try {
                    if (i == 2) {
                        fileName = String.valueOf(LoginSession.getInstance().userId) + "_" + STATE_RECENT_MESSAGES_FILENAME;
                    } else {
                        fileName = getStateFileName(STATE_RECENT_MESSAGES_FILENAME) + sufix[i];
                    }
                    FileInputStream fis = appContext.openFileInput(fileName);
                    try {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        synchronized (lock) {
                            recentMessages = (ArrayList<Conversation>) ois.readObject();
                        }
                    } finally {
                        fis.close();
                    }
                    break;
                } catch (Exception ex) {
                    Logger2.writeLog(appContext, "RecentMessages loadState", ex.toString());
                    ex.printStackTrace();
                    // Returns false only when the third, user-id-only candidate also fails.
                    if (i > 1) {
                        return false;
                    }
                }
            }
        } else {//Loading from DB
            loadFromDatabase();
        }

        return true;
    }

    /**
     * Never delays the caller; this component is always reported ready.
     */
    @Override
    public boolean isReady(SharedPreferences settings, Context appContext) {
        return true;
    }
}
