/*
 * Stand-in for the IM contact service behind the API channel (com.beltatra.net.ContactManager,
 * OnlineUserCache and UserCardCache are its callers): friends with their custom groups, the
 * blacklist, remarks, the organisation structure with its teams, everyone's presence, user infos,
 * user cards, online time and the organisations a user is in. Each list has a version that changes
 * with it.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class ContactApi {
    private final ImState state;

    ContactApi(ApiChannel api, ImState state) {
        this.state = state;
        api.on("/api/Friendships/GetFriends", this::friends);
        api.on("/api/Friendships/AddBlacklist", (s, p) -> blacklist(s, p, true));
        api.on("/api/Friendships/RemoveBlacklist", (s, p) -> blacklist(s, p, false));
        api.on("/api/Friendships/RemoveFriend", this::removeFriend);
        api.on("/api/User/GetRemarks", this::remarks);
        api.on("/api/user/UpdateRemark", this::updateRemark);
        api.on("/api/Org/GetStructure", this::structure);
        api.on("/api/Statuses/GetAllStatus", this::allStatus);
        api.on("/api/User/GetBaseShowInfo", this::baseInfo);
        api.on("/api/User/GetMobileCardUserInfo", this::card);
        api.on("/api/User/GetOnlineTime", this::onlineTime);
        api.on("/api/User/GetOtherInfo", this::otherInfo);
    }

    /** FriendsVer, FGV and BlacklistVer: the user's lists and everyone's profiles. */
    String friendsVersion(long uid) {
        return ImState.ver(state.friendsVer, uid) + "." + state.profilesVer;
    }

    private JSONObject friends(ImState.Session s, Map<String, String> p) {
        String ver = friendsVersion(s.uid);
        JSONArray groups = new JSONArray(), users = new JSONArray(), blacklist = new JSONArray();
        JSONArray custom = state.friendGroups.get(s.uid);
        for (int i = 0; custom != null && i < custom.size(); i++) {
            JSONObject g = new JSONObject(true);
            g.put("ID", custom.getJSONObject(i).getLong("ID"));
            g.put("Name", custom.getJSONObject(i).getString("Name"));
            groups.add(g);
        }
        for (long uid : ImState.set(state.friends, s.uid)) {
            JSONObject u = state.userJson(uid, s.uid);
            for (int i = 0; custom != null && i < custom.size(); i++) {
                if (ImState.containsId(custom.getJSONObject(i).getJSONArray("Users"), uid)) {
                    u.put("GroupID", custom.getJSONObject(i).getLong("ID"));
                }
            }
            users.add(u);
        }
        for (long uid : ImState.set(state.blacklists, s.uid)) {
            blacklist.add(state.userJson(uid, s.uid));
        }
        JSONObject reply = new JSONObject(true);
        reply.put("FGV", ver);
        reply.put("Groups", groups);
        reply.put("FriendsVer", ver);
        reply.put("Users", users);
        reply.put("BlacklistVer", ver);
        reply.put("Blacklist", blacklist);
        return reply;
    }

    private JSONObject blacklist(ImState.Session s, Map<String, String> p, boolean add) {
        long target = ImState.longOf(p, "Target", 0);
        if (!state.users.containsKey(target) || target == s.uid) {
            return ImState.result(0);
        }
        if (add) {
            ImState.set(state.blacklists, s.uid).add(target);
        } else {
            ImState.set(state.blacklists, s.uid).remove(target);
        }
        state.bump(state.friendsVer, s.uid);
        return ImState.result(1);
    }

    /** Ends a friendship; with Unfriend=1 on both sides. */
    private JSONObject removeFriend(ImState.Session s, Map<String, String> p) {
        long friend = ImState.longOf(p, "Friend", 0);
        if (!ImState.set(state.friends, s.uid).remove(friend)) {
            return ImState.result(0);
        }
        state.bump(state.friendsVer, s.uid);
        if ("1".equals(p.get("Unfriend")) && ImState.set(state.friends, friend).remove(s.uid)) {
            state.bump(state.friendsVer, friend);
            state.transfer(friend, 2, new JSONObject());
        }
        return ImState.result(1);
    }

    private JSONObject remarks(ImState.Session s, Map<String, String> p) {
        JSONArray list = new JSONArray();
        Map<String, String> mine = state.remarks.get(s.uid);
        if (mine != null) {
            for (Map.Entry<String, String> e : mine.entrySet()) {
                String[] key = e.getKey().split(":");
                JSONObject r = new JSONObject(true);
                r.put("T", Integer.valueOf(key[0]));
                r.put("TG", Long.valueOf(key[1]));
                r.put("R", e.getValue());
                list.add(r);
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Ver", ImState.ver(state.remarksVer, s.uid));
        reply.put("Remarks", list);
        return reply;
    }

    private JSONObject updateRemark(ImState.Session s, Map<String, String> p) {
        Map<String, String> mine = state.remarks.get(s.uid);
        if (mine == null) {
            mine = new HashMap<>();
            state.remarks.put(s.uid, mine);
        }
        String key = ImState.longOf(p, "Type", 0) + ":" + ImState.longOf(p, "Target", 0);
        String remark = p.containsKey("Remark") ? p.get("Remark") : "";
        if (remark.length() == 0) {
            mine.remove(key);
        } else {
            mine.put(key, remark);
        }
        state.bump(state.remarksVer, s.uid);
        state.bump(state.friendsVer, s.uid);
        return ImState.result(1);
    }

    private JSONObject structure(ImState.Session s, Map<String, String> p) {
        JSONArray tree = new JSONArray();
        for (Object o : state.structure) {
            tree.add(node((JSONObject) o));
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Ver", state.teamsVer);
        reply.put("Structure", tree);
        return reply;
    }

    /** A structure node with its teams ("Orgs", ids in data.json) written out. */
    private JSONObject node(JSONObject from) {
        JSONObject n = new JSONObject(true);
        n.put("ID", from.get("ID"));
        n.put("Name", from.get("Name"));
        n.put("Order", from.containsKey("Order") ? from.get("Order") : 0);
        JSONArray groups = new JSONArray(), orgs = new JSONArray();
        JSONArray sub = from.getJSONArray("Groups");
        for (int i = 0; sub != null && i < sub.size(); i++) {
            groups.add(node(sub.getJSONObject(i)));
        }
        JSONArray ids = from.getJSONArray("Orgs");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            ImState.Team t = state.team(ids.getLongValue(i));
            if (t != null) {
                JSONObject org = new JSONObject(true);
                org.put("ID", t.id);
                org.put("Name", t.name);
                org.put("ShortName", t.name);
                org.put("Photo", t.photo);
                org.put("Order", i);
                org.put("OpenChat", t.openChat);
                org.put("Ver", state.teamsVer * 31 + (t.org != null ? 1 : 0));
                orgs.add(org);
            }
        }
        n.put("Groups", groups);
        n.put("Orgs", orgs);
        return n;
    }

    private JSONObject allStatus(ImState.Session s, Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (long uid : state.users.keySet()) {
            list.add(state.statusJson(uid));
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Ver", state.statusVer);
        reply.put("Status", list);
        return reply;
    }

    private JSONObject baseInfo(ImState.Session s, Map<String, String> p) {
        JSONArray infos = new JSONArray();
        // an id that is not a user's number (e.g. an open id no one has) names no user
        for (String id : String.valueOf(p.get("UID")).split(",")) {
            long uid = id.trim().matches("\\d{1,18}") ? Long.parseLong(id.trim()) : 0;
            if (state.users.containsKey(uid)) {
                infos.add(state.userJson(uid, s.uid));
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Infos", infos);
        return reply;
    }

    /** The user card (model/OrgProfile): the user's fields, and each organisation with the duty there. */
    private JSONObject card(ImState.Session s, Map<String, String> p) {
        long uid = ImState.longOf(p, "Target", 0);
        JSONObject u = state.users.containsKey(uid) ? state.userJson(uid, s.uid) : new JSONObject();
        JSONArray fields = new JSONArray();
        fields.add(field(0, "工号", u.getString("Number")));
        fields.add(field(1, "手机", u.getString("Mobile")));
        fields.add(field(1, "电话", u.getString("Tel")));
        fields.add(field(0, "签名", u.getString("Sign")));
        fields.add(field(3, "在线等级", ""));
        JSONArray orgs = new JSONArray();
        for (ImState.Team t : state.teamsOf(uid)) {
            if (t.type == ImState.ORG) {
                JSONObject org = new JSONObject(true);
                org.put("ID", t.id);
                org.put("Name", t.name);
                org.put("ShowType", 2);
                JSONArray duty = new JSONArray();
                duty.add(field(0, "职务", duty(t.org, uid)));
                org.put("Info", infoGroups(t.name, duty));
                orgs.add(org);
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("InfoVer", state.teamsVer);
        reply.put("OrgShowPosition", 1);
        reply.put("Info", infoGroups("基本信息", fields));
        reply.put("Orgs", orgs);
        return reply;
    }

    static JSONObject field(int property, String name, String value) {
        JSONObject f = new JSONObject(true);
        f.put("Property", property);
        f.put("Name", name);
        f.put("Value", value != null ? value : "");
        return f;
    }

    static JSONArray infoGroups(String name, JSONArray fields) {
        JSONObject group = new JSONObject(true);
        group.put("Name", name);
        group.put("Fields", fields);
        JSONArray groups = new JSONArray();
        groups.add(group);
        return groups;
    }

    /** uid's duty in an organisation tree ({Posts[{U, D}], Branchs[...]}), "" when none. */
    static String duty(JSONObject node, long uid) {
        if (node == null) {
            return "";
        }
        JSONArray posts = node.getJSONArray("Posts");
        for (int i = 0; posts != null && i < posts.size(); i++) {
            if (posts.getJSONObject(i).getLongValue("U") == uid) {
                return posts.getJSONObject(i).getString("D");
            }
        }
        JSONArray branches = node.getJSONArray("Branchs");
        for (int i = 0; branches != null && i < branches.size(); i++) {
            String d = duty(branches.getJSONObject(i), uid);
            if (d.length() > 0) {
                return d;
            }
        }
        return "";
    }

    /** Minutes online: the closed sessions and the one going on. */
    private JSONObject onlineTime(ImState.Session s, Map<String, String> p) {
        long uid = ImState.longOf(p, "Target", 0);
        Long total = state.onlineMillis.get(uid), since = state.onlineSince.get(uid);
        long millis = (total != null ? total : 0) + (since != null ? System.currentTimeMillis() - since : 0);
        JSONObject u = state.users.get(uid);
        JSONObject reply = new JSONObject(true);
        reply.put("OnlineTime", (u != null ? u.getLongValue("OnlineTime") : 0) + millis / 60000);
        return reply;
    }

    private JSONObject otherInfo(ImState.Session s, Map<String, String> p) {
        JSONObject reply = new JSONObject(true);
        for (long uid : ImState.ids(p.get("uids"))) {
            JSONArray orgs = new JSONArray();
            for (ImState.Team t : state.teamsOf(uid)) {
                if (t.type == ImState.ORG) {
                    JSONObject org = new JSONObject(true);
                    org.put("ID", t.id);
                    org.put("Name", t.name);
                    org.put("Duty", duty(t.org, uid));
                    orgs.add(org);
                }
            }
            reply.put(String.valueOf(uid), orgs);
        }
        return reply;
    }
}
