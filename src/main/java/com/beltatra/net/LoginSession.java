package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Contact;
import com.beltatra.model.LinkInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.NavItem;
import com.beltatra.model.SettingsItem;
import com.beltatra.util.ContactUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.HashUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in session: the current user, the push server address, the file URL templates, the
 * menus, tabs and options the server sends with the login info (schema at applyLoginInfo), and
 * the sync that compares the server's versions with the managers' own. Its other calls:
 * /api/user/UploadPhoto (MD5) after a head image upload, /api/app/TryLogin (AppID),
 * /api/user/GetSecretTip (Type 0 user|1 team, Target) answering {text, color, bg_color, showTime,
 * url}, /api/Map/Geocode (Location "lat,lng"), /api/user/BindPushRegId (Type, RegId),
 * /api/user/SetActive (Active 0|1), /api/user/UploadContacts (Contacts: [{Name, Phone}]).
 */
public final class LoginSession implements StatePersistence {

    private static final String STATE_USER_ID = "LoginSession_UserID";
    private static final String STATE_LOGIN_INFO = "LoginSession_Info";

    public enum ThirdPushType { HUAWEI, XIAOMI }

    public interface SessionListener {
        boolean isRelogin();

        void onPasswordChanged(String password);

        void onLoginResult(boolean success);

        void onProfileUpdated();

        void onMeMenusReady();

        void onContactsMenusReady();

        void onOptionsUpdated();

        void onAppsReady();

        void onTabsReady();

        void onDataUpdated();

        void onLoginInfoReady();
    }

    public interface ConfigCallback {
        void onLoginLinkResult(boolean finished, String title, String url);
    }

    private static final LoginSession instance = new LoginSession();

    public static LoginSession getInstance() {
        return instance;
    }

    private LoginSession() {
    }

    public Context context;
    public SessionListener listener;
    public long userId = -1;
    /** The login info is applied: the session can be used. */
    public boolean signed = false;
    /** The login info was fetched in this run, so the push server address is current. */
    public boolean notifyReady = false;
    public String notifyServerAddress = "";
    public int notifyServerPort = 0;
    public int teamCount = 0;
    public long companyId = 0;
    public String cloudDriveUrl = "";
    public String filePreviewUrl = "";
    public String viewOfficeExtension = "";
    public boolean useColorPhotoType = false;
    public int manColor = Color.BLUE;
    public int womanColor = Color.MAGENTA;
    public long momentsAppId = 0;
    public boolean momentTagsEnabled = false;
    public String subscriptionTitle = "";
    public String label = "";
    public String suffix = "";
    public long tabsVersion = -1;
    public String tabsString = "[]";
    public List<NavItem> navItems = new ArrayList<>();
    public List<SettingsItem> settingsItems = new ArrayList<>();
    public List<LinkInfo> searchEngines = new ArrayList<>();

    private String photoUrl = "";
    private String resumptionUrl = "";
    private String baseUrl = "";
    private String timelineUrl = "";
    private boolean teamsShown = true;
    private boolean friendsShown = true;
    private String sessionToken = "";
    private boolean active = true;
    private ThirdPushType pushType;
    private String pushToken;
    private String uploadedContactsHash;
    private JSONObject loginInfo = new JSONObject();
    private Contact currentUser;
    private boolean syncFull = false;
    private final DelayedTask syncTask = new DelayedTask() {
        @Override
        protected void onDelayExpired() {
            boolean full = syncFull;
            syncFull = false;
            sync(full);
        }
    };

    public Contact getCurrentUser() {
        if (currentUser == null || currentUser.userId != userId) {
            currentUser = userId > 0 ? OnlineUserCache.loadUser(userId, true, true) : null;
        }
        return currentUser;
    }

    public void setUserId(long userId) {
        this.userId = userId;
        if (userId <= 0) {
            signed = false;
            notifyReady = false;
        }
    }

    public void setSessionToken(String token) {
        this.sessionToken = token != null ? token : "";
    }

