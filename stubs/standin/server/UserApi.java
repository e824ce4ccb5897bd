/*
 * Stand-in for the IM user service behind the API channel (com.beltatra.net.LoginSession,
 * AppManager, MottoManager and the profile screens are its callers): the login info in the schema
 * LoginSession reads (the user, the push server, the file URL templates, menus and every sync
 * version), sign-out, password and profile changes, the user's own data, apps, subscriptions,
 * badges, mottos, app sign-in and the moments token of MomentsService on the same server.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class UserApi {
    private final ImState state;
    private final MessageApi messages;
    private final ContactApi contacts;
    private final FileService files;
    private final MomentsService moments;

    UserApi(ApiChannel api, ImState state, MessageApi messages, ContactApi contacts, FileService files, MomentsService moments) {
        this.state = state;
        this.messages = messages;
        this.contacts = contacts;
        this.files = files;
        this.moments = moments;
        api.on("/api/user/GetLoginInfo", this::loginInfo);
        api.on("/api/user/SignOut", this::signOut);
        api.on("/api/user/ChangePassword", this::changePassword);
        for (String field : new String[]{"Birthday", "Sex", "DisplayName", "Sign"}) {
            api.on("/api/user/Update" + field, (s, p) -> updateProfile(s, field, p.get(field)));
        }
        api.on("/api/user/UploadPhoto", (s, p) -> p.get("MD5") != null && files.has(p.get("MD5"))
                ? updateProfile(s, "Photo", p.get("MD5") + ".jpg") : ImState.result(0));
        // no vendor push here: whether the app is in front and its push token change nothing
        api.on("/api/user/SetActive", (s, p) -> ImState.result(1));
        api.on("/api/user/BindPushRegId", (s, p) -> ImState.result(1));
        api.on("/api/user/UploadContacts", (s, p) -> ImState.result(JSON.parseArray(p.get("Contacts")) != null ? 1 : 0));
        api.on("/api/user/GetSecretTip", (s, p) -> state.data.getJSONObject("secretTip"));
        api.on("/api/app/TryLogin", this::tryLogin);
        api.on("/api/app/GetMomentsToken", this::momentsToken);
        api.on("/api/User/GetUserData", this::getUserData);
        api.on("/api/User/SetUserData", this::setUserData);
        api.on("/api/User/GetMottos", (s, p) -> {
            JSONObject reply = new JSONObject(true);
            reply.put("Mottos", state.data.getJSONArray("mottos"));
            return reply;
        });
        api.on("/api/User/GetApps", (s, p) -> apps(false));
        api.on("/api/User/GetSubscriptions", (s, p) -> apps(true));
        api.on("/api/User/GetAppBadges", (s, p) -> {
            JSONObject reply = new JSONObject(true);
            reply.put("Ver", ImState.ver(state.badgesVer, s.uid));
            reply.put("Badges", badges(s.uid));
            return reply;
        });
        // An app's own badge JSON ({badge, photo_type, photo, open_id}, the app's apiBadges) comes
        // from the app's own server, which none of these apps has; the plain badges above are apart.
        api.on("/api/App/GetBadges", (s, p) -> new JSONObject());
    }

    private JSONObject badges(long uid) {
        JSONObject b = state.badges.get(uid);
        return b != null ? b : new JSONObject();
    }

    /** The GetLoginInfo reply (see com.beltatra.net.LoginSession for the schema). */
    private JSONObject loginInfo(ImState.Session s, Map<String, String> p) {
        JSONObject login = state.data.getJSONObject("login");
        JSONObject reply = new JSONObject(true);
        JSONObject user = state.userJson(s.uid, s.uid);
        user.put("Birthday", state.users.get(s.uid).getString("Birthday"));
        reply.put("User", user);
        reply.put("NotifyHost", "127.0.0.1");
        reply.put("NotifyPort", state.push.port());
        int teams = 0;
        for (ImState.Team t : state.teamsOf(s.uid)) {
            teams += t.type != ImState.ORG ? 1 : 0;
        }
        reply.put("TeamCount", teams);
        JSONObject options = login.getJSONObject("Options").clone();
        options.put("PhotoUrl", files.photoUrl());
        options.put("CloudDriveUrl", files.photoUrl().replace("{Photo}", "users/{UID}/{Photo}"));
        options.put("BaseUrl", files.photoUrl().replace(FileService.FILES + "{Photo}", ""));
        if (moments != null) {
            options.put("TimelineUrl", moments.baseUrl() + MomentsService.TIMELINE_PAGE);
        }
        reply.put("Options", options);
        for (String key : new String[]{"Apps", "Navs", "Settings", "SearchEngines", "TabsVer", "Tabs"}) {
            reply.put(key, login.get(key));
        }
        JSONObject v = new JSONObject(true);
        String friends = contacts.friendsVersion(s.uid);
        v.put("FriendsVer", friends);
        v.put("FGV", friends);
        v.put("TeamsVer", state.teamsVer);
        v.put("StatusVer", state.statusVer);
        v.put("RemarksVer", ImState.ver(state.remarksVer, s.uid));
        v.put("StructureVer", state.teamsVer);
        v.put("TeamStatusVer", state.statusVer);
        messages.versions(s.uid, v);
        v.put("AppsVer", state.appsVer);
        v.put("AppBadgesVer", ImState.ver(state.badgesVer, s.uid));
        v.put("SubscriptionsVer", state.appsVer);
        reply.put("Versions", v);
        return reply;
    }

    private JSONObject signOut(ImState.Session s, Map<String, String> p) {
        state.sessions.remove(s.tokenId);
        if (state.push != null) {
            state.push.drop(s.tokenId, false);
        }
        return ImState.result(1);
    }

    /** Pass and NewPass are MD5 hex; Result 0 when Pass is not the password. */
    private JSONObject changePassword(ImState.Session s, Map<String, String> p) {
        String next = p.get("NewPass");
        if (!state.passwordMatches(s.uid, p.get("Pass")) || next == null || next.length() != 32) {
            return ImState.result(0);
        }
        state.users.get(s.uid).put("Password", next.toLowerCase());
        return ImState.result(1);
    }

    private JSONObject updateProfile(ImState.Session s, String field, String value) {
        if (value == null) {
            return ImState.result(0);
        }
        JSONObject user = state.users.get(s.uid);
        if ("Sex".equals(field)) {
            user.put(field, Integer.valueOf(value));
        } else {
            user.put(field, value);
        }
        if ("DisplayName".equals(field)) {
            user.put("Py", ImState.py(value));
        }
        state.profileChanged();
        state.syncUsers(state.users.keySet(), s.uid);
        return ImState.result(1);
    }

    private JSONObject tryLogin(ImState.Session s, Map<String, String> p) {
        long appId = ImState.longOf(p, "AppID", 0);
        if (!state.apps.containsKey(appId)) {
            return ImState.result(0);
        }
        JSONObject reply = ImState.result(1);
        reply.put("AppID", appId);
        reply.put("UID", s.uid);
        reply.put("Token", ImState.md5(s.tokenId + ":" + appId));
        return reply;
    }

    /** A moments access token for the user (open id: the MD5 of the uid, as Contact.getDisplayId). */
    private JSONObject momentsToken(ImState.Session s, Map<String, String> p) {
        JSONObject reply = new JSONObject(true);
        if (moments == null) {
            reply.put("ret", -1);
            reply.put("error", "no moments service");
            return reply;
        }
        JSONObject data = new JSONObject(true);
        data.put("access_token", moments.token(ImState.md5(String.valueOf(s.uid)), state.name(s.uid)));
        data.put("base_api_url", moments.baseUrl());
        data.put("app_id", state.data.getJSONObject("login").getJSONObject("Apps").get("MomentsAppID"));
        reply.put("ret", 0);
        reply.put("data", data);
        return reply;
    }

    private Map<String, String> userData(long uid) {
        Map<String, String> m = state.userData.get(uid);
        if (m == null) {
            m = new HashMap<>();
            state.userData.put(uid, m);
        }
        return m;
    }

    private JSONObject getUserData(ImState.Session s, Map<String, String> p) {
        JSONObject reply = new JSONObject(true);
        String value = userData(s.uid).get(p.get("Key"));
        if (value != null) {
            reply.put("Value", value);
        }
        return reply;
    }

    private JSONObject setUserData(ImState.Session s, Map<String, String> p) {
        if (p.get("Key") == null) {
            return ImState.result(0);
        }
        userData(s.uid).put(p.get("Key"), p.containsKey("Value") ? p.get("Value") : "");
        return ImState.result(1);
    }

    /** The apps (or the subscriptions) as AppManager.fromJson reads them. */
    private JSONObject apps(boolean subscriptions) {
        JSONArray list = new JSONArray();
        for (JSONObject app : state.apps.values()) {
            if (app.getBooleanValue("Subscription") != subscriptions) {
                continue;
            }
            JSONObject j = new JSONObject(true);
            j.put("ID", app.get("ID"));
            j.put("Name", app.get("Name"));
            j.put("Title", app.containsKey("Title") ? app.get("Title") : "");
            j.put("IconVer", app.getLongValue("IconVer"));
            j.put("AppType", app.getIntValue("AppType"));
            j.put("SystemType", app.getIntValue("SystemType"));
            j.put("Encrypted", false);
            j.put("Config", app.containsKey("Config") ? app.getJSONObject("Config").toJSONString() : "");
            list.add(j);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Ver", state.appsVer);
        reply.put("Apps", list);
        return reply;
    }
}
