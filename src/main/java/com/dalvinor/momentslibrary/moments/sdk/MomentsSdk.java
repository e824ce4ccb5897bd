/*
 * Connects the moments library to the host app through one shared instance and static entry
 * points. init must run first: it gives the application context to every manager singleton,
 * schedules a repeating alarm broadcast and registers networkReceiver. That receiver pushes
 * pending moments, praises and comments to the server on the alarm, on connectivity changes and on
 * screen on or off. loadUserConfig switches the shared state to another account from its saved
 * preferences, and the API then has no token until handleLoginResponse supplies a base URL and
 * token. The unread checks compare the saved read cursors with the newest cursors in the local
 * databases, and the nested interfaces are how the app plugs in its own behavior.
 */
package com.dalvinor.momentslibrary.moments.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.AssetImageStore;
import com.dalvinor.momentslibrary.moments.api.CommentDatabase;
import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.api.CommentSyncCallback;
import com.dalvinor.momentslibrary.moments.api.MessageListCallback;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.api.PraiseDbHelper;
import com.dalvinor.momentslibrary.moments.api.PraiseManager;
import com.dalvinor.momentslibrary.moments.api.PraiseSyncCallback;
import com.dalvinor.momentslibrary.moments.api.UnsyncedCommentLoader;
import com.dalvinor.momentslibrary.moments.api.UnsyncedPraiseLoader;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkInfo;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.model.StringPair;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.AppContextHolder;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MomentsSdk {

    private static MomentsSdk instance = null;

    /**
     * Broadcast action shared by the alarm intent and the receiver filter in init; both must use
     * the same string for the alarm to reach networkReceiver.
     */
    public static String ALARM_ACTION = "com.dalvinor.moments.SERVICE_ALARM";

    public Context context;
    public int coverResId = R.drawable.ic_cover;
    public boolean syncEnabled = true;
    public boolean debug = true;
    /**
     * Starts null; since setDelegate is private, the app sets this public field directly, as it
     * does with stateListener.
     */
    public MomentsDelegate delegate;
    public StateListener stateListener;

    /**
     * Creates the instance on the first call; context stays null until init runs.
     */
    public static MomentsSdk getInstance() {
        if (instance == null) {
            instance = new MomentsSdk();
        }
        return instance;
    }

    private boolean isSyncEnabled() {
        return syncEnabled;
    }

    private void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    private int getCoverResId() {
        return coverResId;
    }

    private void setCoverResId(int coverResId) {
        this.coverResId = coverResId;
    }

    private boolean isDebug() {
        return debug;
    }

    private MomentsDelegate getDelegate() {
        return delegate;
    }

    private void setDelegate(MomentsDelegate delegate) {
        this.delegate = delegate;
    }

    private StateListener getStateListener() {
        return stateListener;
    }

    private void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void init(Application app, boolean canAccessStorage) {

        // The application context outlives activities, so the static singletons below can keep it
        // without holding a screen.
        context = app.getApplicationContext();
        // debug takes the storage flag, so after init it is false whenever the app passes false.
        debug = canAccessStorage;

        ContextHolder contextHolder = ContextHolder.getInstance();
        // An earlier context already in ContextHolder is kept, while every other holder below is
        // overwritten.
        if (contextHolder.context == null) {
            contextHolder.context = context;
        }
        ImageLoader.getInstance().context = context;
        AppContextHolder.getInstance().context = context;

        MomentsApi.getInstance().context = context;
        MomentsManager.getInstance().context = context;
        PraiseManager.getInstance().context = context;
        CommentRepository.getInstance().context = context;
        MomentsConfig.getInstance().context = context;
        MessageManager.getInstance().context = context;

        // Periodic alarm that wakes the receiver below to sync pending data
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The same action, request code 0 and no flags give an equal PendingIntent on each call,
        // and AlarmManager replaces an alarm set for an equal one, so calling init again does not
        // stack alarms. Being inexact lets the system batch the wakeups.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ALARM_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, so it does not end with any activity.
        context.registerReceiver(networkReceiver, intentFilter);
    }

    public static void setApiCallback(ApiCallback apiCallback) {
        // Static and independent of init, so the callback can be set before or after it.
        MomentsApi.getInstance().callback = apiCallback;
    }

    /**
     * EmojiHelper looks codes up by the full bracketed match, so strCode must include the
     * brackets, as in "[smile]", to be found. A repeated code adds a second list entry, while the
     * map keeps the newest pair.
     */
    private void addEmoticon(String strCode, String path) {
        AssetImageStore store = AssetImageStore.getInstance(context);
        StringPair pair = new StringPair(strCode, path);
        store.items.add(pair);
        store.itemMap.put(strCode, pair);
    }

    public static void handleLoginResponse(String responseData) {
        // Expects {"ret":0,"data":{"access_token":...,"base_api_url":...}}. Any other ret leaves
        // state untouched, malformed JSON makes fastjson throw, and a ret of 0 without data throws
        // NullPointerException.
        JSONObject map = JSON.parseObject(responseData);
        if (map.containsKey("ret") && map.getInteger("ret").intValue() == 0) {
            String token = map.getJSONObject("data").getString("access_token");
            String apiUrl = map.getJSONObject("data").getString("base_api_url");
            // The base URL and token are set before syncing so that the pending-moment upload uses
            // them; the config is saved afterwards.
            MomentsApi.getInstance().baseUrl = apiUrl;
            MomentsApi.getInstance().setAccessToken(token);
            MomentsManager.getInstance().syncPendingMoments();
            MomentsConfig.getInstance().saveConfig();
        }
    }

    private static String getUserId() {
        return MomentsManager.getInstance().getUserId();
    }

    public static void loadUserConfig(String uid) {
        // Nothing happens when uid is already the current user; a null uid throws here.
        if (!uid.equals(MomentsManager.getInstance().getUserId())) {
            MomentsConfig config = MomentsConfig.getInstance();
            config.accountId = uid;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(config.context);
            // Each per-account key is a prefix plus the account id, so user "u1" reads
            // "...config.ver" followed by "u1". Missing keys give -1 for the version, 0 for the
            // cursors and empty strings for the rest.
            config.configVersion = prefs.getLong("com.dalvinor.im.moments.config.ver" + config.accountId, -1L);
            config.momentUrl = prefs.getString("com.dalvinor.im.moments.config.momentUrl" + config.accountId, "");
            config.coverFile = prefs.getString("com.dalvinor.im.moments.config.coverFile" + config.accountId, "");
            config.maxMomentCursor = prefs.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + config.accountId, 0L);
            config.maxMessageCursor = prefs.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + config.accountId, 0L);
            MomentsApi.getInstance().baseUrl = prefs.getString("com.dalvinor.im.moments.config.baseUrl"
                    + config.accountId, "");
            MomentsApi.getInstance()
                    .setAccessToken(prefs.getString("com.dalvinor.im.moments.config.accessToken" + config.accountId, ""));

            JSONArray tagArray = JSON.parseArray(prefs.getString("com.dalvinor.im.moments.config.tags"
                    + config.accountId, ""));
            config.tags.clear();
            // Cleared so the tag index is rebuilt from this user's tags.
            config.tagIndex = null;
            // The null checks leave each list empty when nothing parses from the stored value.
            if (tagArray != null) {
                for (int i = 0; i < tagArray.size(); i++) {
                    JSONObject jsonObject = tagArray.getJSONObject(i);
                    Tag tag = new Tag(jsonObject);
                    config.tags.add(tag);
                }
            }

            // Unlike the keys above, the menus, admin and user-info keys carry no account id, so
            // every account reads the same stored values.
            JSONArray menuArray = JSON.parseArray(prefs.getString("com.dalvinor.im.moments.config.menus",
                    ""));
            config.menus.clear();
            if (menuArray != null) {
                for (int i = 0; i < menuArray.size(); i++) {
                    JSONObject jsonObject = menuArray.getJSONObject(i);
                    LinkInfo menu = new LinkInfo(jsonObject);
                    config.menus.add(menu);
                }
            }

            JSONArray adminArray = JSON.parseArray(prefs.getString("com.dalvinor.im.moments.config.adminOpenIds",
                    ""));
            config.adminOpenIds.clear();
            if (adminArray != null) {
                for (int i = 0; i < adminArray.size(); i++) {
                    config.adminOpenIds.add(adminArray.getString(i));
                }
            } else {
                // When no admin list is stored, the version read above is overridden with 0.
                config.configVersion = 0L;
            }

            JSONArray userInfoArray = JSON.parseArray(prefs.getString("com.dalvinor.im.moments.config.userInfo",
                    ""));
            config.userInfos.clear();
            if (userInfoArray != null) {
                for (int i = 0; i < userInfoArray.size(); i++) {
                    // ConfigUser is an inner class, so it needs the config instance; entries are
                    // keyed by openId, and a repeated openId keeps the last entry.
                    MomentsConfig.ConfigUser userInfo = config.new ConfigUser(userInfoArray.getJSONObject(i));
                    config.userInfos.put(userInfo.getUser().openId, userInfo);
                }
            }
            // Runs with the saved values already loaded and before the managers are pointed at the
            // new user.
            config.fetchConfig();

            MomentsManager momentsManager = MomentsManager.getInstance();
            if (momentsManager.userId == null || !momentsManager.userId.equals(uid)) {
                momentsManager.userId = uid;
            }
            PraiseManager.getInstance().userId = uid;
            CommentRepository.getInstance().openId = uid;
            MessageManager messageManager = MessageManager.getInstance();
            if (messageManager.userId == null || !messageManager.userId.equals(uid)) {
                messageManager.userId = uid;
            }

            // Clears the URL and token restored above, so after a switch the API holds neither
            // until handleLoginResponse supplies them.
            MomentsApi.getInstance().baseUrl = null;
            MomentsApi.getInstance().setAccessToken((String) null);
        }
    }

    /**
     * The app's form: restores the config of the signed-in user.
     */
    public final void loadUserConfig(User user) {
        loadUserConfig(user.openId);
    }

    public static List<Tag> getTags() {
        // Returns the config's own list object, which loadUserConfig clears and refills.
        return MomentsConfig.getInstance().tags;
    }

    /**
     * Hears when the token or base URL is missing or the server answered ret -2. The app gets a
     * new token and hands it to handleLoginResponse, or renews its session, which does the same.
     */
    public interface ApiCallback {
        default void onTokenRequired() {
            // By default this forwards to onSessionInvalid, so an app that overrides only
            // onSessionInvalid handles both events.
            onSessionInvalid();
        }

        default void onSessionInvalid() {
        }
    }

    public interface ShareCallback {
        void onShare(String name, String title, String imageKey, String imageUrl);
    }

    public interface LocationCallback {
        void onItemResult(GeoLocation geoLocation);
    }

    public interface ResultCallback extends LocationCallback {
        void onItemResult(GeoLocation geoLocation);
    }

    public interface StateListener {
        void onReady();

        void onClosed();
    }

    /**
     * What the app does for the library: show users, places, links and images, pick a place, fill
     * in user names and photos, and refresh its badges. What it leaves out does nothing.
     */
    public interface MomentsDelegate {
        default void onShowUser(Activity context, User user) {
        }

        default void onShowLocation(Activity context, GeoLocation location) {
        }

        default boolean onOpenLink(Activity context, LinkAttachment linkAttachment) {
            return false;
        }

        default boolean onOpenUrl(Activity context, String url) {
            return false;
        }

        default void onPickLocation(Activity context, ResultCallback callback) {
        }

        default void onRequestUserInfo(User user, ShareCallback callback) {
        }

        default boolean requestPermissions(Activity context, ArrayList<String> permits, ArrayList<String> reason, int reqCode) {
            return false;
        }

        default void onLogout() {
        }

        default boolean onShowImages(Activity context, ArrayList<String> imageUrls, ArrayList<String> thumbFiles, int defaultIndex) {
            return false;
        }

        /** New moments, new alert messages or a changed config. */
        default void onBadgesChanged() {
        }

        default void onTagClick(Activity context, String tagId) {
        }

        default void onStringClick(Activity context, String info) {
        }
    }

    /**
     * The form of delegate the app installs, with its keyboard hooks.
     */
    public interface Delegate extends MomentsDelegate {
        void showKeyboard(View v);

        void hideKeyboard(View v);
    }

    /**
     * False while no user is set. Otherwise true when the saved moment read cursor is below the
     * newest timeline cursor, as with 120 against 125, or when hasNewMessages is true.
     */
    public final boolean hasUnreadMoments() {
        if (MomentsManager.getInstance().getUserId() == null)
            return false;

        long readCursorId = Long.valueOf(MomentsConfig.getInstance().maxMomentCursor);
        long maxCursorId = MomentsManager.getInstance().getLatestCursor(null);

        getClass().getName();
        new StringBuilder("readCursorId = ").append(readCursorId).append(", maxCursorId = ").append(maxCursorId);
        Logger2.shutdown();
        if (readCursorId < maxCursorId || hasNewMessages())
            return true;
        return false;
    }

    /**
     * Compares the saved message read cursor with the newest cursor in the message database. With
     * no message user the newest is taken as 0, so a read cursor of 0 or more yields false.
     */
    public final boolean hasNewMessages() {
        if (MomentsManager.getInstance().getUserId() == null)
            return false;

        long readCursorId = MomentsConfig.getInstance().maxMessageCursor;
        MessageManager messageManager = MessageManager.getInstance();
        long maxCursorId;
        if (messageManager.userId == null) {
            maxCursorId = 0L;
        } else {
            maxCursorId = messageManager.getDatabase().getLatestCursorId();
        }

        getClass().getName();
        new StringBuilder("readCursorId = ").append(readCursorId).append(", maxCursorId = ").append(maxCursorId);
        Logger2.shutdown();
        if (readCursorId < maxCursorId)
            return true;

        return false;
    }

    public final boolean hasUnread() {
        // Gives the same answer as hasUnreadMoments, which already includes new messages.
        return hasUnreadMoments();
    }

    /**
     * Prefers the sender of the newest message, then the author of the newest moment, and
     * otherwise returns null. Since hasUnreadMoments also counts new messages, the moment branch
     * can run when only messages are new but no message row was found.
     */
    private User getPendingFeed() {

        if (hasNewMessages()) {
            MomentNotice m = MessageManager.getInstance().getDatabase().getLatestMessage();
            if (m != null) {
                return m.sender;
            }
        }

        if (hasUnreadMoments()) {
            MomentsManager momentsManager = MomentsManager.getInstance();
            Moment m = momentsManager.getDatabase(momentsManager.userId).findLatest();
            if (m != null) {
                return m.author;
            }
        }
        return null;
    }

    public static void fetchMessages() {
        if (MomentsManager.getInstance().getUserId() == null || MomentsManager.getInstance().getUserId().length() == 0)
            return;

        // With a user set, this refreshes the config and the timeline, then calls
        // /news/get_messages with the local database's latest cursor id as max_cursor_id;
        // MessageListCallback handles the answer.
        MomentsConfig.getInstance().fetchConfig();
        MomentsManager.getInstance().fetchTimeline((String) null, null);

        MessageManager messageManager = MessageManager.getInstance();
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("max_cursor_id", messageManager.getDatabase().getLatestCursorId());
        MomentsApi.getInstance().sendRequest(false, "/news/get_messages", params, new MessageListCallback(messageManager));
    }

    /**
     * Every action in init's filter, including screen off and connectivity changes, triggers the
     * same three uploads; the receiver itself does not check whether a network is up.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            getClass().getName();
            new StringBuilder("broadcastReceiver intent = ").append(intent.toString());
            Logger2.shutdown();
            MomentsManager.getInstance().syncPendingMoments();

            // Upload praises that have not been synced yet
            PraiseManager praiseManager = PraiseManager.getInstance();
            PraiseDbHelper praiseDb = praiseManager.getDbHelper();
            // Each loader gets the manager's local store and a callback bound to that manager.
            PraiseSyncCallback praiseCallback = new PraiseSyncCallback(praiseManager);
            new UnsyncedPraiseLoader(praiseDb, praiseCallback).execute();

            // Upload comments that have not been synced yet
            CommentRepository commentRepository = CommentRepository.getInstance();
            CommentDatabase commentDb = commentRepository.getCache();
            CommentSyncCallback commentCallback = new CommentSyncCallback(commentRepository);
            new UnsyncedCommentLoader(commentDb, commentCallback).execute();
        }
    };
}
