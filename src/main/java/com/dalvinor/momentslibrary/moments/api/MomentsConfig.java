/*
 * Holds the moments settings of one signed-in account: the config version, the read cursors for
 * moments and messages, the cover file, tags, menus, admin open ids and cached user infos.
 * loadFromPrefs restores this state from the default SharedPreferences and then calls fetchConfig
 * to pull updates from /user/get_config. saveConfig writes the state back, and uploadConfig pushes
 * the cursors and cover file to /user/set_config. Raising a cursor doesn't save at once: it
 * restarts saveTask, whose run saves, uploads and tells the SDK delegate that badges changed.
 * context must be set before any method that opens preferences, and accountId before saving,
 * because it suffixes most keys.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.LinkInfo;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.DebouncedTask;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MomentsConfig
{
    private static MomentsConfig instance;
    public String accountId;
    public List<String> adminOpenIds;
    public Context context;
    public String coverFile;
    /**
     * Sent as ver to the server. It is -1 when no version is stored and 0 when the stored admin
     * list is missing.
     */
    public long configVersion;
    /**
     * Highest message cursor read; the setter only raises it, while fetchConfig may overwrite it.
     */
    public long maxMessageCursor;
    public long maxMomentCursor;
    public List<LinkInfo> menus;
    public String momentUrl;
    public DebouncedTask saveTask;
    public List<Tag> tags;
    /**
     * Lazy id-to-tag lookup built from tags on first use. It is set to null whenever tags are
     * replaced, so the next lookup rebuilds it.
     */
    public Map<Long, Tag> tagIndex;
    /**
     * Cached user infos keyed by open id, persisted under a single key that has no account suffix.
     */
    public HashMap<String, ConfigUser> userInfos;

    static {
        MomentsConfig.instance = null;
    }

    public MomentsConfig() {
        this.adminOpenIds = new ArrayList<String>();
        this.menus = new ArrayList<LinkInfo>();
        this.tags = new ArrayList<Tag>();
        this.tagIndex = null;
        // Debounced save shared by both cursor setters. Each run writes preferences, uploads
        // cursors and cover file, and notifies the delegate when one is set.
        this.saveTask = new DebouncedTask() {
            @Override
            protected final void run() {
                MomentsConfig.this.saveConfig();
                MomentsConfig.this.uploadConfig();
                if (MomentsSdk.getInstance().delegate != null) {
                    MomentsSdk.getInstance().delegate.onBadgesChanged();
                }
            }
        };
        this.userInfos = new HashMap<String, ConfigUser>(10);
    }

    public static MomentsConfig getInstance() {
        if (MomentsConfig.instance == null) {
            MomentsConfig.instance = new MomentsConfig();
        }
        return MomentsConfig.instance;
    }

    private void setContext(final Context context) {
        this.context = context;
    }

    /**
     * Switches to account uid and restores its saved state, then asks the server for anything newer
     * than the stored version. A missing version reads as -1.
     */
    private void loadFromPrefs(final String uid) {
        this.accountId = uid;
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.configVersion = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.ver" + uid, -1L);
        this.momentUrl = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.momentUrl" + uid, "");
        this.coverFile = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.coverFile" + uid, "");
        this.maxMomentCursor = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + uid, 0L);
        this.maxMessageCursor = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + uid, 0L);
        // MomentsApi's base url and access token are restored here as well, so requests sent after
        // this call use this account's values.
        MomentsApi.getInstance().baseUrl = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.baseUrl" + uid, "");
        MomentsApi.getInstance().setAccessToken(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.accessToken" + uid, ""));
        final JSONArray tagArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.tags" + uid, ""));
        this.tags.clear();
        // tagIndex is cleared together with the tags, so getTag and getTagName rebuild it from the
        // new list.
        this.tagIndex = null;
        if (tagArray != null) {
            for (int i = 0; i < tagArray.size(); ++i) {
                final JSONObject tagJson = tagArray.getJSONObject(i);
                final Tag tag = new Tag(tagJson);
                this.tags.add(tag);
            }
        }
        // Menus, admin ids and user infos use keys without the uid suffix, so one stored copy
        // serves every account.
        final JSONArray menuArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.menus", ""));
        this.menus.clear();
        if (menuArray != null) {
            for (int i = 0; i < menuArray.size(); ++i) {
                final JSONObject menuJson = menuArray.getJSONObject(i);
                final LinkInfo linkInfo = new LinkInfo(menuJson);
                this.menus.add(linkInfo);
            }
        }
        final JSONArray adminArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
        this.adminOpenIds.clear();
        if (adminArray != null) {
            for (int i = 0; i < adminArray.size(); ++i) {
                this.adminOpenIds.add(adminArray.getString(i));
            }
        }
        else {
            // When no admin list parses, the version is reset to 0, so fetchConfig below sends ver
            // 0 instead of the stored version.
            this.configVersion = 0L;
        }
        final JSONArray userInfoArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
        this.userInfos.clear();
        if (userInfoArray != null) {
            for (int i = 0; i < userInfoArray.size(); ++i) {
                final ConfigUser configUser = new ConfigUser(userInfoArray.getJSONObject(i));
                // Entries are keyed by their user's openId, so a later duplicate replaces an
                // earlier one.
                this.userInfos.put(configUser.getUser().openId, configUser);
            }
        }
        // The refresh starts after the stored state is loaded, and its response replaces that
        // state only when the server's version differs.
        this.fetchConfig();
    }

    private boolean isAdmin() {
        // True only for a non-empty accountId that appears in adminOpenIds.
        return this.accountId != null && this.accountId.length() > 0 && this.adminOpenIds.contains(this.accountId);
    }

    private List<LinkInfo> getMenus() {
        return this.menus;
    }

    private List<Tag> getTags() {
        return this.tags;
    }

    /**
     * Builds tagIndex on first use. Example: with one tag of id 5 named news, getTagName(5)
     * returns news and getTagName(9) returns an empty string, where getTag would return null.
     */
    private String getTagName(final long tagId) {
        if (this.tagIndex == null) {
            this.tagIndex = new HashMap<Long, Tag>(this.tags.size());
            for (final Tag tag : this.tags) {
                this.tagIndex.put(tag.id, tag);
            }
        }
        if (this.tagIndex.containsKey(tagId)) {
            return this.tagIndex.get(tagId).name;
        }
        return "";
    }

    public Tag getTag(final long tagId) {
        if (this.tagIndex == null) {
            this.tagIndex = new HashMap<Long, Tag>(this.tags.size());
            for (final Tag tag : this.tags) {
                this.tagIndex.put(tag.id, tag);
            }
        }
        if (this.tagIndex.containsKey(tagId)) {
            return this.tagIndex.get(tagId);
        }
        return null;
    }

    private long getMaxMessageCursor() {
        return this.maxMessageCursor;
    }

    private void setMaxMessageCursor(final long maxMessageCursor) {
        // Cursors only move forward. With the stored value at 10, passing 8 changes nothing, while
        // 12 stores 12 and restarts the pending save, so a burst of raises ends in one save and
        // upload.
        if (maxMessageCursor > this.maxMessageCursor) {
            this.maxMessageCursor = maxMessageCursor;
            this.saveTask.cancel();
            this.saveTask.schedule(500);
        }
    }

    public void setMaxMomentCursor(final long maxMomentCursor) {
        // Same forward-only rule as the message cursor, sharing the same saveTask, so raising
        // either cursor delays the other's save.
        if (maxMomentCursor > this.maxMomentCursor) {
            this.maxMomentCursor = maxMomentCursor;
            this.saveTask.cancel();
            this.saveTask.schedule(500);
        }
    }

    private Long getMaxMomentCursor() {
        return this.maxMomentCursor;
    }

    /**
     * Unlike the cursor setters, this saves and uploads the config at once. It then uploads the
     * cover file itself from the local file ContextHolder resolves, ignores the result, and skips
     * the upload for a null or empty name.
     */
    public void updateCoverFile(final String coverFile) {
        this.coverFile = coverFile;
        this.saveConfig();
        this.uploadConfig();
        if (this.coverFile != null && this.coverFile.length() > 0) {
            MomentsApi.getInstance().uploadFile(ContextHolder.getInstance().resolveFile(coverFile, false), coverFile, false, new MomentsApi.ResultCallback() {
                @Override
                public final void onFinish(final boolean networkError) {
                }

                @Override
                public final void onSuccess(final JSONObject data, final boolean firstCaller) {
                }
            });
        }
    }

    private String getCoverFile() {
        // Turns a null cover file into an empty string and keeps that value, so callers never get
        // null.
        if (this.coverFile == null) {
            this.coverFile = "";
        }
        return this.coverFile;
    }

    /**
     * Returns the cached entry for openId at once, or null if there is none, and also requests
     * fresh info, handled by UserInfoResponseHandler with callback. ver is 0 for an openId not yet
     * cached and configVersion otherwise.
     */
    private ConfigUser getUserInfo(final String openId, final Callback callback) {
        ConfigUser configUser;
        if (this.userInfos.containsKey(openId)) {
            configUser = this.userInfos.get(openId);
        }
        else {
            configUser = null;
        }
        ConfigUser knownUser;
        if (this.userInfos.containsKey(openId)) {
            knownUser = this.userInfos.get(openId);
        }
        else {
            knownUser = null;
        }
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        long version;
        if (knownUser == null) {
            version = 0L;
        }
        else {
            version = this.configVersion;
        }
        params.put("ver", version);
        params.put("open_id", openId);
        MomentsApi.getInstance().sendRequest(false, "/user/get_info_by_open_id", params, new UserInfoResponseHandler(this, callback));
        return configUser;
    }

    /**
     * Sends the same request as getUserInfo without returning the cached entry.
     */
    private void fetchUserInfo(final String openId, final Callback callback) {
        ConfigUser configUser = null;
        if (this.userInfos.containsKey(openId)) {
            configUser = this.userInfos.get(openId);
        }
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        long version;
        if (configUser == null) {
            version = 0L;
        }
        else {
            version = this.configVersion;
        }
        params.put("ver", version);
        params.put("open_id", openId);
        MomentsApi.getInstance().sendRequest(false, "/user/get_info_by_open_id", params, new UserInfoResponseHandler(this, callback));
    }

    /**
     * Pushes both read cursors and the cover file; the response isn't used.
     */
    private void uploadConfig() {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("read_news_max_cursor_id", this.maxMomentCursor);
        params.put("read_msg_max_cursor_id", this.maxMessageCursor);
        params.put("file_front_cover", this.coverFile);
        this.getClass().getName();
        new StringBuilder("set_config read_news_max_cursor_id = ").append(this.maxMomentCursor);
        Logger2.log();
        this.getClass().getName();
        new StringBuilder("set_config read_msg_max_cursor_id = ").append(this.maxMessageCursor);
        Logger2.log();
        MomentsApi.getInstance().sendRequest(true, "/user/set_config", params, new MomentsApi.ResultCallback() {
            @Override
            public final void onFinish(final boolean networkError) {
            }

            @Override
            public final void onSuccess(final JSONObject data, final boolean firstCaller) {
            }
        });
    }

    /**
     * Asks for the config with the local configVersion, and a response whose ver equals that
     * version changes nothing.
     */
    public void fetchConfig() {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("ver", this.configVersion);
        MomentsApi.getInstance().sendRequest(false, "/user/get_config", params, new MomentsApi.ResultCallback() {
            @Override
            public final void onFinish(final boolean networkError) {
            }

            @Override
            public final void onSuccess(final JSONObject data, final boolean firstCaller) {
                // A different version replaces every field the response holds. Menus, tags and
                // admin ids are cleared even when their array is missing, and userInfos is left
                // alone.
                if (data.getLong("ver") != configVersion) {
                    configVersion = data.getLong("ver");
                    momentUrl = data.getString("more_comment_url");
                    coverFile = data.getString("file_front_cover");
                    long maxMomentCursor;
                    // Missing cursors become 0 and overwrite the local ones directly, so unlike
                    // setMaxMomentCursor this path can lower them.
                    if (data.containsKey("read_news_max_cursor_id")) {
                        maxMomentCursor = data.getLong("read_news_max_cursor_id");
                    }
                    else {
                        maxMomentCursor = 0L;
                    }
                    MomentsConfig.this.maxMomentCursor = maxMomentCursor;
                    long maxMessageCursor;
                    if (data.containsKey("read_msg_max_cursor_id")) {
                        maxMessageCursor = data.getLong("read_msg_max_cursor_id");
                    }
                    else {
                        maxMessageCursor = 0L;
                    }
                    MomentsConfig.this.maxMessageCursor = maxMessageCursor;
                    final JSONArray menuArray = data.getJSONArray("menus");
                    menus.clear();
                    if (menuArray != null) {
                        for (int i = 0; i < menuArray.size(); ++i) {
                            menus.add(new LinkInfo(menuArray.getJSONObject(i)));
                        }
                    }
                    final JSONArray tagArray = data.getJSONArray("tags");
                    tags.clear();
                    tagIndex = null;
                    if (tagArray != null) {
                        for (int j = 0; j < tagArray.size(); ++j) {
                            tags.add(new Tag(tagArray.getJSONObject(j)));
                        }
                    }
                    final JSONArray adminArray = data.getJSONArray("admin_open_ids");
                    adminOpenIds.clear();
                    if (adminArray != null) {
                        for (int k = 0; k < adminArray.size(); ++k) {
                            adminOpenIds.add(adminArray.getString(k));
                        }
                    }
                    // The new state is saved before the delegate is notified.
                    saveConfig();
                    if (MomentsSdk.getInstance().delegate != null) {
                        MomentsSdk.getInstance().delegate.onBadgesChanged();
                    }
                }
            }
        });
    }

    /**
     * Writes the whole state through one editor. Tags keep only id and name and menus only id,
     * name and url, so other fields of those objects are not written.
     */
    public void saveConfig() {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putLong("com.dalvinor.im.moments.config.ver" + this.accountId, this.configVersion);
        edit.putString("com.dalvinor.im.moments.config.momentUrl" + this.accountId, this.momentUrl);
        edit.putString("com.dalvinor.im.moments.config.coverFile" + this.accountId, this.coverFile);
        edit.putLong("com.dalvinor.im.moments.config.maxMomentCursor" + this.accountId, this.maxMomentCursor);
        edit.putLong("com.dalvinor.im.moments.config.maxMessageCursor" + this.accountId, this.maxMessageCursor);
        // MomentsApi's current access token and base url are stored under this account, which
        // loadFromPrefs and reloadFromPrefs read back.
        edit.putString("com.dalvinor.im.moments.config.accessToken" + this.accountId, MomentsApi.getInstance().accessToken);
        edit.putString("com.dalvinor.im.moments.config.baseUrl" + this.accountId, MomentsApi.getInstance().baseUrl);
        final JSONArray tagArray = new JSONArray();
        final Iterator<Tag> tagIterator = this.tags.iterator();
        Tag tag;
        JSONObject tagJson;
        while (tagIterator.hasNext()) {
            tag = tagIterator.next();
            tagJson = new JSONObject();
            tagJson.put("id", tag.id);
            tagJson.put("name", tag.name);
            tagArray.add(tagJson);
        }
        edit.putString("com.dalvinor.im.moments.config.tags" + this.accountId, tagArray.toJSONString());
        final JSONArray menuArray = new JSONArray();
        final Iterator<LinkInfo> menuIterator = this.menus.iterator();
        LinkInfo linkInfo;
        JSONObject menuJson;
        while (menuIterator.hasNext()) {
            linkInfo = menuIterator.next();
            menuJson = new JSONObject();
            menuJson.put("id", linkInfo.id);
            menuJson.put("name", linkInfo.name);
            menuJson.put("url", linkInfo.url);
            menuArray.add(menuJson);
        }
        edit.putString("com.dalvinor.im.moments.config.menus", menuArray.toJSONString());
        final JSONArray adminArray = new JSONArray();
        final Iterator<String> adminIterator = this.adminOpenIds.iterator();
        while (adminIterator.hasNext()) {
            adminArray.add(adminIterator.next());
        }
        edit.putString("com.dalvinor.im.moments.config.adminOpenIds", adminArray.toJSONString());
        final JSONArray userInfoArray = new JSONArray();
        final Iterator<ConfigUser> userInfoIterator = this.userInfos.values().iterator();
        while (userInfoIterator.hasNext()) {
            userInfoArray.add(userInfoIterator.next().toJSONObject());
        }
        edit.putString("com.dalvinor.im.moments.config.userInfo", userInfoArray.toJSONString());
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        edit.commit();
    }

    /**
     * Rereads the stored state of the current accountId the same way loadFromPrefs does, but
     * without switching account or calling fetchConfig.
     */
    private void reloadFromPrefs() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.configVersion = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.ver" + this.accountId, -1L);
        this.momentUrl = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.momentUrl" + this.accountId, "");
        this.coverFile = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.coverFile" + this.accountId, "");
        this.maxMomentCursor = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + this.accountId, 0L);
        this.maxMessageCursor = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + this.accountId, 0L);
        MomentsApi.getInstance().baseUrl = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.baseUrl" + this.accountId, "");
        MomentsApi.getInstance().setAccessToken(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.accessToken" + this.accountId, ""));
        final JSONArray tagArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.tags" + this.accountId, ""));
        this.tags.clear();
        this.tagIndex = null;
        if (tagArray != null) {
            for (int i = 0; i < tagArray.size(); ++i) {
                final Tag tag = new Tag(tagArray.getJSONObject(i));
                this.tags.add(tag);
            }
        }
        final JSONArray menuArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.menus", ""));
        this.menus.clear();
        if (menuArray != null) {
            for (int j = 0; j < menuArray.size(); ++j) {
                final LinkInfo menu = new LinkInfo(menuArray.getJSONObject(j));
                this.menus.add(menu);
            }
        }
        final JSONArray adminArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
        this.adminOpenIds.clear();
        if (adminArray != null) {
            for (int k = 0; k < adminArray.size(); ++k) {
                this.adminOpenIds.add(adminArray.getString(k));
            }
        }
        else {
            this.configVersion = 0L;
        }
        final JSONArray userInfoArray = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
        this.userInfos.clear();
        if (userInfoArray != null) {
            ConfigUser configUser;
            for (int l = 0; l < userInfoArray.size(); ++l) {
                configUser = new ConfigUser(userInfoArray.getJSONObject(l));
                this.userInfos.put(configUser.getUser().openId, configUser);
            }
        }
    }

    /**
     * Cached profile of one user as held in userInfos. Being an inner class, each instance holds a
     * reference to its enclosing MomentsConfig.
     */
    public final class ConfigUser implements Serializable
    {
        private Boolean isFollower;
        private String frontCoverFile;
        private User user;
        private long version;

        public final User getUser() {
            return this.user;
        }

        public final String getFrontCoverFile() {
            return this.frontCoverFile;
        }

        /**
         * Reads the same keys toJSONObject writes, so saved entries round-trip through
         * preferences.
         */
        public ConfigUser(final JSONObject jsonObject) {
            this.version = jsonObject.getLong("ver");
            this.isFollower = jsonObject.getBoolean("is_follower");
            this.frontCoverFile = jsonObject.getString("file_front_cover");
            this.user = new User(jsonObject.getJSONObject("user"));
        }

        public final JSONObject toJSONObject() {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("ver", this.version);
            jsonObject.put("is_follower", this.isFollower);
            jsonObject.put("file_front_cover", this.frontCoverFile);
            jsonObject.put("user", this.user.toJson());
            return jsonObject;
        }
    }

    /**
     * Handed to UserInfoResponseHandler by getUserInfo and fetchUserInfo to receive a ConfigUser.
     */
    public interface Callback
    {
        void onUserInfo(final ConfigUser userInfo);
    }
}
