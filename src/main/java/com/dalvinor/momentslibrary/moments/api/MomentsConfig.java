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

/**
 * Per-account moments settings: read cursors, cover file, tags, menus, admin ids and cached user
 * infos. They are kept in default SharedPreferences and synced with /user/get_config and
 * /user/set_config.
 */
public final class MomentsConfig
{
    private static MomentsConfig instance;
    public String accountId;
    public List<String> adminOpenIds;
    public Context context;
    public String coverFile;
    public long configVersion;
    public long maxMessageCursor;
    public long maxMomentCursor;
    public List<LinkInfo> menus;
    public String momentUrl;
    public DebouncedTask saveTask;
    public List<Tag> tags;
    public Map<Long, Tag> tagIndex;
    public HashMap<String, ConfigUser> userInfos;

    static {
        MomentsConfig.instance = null;
    }

    public MomentsConfig() {
        this.adminOpenIds = new ArrayList<String>();
        this.menus = new ArrayList<LinkInfo>();
        this.tags = new ArrayList<Tag>();
        this.tagIndex = null;
        // Every cursor change goes through this task. It saves locally, uploads to the server,
        // then notifies the SDK delegate.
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
     * Switches to account s and restores its saved state, then asks the server for anything newer
     * than the stored version. A missing version reads as -1.
     */
    private void loadFromPrefs(final String s) {
        this.accountId = s;
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.configVersion = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.ver" + s, -1L);
        this.momentUrl = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.momentUrl" + s, "");
        this.coverFile = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.coverFile" + s, "");
        this.maxMomentCursor = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + s, 0L);
        this.maxMessageCursor = defaultSharedPreferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + s, 0L);
        // baseUrl and the access token are restored here too, so MomentsApi requests use this
        // account's settings.
        MomentsApi.getInstance().baseUrl = defaultSharedPreferences.getString("com.dalvinor.im.moments.config.baseUrl" + s, "");
        MomentsApi.getInstance().setAccessToken(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.accessToken" + s, ""));
        // For an absent or empty entry, parseArray yields null, so the list simply stays empty.
        final JSONArray array = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.tags" + s, ""));
        this.tags.clear();
        // tagIndex must be dropped whenever tags is replaced. Otherwise getTag and getTagName
        // would serve stale entries.
        this.tagIndex = null;
        if (array != null) {
            for (int i = 0; i < array.size(); ++i) {
                final JSONObject jsonObject = array.getJSONObject(i);
                final Tag e = new Tag(jsonObject);
                this.tags.add(e);
            }
        }
        // The menus, adminOpenIds and userInfo keys carry no account suffix, so every account
        // reads and writes the same entries.
        final JSONArray array2 = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.menus", ""));
        this.menus.clear();
        if (array2 != null) {
            for (int i = 0; i < array2.size(); ++i) {
                final JSONObject jsonObject2 = array2.getJSONObject(i);
                final LinkInfo linkInfo = new LinkInfo(jsonObject2);
                this.menus.add(linkInfo);
            }
        }
        final JSONArray array3 = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
        this.adminOpenIds.clear();
        if (array3 != null) {
            for (int i = 0; i < array3.size(); ++i) {
                this.adminOpenIds.add(array3.getString(i));
            }
        }
        else {
            // With no stored admin list, the version falls back to 0. This way fetchConfig sends
            // ver 0 rather than the stored value.
            this.configVersion = 0L;
        }
        final JSONArray array4 = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
        this.userInfos.clear();
        if (array4 != null) {
            for (int i = 0; i < array4.size(); ++i) {
                final ConfigUser configUser = new ConfigUser(array4.getJSONObject(i));
                this.userInfos.put(configUser.getUser().openId, configUser);
            }
        }
        this.fetchConfig();
    }

    private boolean isAdmin() {
        // A null or empty account id is never an admin.
        return this.accountId != null && this.accountId.length() > 0 && this.adminOpenIds.contains(this.accountId);
    }

    private List<LinkInfo> getMenus() {
        return this.menus;
    }