    /** The download URL of a stored file (photo, voice, file, video), signed for this session. */
    public String buildPhotoUrl(String key) {
        if (key == null || photoUrl.length() == 0) {
            return "";
        }
        return signUrl(photoUrl.replace("{Photo}", key), key);
    }

    /** Adds the session token and a signature of key to uri, so the file server lets it through. */
    public String signUrl(String uri, String key) {
        return uri + (uri.contains("?") ? "&" : "?") + "TokenID=" + sessionToken
                + "&Sign=" + HashUtils.md5String(sessionToken + key);
    }

    /** An absolute URL as it is; anything else is a stored file's key. */
    public String resolvePath(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        return path.contains("://") ? path : buildPhotoUrl(path);
    }

    public String getIconUrl(String icon) {
        return resolvePath(icon);
    }

    public String getResumptionUrl() {
        return resumptionUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getTimelineUrl() {
        return timelineUrl;
    }

    public String getServerUrl() {
        String url = ApiHelper.getInstance().serverUrl;
        return url != null ? url : "";
    }

    public boolean isTeamsShown() {
        return teamsShown;
    }

    public boolean isFriendsShown() {
        return friendsShown;
    }

    /**
     * POST /api/user/GetLoginInfo (no params) answers, and a sync asks it again:
     * <pre>
     * { "User": { user object as in GetFriends (UID, Number, DisplayName, Py, Mobile, Tel, Cornet,
     *             Photo, Sign, Remark, Sex, Position), "Birthday": "yyyy-MM-dd" },
     *   "NotifyHost": "host", "NotifyPort": 9000,          the TCP push server
     *   "TeamCount": 3,
     *   "Options": { "CompanyID", "PhotoUrl" (with {Photo}, for buildPhotoUrl),
     *                "CloudDriveUrl" (with {UID} and {Photo}), "FilePreviewUrl" (with {src} and
     *                {filename}), "ViewOfficeExtension" ("doc,xls"), "ResumptionUrl", "BaseUrl",
     *                "TimelineUrl" (a user's moments page), "UseColorPhoto", "ManColor",
     *                "WomanColor" ("#rrggbb"), "ShowTeams", "ShowFriends" },
     *   "Apps": { "MomentsAppID", "MomentTags", "SubscriptionTitle", "SubscriptionLabel",
     *             "SubscriptionSuffix" },
     *   "Navs": [ { "Code", "Label", "Subtitle", "Icon", "Enabled" } ],          (NavItems)
     *   "Settings": [ { "Code", "Label", "Subtitle", "Icon", "Enabled", "Visible" } ],
     *                 (SettingsItems; "Visible" true makes the entry a section title in the Me tab)
     *   "SearchEngines": [ { "Title", "Subtitle", "Url", "Icon", "Desc" } ],
     *   "TabsVer": 1, "Tabs": [ { "Type", "Name", "Icon", "Url", "Hide", "FirstOpen" } ],
     *   "Versions": { "FriendsVer", "FGV" (strings), "TeamsVer", "StatusVer", "RemarksVer",
     *                 "StructureVer", "TeamStatusVer", "MaxID", "StatusMaxID", "UnreadUsersVer", "TMV",
     *                 "TeamStatusMaxID", "AppMaxID", "AppStatusMaxID", "UnreadAppsVer", "AppsVer",
     *                 "AppBadgesVer", "SubscriptionsVer" } }
     * </pre>
     *
     * Applies such a reply, fresh from the server or saved. For a fresh one the current user is
     * updated and the listener hears of each part that changed; on a first login (not a relogin)
     * of every part.
     */
    void applyLoginInfo(JSONObject info, boolean fromServer) {
        boolean all = fromServer && listener != null && !listener.isRelogin();
        boolean notify = fromServer && listener != null;
        JSONObject last = loginInfo;
        loginInfo = info;

        JSONObject user = info.getJSONObject("User");
        if (user != null && fromServer) {
            // Set first: the user database opened for the parse is the one of userId.
            userId = user.getLongValue("UID");
            Contact contact = OnlineUserCache.parseUser(user);
            if (contact != null) {
                if (user.containsKey("Birthday")) {
                    try {
                        contact.setBirthday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(user.getString("Birthday")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                currentUser = contact;
            }
        }
        notifyServerAddress = info.containsKey("NotifyHost") ? info.getString("NotifyHost") : "";
        notifyServerPort = info.getIntValue("NotifyPort");
        teamCount = info.getIntValue("TeamCount");

        JSONObject options = info.containsKey("Options") ? info.getJSONObject("Options") : new JSONObject();
        companyId = options.getLongValue("CompanyID");
        photoUrl = stringOf(options, "PhotoUrl");
        cloudDriveUrl = stringOf(options, "CloudDriveUrl");
        filePreviewUrl = stringOf(options, "FilePreviewUrl");
        viewOfficeExtension = stringOf(options, "ViewOfficeExtension");
        resumptionUrl = stringOf(options, "ResumptionUrl");
        baseUrl = stringOf(options, "BaseUrl");
        timelineUrl = stringOf(options, "TimelineUrl");
        useColorPhotoType = options.getBooleanValue("UseColorPhoto");
        manColor = colorOf(options, "ManColor", manColor);
        womanColor = colorOf(options, "WomanColor", womanColor);
        teamsShown = !options.containsKey("ShowTeams") || options.getBooleanValue("ShowTeams");
        friendsShown = !options.containsKey("ShowFriends") || options.getBooleanValue("ShowFriends");
        List<LinkInfo> engines = new ArrayList<>();
        JSONArray array = info.getJSONArray("SearchEngines");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            LinkInfo link = new LinkInfo();
            link.title = stringOf(item, "Title");
            link.subtitle = stringOf(item, "Subtitle");
            link.url = stringOf(item, "Url");
            link.icon = stringOf(item, "Icon");
            link.desc = stringOf(item, "Desc");
            engines.add(link);
        }
        searchEngines = engines;
        if (notify && (all || changed(last, info, "Options") || changed(last, info, "SearchEngines"))) {
            listener.onOptionsUpdated();
        }

        JSONObject apps = info.containsKey("Apps") ? info.getJSONObject("Apps") : new JSONObject();
        momentsAppId = apps.getLongValue("MomentsAppID");
        momentTagsEnabled = apps.getBooleanValue("MomentTags");
        subscriptionTitle = stringOf(apps, "SubscriptionTitle");
        label = stringOf(apps, "SubscriptionLabel");
        suffix = stringOf(apps, "SubscriptionSuffix");
        if (notify && (all || changed(last, info, "Apps"))) {
            listener.onAppsReady();
        }

        List<NavItem> navs = new ArrayList<>();
        array = info.getJSONArray("Navs");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            NavItem nav = new NavItem();
            nav.code = item.getIntValue("Code");
            nav.section = NavItem.NavSection.valueOf(nav.code);
            nav.label = stringOf(item, "Label");
            nav.subtitle = stringOf(item, "Subtitle");
            nav.iconName = stringOf(item, "Icon");
            nav.enabled = item.getBooleanValue("Enabled");
            nav.index = i;
            navs.add(nav);
        }
        navItems = navs;
        if (notify && (all || changed(last, info, "Navs"))) {
            listener.onContactsMenusReady();
        }

        List<SettingsItem> settings = new ArrayList<>();
        array = info.getJSONArray("Settings");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            SettingsItem setting = new SettingsItem();
            setting.code = item.getIntValue("Code");
            setting.page = SettingsItem.SettingsPage.valueOf(setting.code);
            setting.label = stringOf(item, "Label");
            setting.subtitle = stringOf(item, "Subtitle");
            setting.iconName = stringOf(item, "Icon");
            setting.enabled = item.getBooleanValue("Enabled");
            setting.visible = item.getBooleanValue("Visible");
            setting.index = i;
            settings.add(setting);
        }
        settingsItems = settings;
        if (notify && (all || changed(last, info, "Settings"))) {
            listener.onMeMenusReady();
        }

        long tabs = info.containsKey("TabsVer") ? info.getLongValue("TabsVer") : -1;
        boolean tabsChanged = tabs != tabsVersion;
        tabsVersion = tabs;
        tabsString = info.containsKey("Tabs") ? info.getJSONArray("Tabs").toJSONString() : "[]";
        if (notify && (all || tabsChanged)) {
            listener.onTabsReady();
        }
        signed = userId > 0;
    }

    private static boolean changed(JSONObject last, JSONObject info, String key) {
        Object a = last.get(key), b = info.get(key);
        return a == null ? b != null : b == null || !JSON.toJSONString(a).equals(JSON.toJSONString(b));
    }

    private static String stringOf(JSONObject json, String key) {
        String value = json.getString(key);
        return value != null ? value : "";
    }

    private static int colorOf(JSONObject json, String key, int fallback) {
        try {
            return json.containsKey(key) ? Color.parseColor(json.getString(key)) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Hands the server's versions to the managers, which fetch what changed. */
    void applyVersions(JSONObject v) {
        if (v == null) {
            return;
        }
        ContactManager.getInstance().checkVersions(stringOf(v, "FriendsVer"), stringOf(v, "FGV"),
                v.getLongValue("TeamsVer"), v.getLongValue("StatusVer"), v.getLongValue("RemarksVer"),
                v.getLongValue("StructureVer"), v.getLongValue("TeamStatusVer"));
        MessageManager.getInstance().checkSyncVersions(v.getLongValue("MaxID"), v.getLongValue("StatusMaxID"),
                v.getLongValue("UnreadUsersVer"), v.getLongValue("TMV"), v.getLongValue("TeamStatusMaxID"),
                v.getLongValue("AppMaxID"), v.getLongValue("AppStatusMaxID"), v.getLongValue("UnreadAppsVer"));
        AppManager.getInstance().refreshVersions(v.getLongValue("AppsVer"), v.getLongValue("AppBadgesVer"),
                v.getLongValue("SubscriptionsVer"));
    }

    /** Asks the server for its versions; full also refreshes the login info (profile, menus, tabs). */
    private void sync(final boolean full) {
        ApiHelper.getInstance().sendRequest("/api/user/GetLoginInfo", null, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject json) {
                if (success && json != null) {
                    if (full && json.containsKey("User")) {
                        applyLoginInfo(json, true);
                        notifyReady = true;
                    }
                    applyVersions(json.getJSONObject("Versions"));
                    if (listener != null) {
                        listener.onDataUpdated();
                    }
                }
                return true;
            }
        });
    }

    /** The listener hears the tabs are ready, so the main screen loads them again. */
    public void refreshTabs() {
        if (listener != null) {
            listener.onTabsReady();
        }
    }

    /** A network change or a push event: sync now. */
    public void onNetworkChanged(boolean full) {
        syncTask.cancel();
        syncFull = false;
        sync(full);
    }

    public void scheduleSync(int delayMs) {
        scheduleSyncWithFlag(delayMs, false);
    }

    /** Syncs after delayMs; calls within the delay are merged, full if any asked for it. */
    public void scheduleSyncWithFlag(int delayMs, boolean full) {
        syncFull |= full;
        syncTask.schedule(delayMs);
    }

    public void setActive(boolean active) {
        if (this.active == active || !signed) {
            this.active = active;
            return;
        }
        this.active = active;
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("Active", active ? 1 : 0);
        ApiHelper.getInstance().sendRequest("/api/user/SetActive", params, true, false, null);
    }

    public void setThirdPushToken(ThirdPushType type, String token) {
        this.pushType = type;
        this.pushToken = token;
        if (signed) {
            bindPushRegId();
        }
    }

    /** Tells the server the vendor push token, once one is known. */
    public void bindPushRegId() {
        if (pushToken == null || pushToken.length() == 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Type", pushType.name());
        params.put("RegId", pushToken);
        ApiHelper.getInstance().sendRequest("/api/user/BindPushRegId", params, true, false, null);
    }

    /** Sends the phone's contacts when they changed since the last upload. */
    public void uploadContacts() {
        List<ContactUtils.ContactInfo> list;
        try {
            list = ContactUtils.loadContacts(context);
        } catch (SecurityException e) {
            return;
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        for (ContactUtils.ContactInfo info : list) {
            JSONObject item = new JSONObject();
            item.put("Name", info.name);
            item.put("Phone", info.phone);
            array.add(item);
        }
        String text = array.toJSONString();
        String hash = HashUtils.md5String(text);
        if (hash.equals(uploadedContactsHash)) {
            return;
        }
        uploadedContactsHash = hash;
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("Contacts", text);
        ApiHelper.getInstance().sendRequest("/api/user/UploadContacts", params, true, false, null);
    }

    /**
     * The tip shown on a user's or team's profile, when the app shows tips (meta SHOW_SECRET_TIP);
     * otherwise callback hears of a failure at once.
     */
    public void fetchSecretTip(Message2.SessionType type, long targetId, boolean useHandler, ApiHelper.ResultCallback callback) {
        if (!AppConfig.isSecretTipShown(context)) {
            callback.onResult(false, 0, null);
            return;
        }
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Type", type == Message2.SessionType.TEAM_MESSAGE ? 1 : 0);
        params.put("Target", targetId);
        ApiHelper.getInstance().sendRequest("/api/user/GetSecretTip", params, true, useHandler, callback);
    }

    /** Asks the server to sign the user in to app appId; the reply goes to callback as it is. */
    public void tryLogin(long appId, ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("AppID", appId);
        ApiHelper.getInstance().sendRequest("/api/app/TryLogin", params, true, false, new ForwardingResultCallback(this, callback));
    }

    /** Reverse geocoding of "lat,lng" through the server. */
    public void geocode(String location, ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("Location", location);
        ApiHelper.getInstance().sendRequest("/api/Map/Geocode", params, false, false, callback);
    }

    /**
     * Uploads the user's new head image (md5 is the file's MD5), then registers it; the current
     * user's photo changes once the server accepts it.
     */
    public void uploadHeadImage(final String md5, String path, final ApiHelper.ResultCallback callback) {
        String remotePath = "users/" + userId + "/" + md5 + ".jpg";
        ApiHelper.getInstance().addUpload("", md5, null, remotePath, null, path, null, ApiHelper.UploadType.HEADIMAGE,
                new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int statusCode, JSONObject json) {
                        if (!success) {
                            if (callback != null) callback.onResult(false, statusCode, json);
                            return true;
                        }
                        HashMap<String, Object> params = new HashMap<>(1);
                        params.put("MD5", md5);
                        ApiHelper.getInstance().sendRequest("/api/user/UploadPhoto", params, true, false, new ApiHelper.ResultCallback() {
                            @Override
                            public boolean onResult(boolean success, int statusCode, JSONObject json) {
                                if (success && getCurrentUser() != null) {
                                    getCurrentUser().setAvatarUrl(md5 + ".jpg");
                                    if (listener != null) listener.onProfileUpdated();
                                }
                                if (callback != null) callback.onResult(success, statusCode, json);
                                return true;
                            }
                        });
                        return true;
                    }
                });
    }

    @Override
    public boolean save(SharedPreferences p, Context context) {
        p.edit().putLong(STATE_USER_ID, userId).putString(STATE_LOGIN_INFO, loginInfo.toJSONString()).commit();
        return true;
    }

    @Override
    public boolean load(SharedPreferences p, Context context) {
        userId = p.getLong(STATE_USER_ID, -1);
        String text = p.getString(STATE_LOGIN_INFO, null);
        if (userId <= 0 || text == null) {
            return false;
        }
        try {
            applyLoginInfo(JSON.parseObject(text), false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return signed;
    }

    @Override
    public boolean isReady(SharedPreferences p, Context context) {
        signed = false;
        notifyReady = false;
        loginInfo = new JSONObject();
        tabsVersion = -1;
        return true;
    }
}
