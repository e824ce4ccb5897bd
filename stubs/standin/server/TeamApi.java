/*
 * Stand-in for the IM team service behind the API channel (com.beltatra.net.TeamManager and
 * ContactManager are its callers): the teams a user joined, members with admin, gag and duties,
 * member presence, team cards, and the changes: new discussion, invite, rename, quit, disband
 * (with the owner's password), kick, admins, gag, address and photo. Owners and admins manage a
 * team, every member a discussion; organisation teams only change in data.json. The invited hear
 * of it from the new-team app (196); the members' clients are told to sync.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TeamApi {
    /** How many discussions one user may own. */
    private static final int MAX_DISCUSSIONS = 50;

    private final ImState state;
    private final MessageApi messages;
    private final FileService files;

    TeamApi(ApiChannel api, ImState state, MessageApi messages, FileService files) {
        this.state = state;
        this.messages = messages;
        this.files = files;
        api.on("/api/Team/GetJoinTeams", this::joinTeams);
        api.on("/api/Team/GetTeamMembers", (s, p) -> members(state.team(ImState.longOf(p, "TeamID", 0)), s.uid));
        api.on("/api/Team/GetBatchTeamMembers", this::batchMembers);
        api.on("/api/Team/GetBatchTeamMemberStatus", this::batchStatus);
        api.on("/api/Team/GetMobileCardTeamInfo", this::card);
        api.on("/api/Team/CreateDiscussion", this::create);
        api.on("/api/Team/InviteJoin", this::invite);
        api.on("/api/Team/UpdateTeamName", (s, p) -> change(s, p, MANAGER, (t, uid) -> {
            t.name = p.get("Name");
            return t.name != null && t.name.trim().length() > 0;
        }));
        api.on("/api/Team/QuitTeam", (s, p) -> change(s, p, MEMBER, (t, uid) -> t.members.contains(uid) && leave(t, uid)));
        api.on("/api/Team/DisbandTeam", (s, p) -> change(s, p, OWNER, (t, uid) -> state.passwordMatches(uid, p.get("Password")) && remove(t)));
        api.on("/api/Team/KickMemeber", (s, p) -> change(s, p, MEMBER, (t, uid) -> {
            long member = ImState.longOf(p, "Member", 0);
            return canManage(t, uid, member) && leave(t, member);
        }));
        api.on("/api/Team/SetAdmin", (s, p) -> change(s, p, OWNER, (t, uid) -> t.members.contains(ImState.longOf(p, "Member", 0))
                && t.admins.add(ImState.longOf(p, "Member", 0))));
        api.on("/api/Team/CancelAdmin", (s, p) -> change(s, p, OWNER, (t, uid) -> t.admins.remove(ImState.longOf(p, "Member", 0))));
        api.on("/api/Team/ChangeMemberGag", (s, p) -> change(s, p, MEMBER, (t, uid) -> {
            long member = ImState.longOf(p, "Member", 0);
            if (!canManage(t, uid, member)) {
                return false;
            }
            if ("1".equals(p.get("Gag"))) {
                t.gagged.add(member);
            } else {
                t.gagged.remove(member);
            }
            return true;
        }));
        api.on("/api/Team/SetTeamAddress", (s, p) -> change(s, p, MANAGER, (t, uid) -> {
            JSONObject address = new JSONObject(true);
            for (String key : new String[]{"Lat", "Lng", "Address", "Name", "City"}) {
                address.put(key, p.get(key));
            }
            t.address = address.toJSONString();
            return true;
        }));
        api.on("/api/team/UploadPhoto", (s, p) -> change(s, p, MANAGER, (t, uid) -> {
            String md5 = p.get("MD5");
            t.photo = md5 + ".jpg";
            return md5 != null && files.has(md5);
        }));
    }

    /** A change of team t by uid; true when done. */
    private interface Change {
        boolean apply(ImState.Team t, long uid);
    }

    /** Who may make a change: any member, an owner or admin (any member of a discussion), the owner. */
    private static final int MEMBER = 0, MANAGER = 1, OWNER = 2;

    /** Applies a change that uid may make at this level; Result 1, or 0 when refused. */
    private JSONObject change(ImState.Session s, Map<String, String> p, int level, Change change) {
        ImState.Team t = state.team(ImState.longOf(p, "TeamID", 0));
        if (t == null || t.type == ImState.ORG || !t.members.contains(s.uid)
                || level == MANAGER && !state.canManage(t, s.uid) || level == OWNER && t.owner != s.uid) {
            return ImState.result(0);
        }
        List<Long> before = new ArrayList<>(t.members);
        String name = t.name, photo = t.photo;
        if (!change.apply(t, s.uid)) {
            t.name = name;
            t.photo = photo;
            return ImState.result(0);
        }
        state.teamsChanged();
        state.syncUsers(before, -1);
        return ImState.result(1);
    }

    /** uid may act on member: the owner on anyone else, an admin on plain members. */
    private static boolean canManage(ImState.Team t, long uid, long member) {
        return t.members.contains(member) && member != t.owner && member != uid
                && (t.owner == uid || t.admins.contains(uid) && !t.admins.contains(member));
    }

    private boolean leave(ImState.Team t, long uid) {
        t.members.remove(uid);
        t.admins.remove(uid);
        t.gagged.remove(uid);
        if (t.members.isEmpty()) {
            return remove(t);
        }
        if (t.owner == uid) {
            t.owner = t.members.get(0);
        }
        return true;
    }

    private boolean remove(ImState.Team t) {
        state.teams.remove(t.id);
        return true;
    }

    private void notice(ImState.Team t, long from, List<Long> invited) {
        for (long uid : invited) {
            messages.postAppMessage(ImState.APP_NEW_TEAM, uid, MessageApi.TEXT,
                    state.name(from) + " 邀请你加入“" + t.name + "”");
        }
    }

    private List<Long> newUsers(ImState.Team t, String csv) {
        List<Long> added = new ArrayList<>();
        for (long uid : ImState.ids(csv)) {
            if (state.users.containsKey(uid) && !t.members.contains(uid) && !added.contains(uid)) {
                added.add(uid);
            }
        }
        return added;
    }

    private JSONObject create(ImState.Session s, Map<String, String> p) {
        int owned = 0;
        for (ImState.Team t : state.teams.values()) {
            owned += t.type == ImState.TEAM && t.owner == s.uid ? 1 : 0;
        }
        if (owned >= MAX_DISCUSSIONS) {
            return ImState.result(-1);
        }
        ImState.Team t = new ImState.Team();
        t.id = state.nextTeamId++;
        t.number = t.id;
        t.name = p.containsKey("Name") ? p.get("Name") : "";
        t.owner = s.uid;
        t.members.add(s.uid);
        List<Long> invited = newUsers(t, p.get("Users"));
        t.members.addAll(invited);
        state.teams.put(t.id, t);
        state.teamsChanged();
        notice(t, s.uid, invited);
        state.syncUsers(t.members, s.uid);
        JSONObject reply = ImState.result(1);
        reply.put("ID", t.id);
        return reply;
    }

    private JSONObject invite(ImState.Session s, Map<String, String> p) {
        ImState.Team t = state.team(ImState.longOf(p, "TeamID", 0));
        if (t == null || t.type == ImState.ORG || !t.members.contains(s.uid)) {
            return ImState.result(0);
        }
        List<Long> invited = newUsers(t, p.get("Users"));
        if (invited.isEmpty() || t.members.size() + invited.size() > t.maxMembers) {
            return ImState.result(0);
        }
        t.members.addAll(invited);
        state.teamsChanged();
        notice(t, s.uid, invited);
        state.syncUsers(t.members, s.uid);
        return ImState.result(1);
    }

    private JSONObject joinTeams(ImState.Session s, Map<String, String> p) {
        JSONArray groups = new JSONArray(), discussions = new JSONArray();
        for (ImState.Team t : state.teamsOf(s.uid)) {
            (t.type == ImState.TEAM ? discussions : groups).add(state.teamJson(t, s.uid));
        }
        JSONArray list = new JSONArray();
        list.add(group(0, "我的群组", groups));
        list.add(group(-1, "讨论组", discussions));
        JSONObject reply = new JSONObject(true);
        reply.put("Ver", state.teamsVer);
        reply.put("JoinTeams", list);
        return reply;
    }

    private static JSONObject group(long id, String name, JSONArray teams) {
        JSONObject g = new JSONObject(true);
        g.put("ID", id);
        g.put("Name", name);
        g.put("JoinTeams", teams);
        return g;
    }

    /** The members reply of GetTeamMembers: versions, members with their flags, the org tree. */
    private JSONObject members(ImState.Team t, long viewer) {
        JSONObject reply = new JSONObject(true);
        if (t == null) {
            return reply;
        }
        reply.put("TeamID", t.id);
        reply.put("MembersVer", state.teamsVer);
        reply.put("Identitys", new JSONArray());
        JSONArray list = new JSONArray();
        for (long uid : t.members) {
            JSONObject u = state.userJson(uid, viewer);
            JSONObject m = new JSONObject(true);
            m.put("U", uid);
            m.put("A", uid == t.owner ? 2 : t.admins.contains(uid) ? 1 : 0);
            m.put("G", t.gagged.contains(uid) ? 1 : 0);
            m.put("NO", u.getLongValue("Number"));
            m.put("D", u.getString("DisplayName"));
            String[][] keys = {{"PY", "Py"}, {"P", "Photo"}, {"S", "Sex"}, {"M", "Mobile"}, {"TE", "Tel"}, {"CO", "Cornet"}, {"PS", "Position"}, {"IN", "Sign"}, {"LN", "LevelNumber"}};
            for (String[] k : keys) {
                if (u.containsKey(k[1])) {
                    m.put(k[0], u.get(k[1]));
                }
            }
            list.add(m);
        }
        reply.put("Members", list);
        if (t.org != null) {
            reply.put("OrgVer", 1);
            reply.put("Org", t.org);
        }
        return reply;
    }

    private JSONObject batchMembers(ImState.Session s, Map<String, String> p) {
        JSONArray teams = new JSONArray();
        for (Object o : JSON.parseArray(p.get("Teams"))) {
            ImState.Team t = state.team(((JSONObject) o).getLongValue("TeamID"));
            if (t != null) {
                teams.add(members(t, s.uid));
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Teams", teams);
        return reply;
    }

    private JSONObject batchStatus(ImState.Session s, Map<String, String> p) {
        JSONArray teams = new JSONArray();
        for (Object o : JSON.parseArray(p.get("Teams"))) {
            ImState.Team t = state.team(((JSONObject) o).getLongValue("TeamID"));
            if (t == null) {
                continue;
            }
            JSONArray status = new JSONArray();
            for (long uid : t.members) {
                status.add(state.statusJson(uid));
            }
            JSONObject j = new JSONObject(true);
            j.put("TeamID", t.id);
            j.put("MemberStatusVer", state.statusVer);
            j.put("Status", status);
            teams.add(j);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Teams", teams);
        return reply;
    }

    /** The team card (model/OrgProfile): owner, members and address (the page shows the number itself). */
    private JSONObject card(ImState.Session s, Map<String, String> p) {
        ImState.Team t = state.team(ImState.longOf(p, "TeamID", 0));
        JSONObject reply = new JSONObject(true);
        reply.put("InfoVer", state.teamsVer);
        JSONArray fields = new JSONArray();
        if (t != null) {
            fields.add(ContactApi.field(0, "群主", state.name(t.owner)));
            fields.add(ContactApi.field(0, "成员", String.valueOf(t.members.size())));
            if (t.address.length() > 0) {
                fields.add(ContactApi.field(5, "地址", JSON.parseObject(t.address).getString("Address")));
            }
        }
        reply.put("Info", ContactApi.infoGroups("群资料", fields));
        return reply;
    }
}