    private List<Tag> getTags() {
        return this.tags;
    }

    private String getTagName(final long n) {
        // Builds the id-to-tag map on first use after tags change. Unknown ids give an empty name.
        if (this.tagIndex == null) {
            this.tagIndex = new HashMap<Long, Tag>(this.tags.size());
            for (final Tag tag : this.tags) {
                this.tagIndex.put(tag.id, tag);
            }
        }
        if (this.tagIndex.containsKey(n)) {
            return this.tagIndex.get(n).name;
        }
        return "";
    }

    public Tag getTag(final long n) {
        // Same lazy index as getTagName. An unknown id returns null.
        if (this.tagIndex == null) {
            this.tagIndex = new HashMap<Long, Tag>(this.tags.size());
            for (final Tag tag : this.tags) {
                this.tagIndex.put(tag.id, tag);
            }
        }
        if (this.tagIndex.containsKey(n)) {
            return this.tagIndex.get(n);
        }
        return null;
    }

    private long getMaxMessageCursor() {
        return this.maxMessageCursor;
    }

    private void setMaxMessageCursor(final long maxMessageCursor) {
        // Cursors only move forward; a smaller or equal value is ignored. Cancelling before
        // scheduling restarts the 500 delay, so a burst of updates causes one save and upload.
        if (maxMessageCursor > this.maxMessageCursor) {
            this.maxMessageCursor = maxMessageCursor;
            this.saveTask.cancel();
            this.saveTask.schedule(500);
        }
    }

    public void setMaxMomentCursor(final long maxMomentCursor) {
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
     * The config is saved and uploaded right away, before the file upload. A null or empty cover
     * skips the file upload.
     */
    public void updateCoverFile(final String coverFile) {
        this.coverFile = coverFile;
        this.saveConfig();
        this.uploadConfig();
        if (this.coverFile != null && this.coverFile.length() > 0) {
            MomentsApi.getInstance().uploadFile(ContextHolder.getInstance().resolveFile(coverFile, false), coverFile, false, new MomentsApi.ResultCallback() {
                @Override
                public final void onFinish(final boolean b) {
                }

                @Override
                public final void onSuccess2(final JSONObject jsonObject, final boolean b) {
                }
            });
        }
    }

    private String getCoverFile() {
        if (this.coverFile == null) {
            this.coverFile = "";
        }
        return this.coverFile;
    }

    /**
     * Returns the cached entry at once, which may be null, and refreshes it in the background.
     * Asks with ver 0 when nothing is cached. The callback fires only when the returned ver
     * differs from configVersion.
     */
    private ConfigUser getUserInfo(final String s, final Callback callback) {
        ConfigUser configUser;
        if (this.userInfos.containsKey(s)) {
            configUser = this.userInfos.get(s);
        }
        else {
            configUser = null;
        }
        ConfigUser configUser2;
        if (this.userInfos.containsKey(s)) {
            configUser2 = this.userInfos.get(s);
        }
        else {
            configUser2 = null;
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        long n;
        if (configUser2 == null) {
            n = 0L;
        }
        else {
            n = this.configVersion;
        }
        hashMap.put("ver", n);
        hashMap.put("open_id", s);
        MomentsApi.getInstance().sendRequest(false, "/user/get_info_by_open_id", hashMap, new UserInfoResponseHandler(this, callback));
        return configUser;
    }

    /**
     * Same request as getUserInfo without returning the cached entry.
     */
    private void fetchUserInfo(final String s, final Callback callback) {
        ConfigUser configUser = null;
        if (this.userInfos.containsKey(s)) {
            configUser = this.userInfos.get(s);
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        long n;
        if (configUser == null) {
            n = 0L;
        }
        else {
            n = this.configVersion;
        }
        hashMap.put("ver", n);
        hashMap.put("open_id", s);
        MomentsApi.getInstance().sendRequest(false, "/user/get_info_by_open_id", hashMap, new UserInfoResponseHandler(this, callback));
    }

    /**
     * Sends both read cursors and the cover file to the server.
     */
    private void uploadConfig() {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(1);
        hashMap.put("read_news_max_cursor_id", this.maxMomentCursor);
        hashMap.put("read_msg_max_cursor_id", this.maxMessageCursor);
        hashMap.put("file_front_cover", this.coverFile);
        this.getClass().getName();
        new StringBuilder("set_config read_news_max_cursor_id = ").append(this.maxMomentCursor);
        Logger2.log();
        this.getClass().getName();
        new StringBuilder("set_config read_msg_max_cursor_id = ").append(this.maxMessageCursor);
        Logger2.log();
        MomentsApi.getInstance().sendRequest(true, "/user/set_config", hashMap, new MomentsApi.ResultCallback() {
            @Override
            public final void onFinish(final boolean b) {
            }

            @Override
            public final void onSuccess2(final JSONObject jsonObject, final boolean b) {
            }
        });
    }

    /**
     * Sends the current version. Everything is applied only when the server returns a different
     * ver.
     */
    public void fetchConfig() {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(1);
        hashMap.put("ver", this.configVersion);
        MomentsApi.getInstance().sendRequest(false, "/user/get_config", hashMap, new MomentsApi.ResultCallback() {
            @Override
            public final void onFinish(final boolean b) {
            }

            @Override
            public final void onSuccess2(final JSONObject jsonObject, final boolean b) {
                if (jsonObject.getLong("ver") != configVersion) {
                    configVersion = jsonObject.getLong("ver");
                    momentUrl = jsonObject.getString("more_comment_url");
                    coverFile = jsonObject.getString("file_front_cover");
                    long maxMomentCursor;
                    // A missing key resets the cursor to 0. Unlike the setters, this path can move
                    // a cursor backwards.
                    if (jsonObject.containsKey("read_news_max_cursor_id")) {
                        maxMomentCursor = jsonObject.getLong("read_news_max_cursor_id");
                    }
                    else {
                        maxMomentCursor = 0L;
                    }
                    MomentsConfig.this.maxMomentCursor = maxMomentCursor;
                    long maxMessageCursor;
                    if (jsonObject.containsKey("read_msg_max_cursor_id")) {
                        maxMessageCursor = jsonObject.getLong("read_msg_max_cursor_id");
                    }
                    else {
                        maxMessageCursor = 0L;
                    }
                    MomentsConfig.this.maxMessageCursor = maxMessageCursor;
                    final JSONArray jsonArray = jsonObject.getJSONArray("menus");
                    // Menus, tags and admin ids are replaced as a whole, not merged. userInfos is
                    // left untouched.
                    menus.clear();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); ++i) {
                            menus.add(new LinkInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    final JSONArray jsonArray2 = jsonObject.getJSONArray("tags");
                    tags.clear();
                    tagIndex = null;
                    if (jsonArray2 != null) {
                        for (int j = 0; j < jsonArray2.size(); ++j) {
                            tags.add(new Tag(jsonArray2.getJSONObject(j)));
                        }
                    }
                    final JSONArray jsonArray3 = jsonObject.getJSONArray("admin_open_ids");
                    adminOpenIds.clear();
                    if (jsonArray3 != null) {
                        for (int k = 0; k < jsonArray3.size(); ++k) {
                            adminOpenIds.add(jsonArray3.getString(k));
                        }
                    }
                    saveConfig();
                    if (MomentsSdk.getInstance().delegate != null) {
                        MomentsSdk.getInstance().delegate.onBadgesChanged();
                    }
                }
            }
        });
    }

    /**
     * Writes the whole in-memory state. commit() writes synchronously on the calling thread.
     */
    public void saveConfig() {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putLong("com.dalvinor.im.moments.config.ver" + this.accountId, this.configVersion);
        edit.putString("com.dalvinor.im.moments.config.momentUrl" + this.accountId, this.momentUrl);
        edit.putString("com.dalvinor.im.moments.config.coverFile" + this.accountId, this.coverFile);
        edit.putLong("com.dalvinor.im.moments.config.maxMomentCursor" + this.accountId, this.maxMomentCursor);
        edit.putLong("com.dalvinor.im.moments.config.maxMessageCursor" + this.accountId, this.maxMessageCursor);
        // The current MomentsApi token and base URL are saved with the account so loadFromPrefs
        // can restore them.
        edit.putString("com.dalvinor.im.moments.config.accessToken" + this.accountId, MomentsApi.getInstance().accessToken);
        edit.putString("com.dalvinor.im.moments.config.baseUrl" + this.accountId, MomentsApi.getInstance().baseUrl);
        final JSONArray array = new JSONArray();
        final Iterator<Tag> iterator = this.tags.iterator();
        Tag tag;
        JSONObject jsonObject;
        while (iterator.hasNext()) {
            tag = iterator.next();
            jsonObject = new JSONObject();
            // Only id and name are kept per tag, so a Tag read back has just these two fields.
            jsonObject.put("id", tag.id);
            jsonObject.put("name", tag.name);
            array.add(jsonObject);
        }
        edit.putString("com.dalvinor.im.moments.config.tags" + this.accountId, array.toJSONString());
        final JSONArray array2 = new JSONArray();
        final Iterator<LinkInfo> iterator2 = this.menus.iterator();
        LinkInfo linkInfo;
        JSONObject jsonObject2;
        while (iterator2.hasNext()) {
            linkInfo = iterator2.next();
            jsonObject2 = new JSONObject();
            jsonObject2.put("id", linkInfo.id);
            jsonObject2.put("name", linkInfo.name);
            jsonObject2.put("url", linkInfo.url);
            array2.add(jsonObject2);
        }
        edit.putString("com.dalvinor.im.moments.config.menus", array2.toJSONString());
        final JSONArray array3 = new JSONArray();
        final Iterator<String> iterator3 = this.adminOpenIds.iterator();
        while (iterator3.hasNext()) {
            array3.add(iterator3.next());
        }
        edit.putString("com.dalvinor.im.moments.config.adminOpenIds", array3.toJSONString());
        final JSONArray array4 = new JSONArray();
        final Iterator<ConfigUser> iterator4 = this.userInfos.values().iterator();
        while (iterator4.hasNext()) {
            array4.add(iterator4.next().toJSONObject());
        }
        edit.putString("com.dalvinor.im.moments.config.userInfo", array4.toJSONString());
        edit.commit();
    }

    /**
     * Same restore as loadFromPrefs for the current accountId, but without calling fetchConfig.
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
        final JSONArray array = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.tags" + this.accountId, ""));
        this.tags.clear();
        this.tagIndex = null;
        if (array != null) {
            for (int i = 0; i < array.size(); ++i) {
                final Tag e = new Tag(array.getJSONObject(i));
                this.tags.add(e);
            }
        }
        final JSONArray array2 = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.menus", ""));
        this.menus.clear();
        if (array2 != null) {
            for (int j = 0; j < array2.size(); ++j) {
                final LinkInfo e2 = new LinkInfo(array2.getJSONObject(j));
                this.menus.add(e2);
            }
        }
        final JSONArray array3 = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
        this.adminOpenIds.clear();
        if (array3 != null) {
            for (int k = 0; k < array3.size(); ++k) {
                this.adminOpenIds.add(array3.getString(k));
            }
        }
        else {
            this.configVersion = 0L;
        }
        final JSONArray array4 = JSON.parseArray(defaultSharedPreferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
        this.userInfos.clear();
        if (array4 != null) {
            ConfigUser e3;
            for (int l = 0; l < array4.size(); ++l) {
                e3 = new ConfigUser(array4.getJSONObject(l));
                this.userInfos.put(e3.getUser().openId, e3);
            }
        }
    }

    /**
     * A user entry from /user/get_info_by_open_id. toJSONObject writes the same keys the
     * constructor reads, so entries survive the round trip through preferences.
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

        public ConfigUser(final JSONObject jsonObject) {
            // ver is read as a primitive long, so the JSON object must contain it.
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

    public interface Callback
    {
        void onUserInfo(final ConfigUser p0);
    }
}
