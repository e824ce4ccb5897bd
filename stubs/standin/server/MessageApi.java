/*
 * Stand-in for the IM message service behind the API channel (com.beltatra.net.MessageManager and
 * CallManager are its callers): one-to-one, team and app messages with increasing IDs, a sender's
 * and a receiver's copy of each one-to-one message (ID and SID), per-user read cursors, message
 * statuses with their own increasing IDs, recalls, events, and the WebRTC calls (room, CALL
 * message, hangup). Every stored message is announced over the push channel (TRANSFER 8).
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MessageApi {
    static final int TEXT = 0, CALL = 104, CANCELED = 109, CANCELING = 110;

    /** One stored message as its owner (or team) fetches it. */
    private static final class Row {
        final long id, owner;
        final JSONObject json = new JSONObject(true);
        String roomId;

        Row(long id, long owner) {
            this.id = id;
            this.owner = owner;
            json.put("ID", id);
        }
    }

    /** A status change of a message: for a user (owner) or a team. */
    private static final class Status {
        final long id, owner, teamId, mid;
        final String status;

        Status(long id, long owner, long teamId, long mid, String status) {
            this.id = id;
            this.owner = owner;
            this.teamId = teamId;
            this.mid = mid;
            this.status = status;
        }
    }

    private final ImState state;
    private final SignallingRelay relay;
    private long nextId = 1, nextStatusId = 1;
    private final List<Row> userRows = new ArrayList<>(), teamRows = new ArrayList<>(), appRows = new ArrayList<>();
    private final List<Status> userStatus = new ArrayList<>(), teamStatus = new ArrayList<>(), appStatus = new ArrayList<>();
    /** Reader to (sender, team or app) to the highest ID read. */
    private final Map<Long, Map<Long, Long>> userRead = new HashMap<>(), teamRead = new HashMap<>(), appRead = new HashMap<>();
    /** Messages stored for a user and not yet fetched, whatever MaxID the client sends. */
    private final Map<Long, Set<Long>> undelivered = new HashMap<>();
    private final Map<Long, Long> unreadUsersVer = new HashMap<>(), teamsMessageVer = new HashMap<>(), unreadAppsVer = new HashMap<>();
    /** The events users sent (a menu key, a button), with the sender's UID, oldest first. */
    final List<JSONObject> events = new ArrayList<>();
    /** Replies already given per "uid:uuid", so a repeated send stores nothing twice. */
    private final Map<String, JSONObject> sent = new HashMap<>();

    MessageApi(ApiChannel api, ImState state, SignallingRelay relay) {
        this.state = state;
        this.relay = relay;
        api.on("/api/Message/SendMessage", (s, p) -> sendToUser(s, p, p.get("Content")));
        api.on("/api/Message/SendTeamMessage", this::sendToTeam);
        api.on("/api/Message/SendAppMessage", this::sendToApp);
        api.on("/api/Message/GetUnreadMessages", this::unread);
        api.on("/api/Message/GetTeamMessages", this::teamMessages);
        api.on("/api/Message/GetAppMessages", this::appMessages);
        api.on("/api/Team/GetCompareMessages", this::compare);
        api.on("/api/Message/ClearUnreadMessages", (s, p) -> clear(s, userRead, unreadUsersVer, p, "Sender", 11));
        api.on("/api/Message/ClearTeamMessages", (s, p) -> clear(s, teamRead, teamsMessageVer, p, "TeamID", 12));
        api.on("/api/Message/ClearUnreadAppMessages", (s, p) -> clear(s, appRead, unreadAppsVer, p, "AppID", 16));
        api.on("/api/Message/SetMessageStatus", this::setStatus);
        api.on("/api/Message/SetTeamMessageStatus", this::setTeamStatus);
        api.on("/api/Message/SetAppMessageStatus", this::setAppStatus);
        for (String event : new String[]{"SendUserEvent", "SendTeamEvent", "SendAppEvent"}) {
            api.on("/api/Message/" + event, (s, p) -> {
                JSONObject e = new JSONObject(true);
                e.put("UID", s.uid);
                e.putAll(p);
                events.add(e);
                return ImState.result(p.containsKey("Event") ? 1 : 0);
            });
        }
        api.on("/api/webrtc/createroom", this::createRoom);
        api.on("/api/webrtc/call", this::call);
        api.on("/api/webrtc/hangup", this::hangup);
    }

    // ---- sending ----

    private Row row(List<Row> rows, long owner, long sender, Map<String, String> p, String content, int clientType) {
        Row r = new Row(nextId++, owner);
        int type = (int) ImState.longOf(p, "Type", TEXT);
        r.json.put("Type", type);
        r.json.put("Content", content);
        r.json.put("Notify", summary(type, content));
        r.json.put("SendTime", ImState.now());
        r.json.put("Client", clientType);
        r.json.put("Sender", sender);
        rows.add(r);
        return r;
    }

    private JSONObject sendToUser(ImState.Session s, Map<String, String> p, String content) {
        String key = s.uid + ":" + p.get("UUID");
        long receiver = ImState.longOf(p, "Receiver", 0);
        if (p.containsKey("UUID") && sent.containsKey(key)) {
            return sent.get(key);
        }
        JSONObject reply = new JSONObject(true);
        if (!state.users.containsKey(receiver) || ImState.set(state.blacklists, receiver).contains(s.uid)) {
            reply.put("refuse", true);
            return reply;
        }
        Row mine = row(userRows, s.uid, s.uid, p, content, s.clientType);
        mine.json.put("Receiver", receiver);
        reply.put("ID", mine.id);
        if (receiver != s.uid) {
            Row theirs = row(userRows, receiver, s.uid, p, content, s.clientType);
            theirs.json.put("Receiver", receiver);
            theirs.json.put("SID", mine.id);
            mine.json.put("SID", theirs.id);
            reply.put("SID", theirs.id);
            ImState.set(undelivered, receiver).add(theirs.id);
            state.bump(unreadUsersVer, receiver);
            state.messageEvent(receiver, null, 0, new JSONObject());
        }
        if (mine.json.getIntValue("Type") == CANCELING) {
            JSONObject ids = JSON.parseObject(content);
            for (Row r : userRows) {
                if ((r.id == ids.getLongValue("ID") && r.owner == s.uid || r.id == ids.getLongValue("SID") && r.owner == receiver)
                        && r.json.getLongValue("Sender") == s.uid) {
                    r.json.put("Type", CANCELED);
                    r.json.put("Notify", "");
                }
            }
        }
        state.bump(unreadUsersVer, s.uid);
        state.messageEvent(s.uid, s.tokenId, 0, new JSONObject());
        if (p.containsKey("UUID")) {
            sent.put(key, reply);
        }
        return reply;
    }

    private JSONObject sendToTeam(ImState.Session s, Map<String, String> p) {
        String key = s.uid + ":" + p.get("UUID");
        if (p.containsKey("UUID") && sent.containsKey(key)) {
            return sent.get(key);
        }
        ImState.Team team = state.team(ImState.longOf(p, "TeamID", 0));
        JSONObject reply = new JSONObject(true);
        if (team == null || !team.members.contains(s.uid) || team.gagged.contains(s.uid) || (team.type == ImState.ORG && !team.openChat)) {
            reply.put("refuse", true);
            return reply;
        }
        Row r = row(teamRows, team.id, s.uid, p, p.get("Content"), s.clientType);
        r.json.put("TeamID", team.id);
        r.json.put("At", p.containsKey("At") ? p.get("At") : "[]");
        if (r.json.getIntValue("Type") == CANCELING) {
            long target = JSON.parseObject(p.get("Content")).getLongValue("ID");
            for (Row old : teamRows) {
                if (old.id == target && old.owner == team.id && old.json.getLongValue("Sender") == s.uid) {
                    old.json.put("Type", CANCELED);
                    old.json.put("Notify", "");
                }
            }
        }
        cursor(teamRead, s.uid).put(team.id, r.id);
        JSONObject data = new JSONObject();
        data.put("TeamID", team.id);
        for (long member : team.members) {
            state.bump(teamsMessageVer, member);
            state.messageEvent(member, member == s.uid ? s.tokenId : null, 10, data);
        }
        reply.put("ID", r.id);
        sent.put(key, reply);
        return reply;
    }

    private JSONObject sendToApp(ImState.Session s, Map<String, String> p) {
        long appId = ImState.longOf(p, "AppID", 0);
        JSONObject reply = new JSONObject(true);
        if (!state.apps.containsKey(appId)) {
            reply.put("refuse", true);
            return reply;
        }
        Row r = row(appRows, s.uid, s.uid, p, p.get("Content"), s.clientType);
        r.json.put("AppID", appId);
        r.json.put("IsSender", 1);
        state.bump(unreadAppsVer, s.uid);
        state.messageEvent(s.uid, s.tokenId, 15, new JSONObject());
        reply.put("ID", r.id);
        return reply;
    }

    /** An app's message to a user (a team notice, or one a test posts): fetched by GetAppMessages. */
    long postAppMessage(long appId, long uid, int type, String content) {
        Map<String, String> p = new HashMap<>();
        p.put("Type", String.valueOf(type));
        Row r = row(appRows, uid, 0, p, content, 0);
        r.json.put("AppID", appId);
        r.json.put("IsSender", 0);
        ImState.set(undelivered, uid).add(r.id);
        state.bump(unreadAppsVer, uid);
        state.messageEvent(uid, null, 15, new JSONObject());
        return r.id;
    }

    /** The notification text of a message; none where the app builds its own preview. */
    private static String summary(int type, String content) {
        switch (type) {
            case TEXT:
                // a text (or photo) is previewed by the app itself, with a team sender's name
                return "";
            case 100: return "[语音]";
            case 101: return "[图片]";
            case 102: return "[文件]";
            case 103: return "[位置]";
            case CALL: return "[通话]";
            case 105: return "[名片]";
            case 106: return "[链接]";
            case 107: return "[视频]";
            case 108: return "[聊天记录]";
            case CANCELING: return "撤回了一条消息";
            default: return "";
        }
    }

    // ---- fetching ----

    private static Map<Long, Long> cursor(Map<Long, Map<Long, Long>> cursors, long uid) {
        Map<Long, Long> m = cursors.get(uid);
        if (m == null) {
            m = new HashMap<>();
            cursors.put(uid, m);
        }
        return m;
    }

    private static long read(Map<Long, Map<Long, Long>> cursors, long uid, long of) {
        Long id = cursor(cursors, uid).get(of);
        return id != null ? id : 0;
    }

    /** The rows of owner past maxId or not fetched yet, and the lowest unread ID per sender or app. */
    private JSONArray fetch(List<Row> rows, long owner, long maxId, Map<Long, Map<Long, Long>> cursors, String by, JSONObject minIds) {
        Set<Long> pending = ImState.set(undelivered, owner);
        JSONArray list = new JSONArray();
        for (Row r : rows) {
            if (r.owner != owner) {
                continue;
            }
            boolean wasPending = pending.remove(r.id);
            if (r.id > maxId || wasPending) {
                list.add(r.json);
            }
            long from = r.json.getLongValue(by);
            boolean incoming = "AppID".equals(by) ? r.json.getIntValue("IsSender") == 0 : from != owner;
            if (incoming && r.id > read(cursors, owner, from) && !minIds.containsKey(String.valueOf(from))) {
                minIds.put(String.valueOf(from), r.id);
            }
        }
        return list;
    }

    private static JSONArray statuses(List<Status> list, long owner, Set<Long> teams, long after) {
        JSONArray array = new JSONArray();
        for (Status st : list) {
            if (st.id > after && (teams == null ? st.owner == owner : teams.contains(st.teamId))) {
                JSONObject j = new JSONObject(true);
                j.put("ID", st.id);
                j.put("MID", st.mid);
                if (teams != null) {
                    j.put("TeamID", st.teamId);
                }
                j.put("Status", st.status);
                array.add(j);
            }
        }
        return array;
    }

    private Set<Long> teamIds(long uid) {
        Set<Long> ids = new HashSet<>();
        for (ImState.Team t : state.teamsOf(uid)) {
            ids.add(t.id);
        }
        return ids;
    }

    private JSONObject unread(ImState.Session s, Map<String, String> p) {
        JSONObject reply = new JSONObject(true);
        JSONObject minIds = new JSONObject(true);
        reply.put("Messages", fetch(userRows, s.uid, ImState.longOf(p, "MaxID", 0), userRead, "Sender", minIds));
        reply.put("UnReadMinIDs", minIds);
        reply.put("Status", statuses(userStatus, s.uid, null, ImState.longOf(p, "StatusMaxID", 0)));
        reply.put("TeamStatus", statuses(teamStatus, s.uid, teamIds(s.uid), ImState.longOf(p, "TeamStatusMaxID", 0)));
        reply.put("UnreadUsersVer", ImState.ver(unreadUsersVer, s.uid));
        return reply;
    }

    private JSONObject appMessages(ImState.Session s, Map<String, String> p) {
        JSONObject reply = new JSONObject(true);
        JSONObject minIds = new JSONObject(true);
        reply.put("Messages", fetch(appRows, s.uid, ImState.longOf(p, "MaxID", 0), appRead, "AppID", minIds));
        reply.put("UnReadMinIDs", minIds);
        reply.put("Status", statuses(appStatus, s.uid, null, ImState.longOf(p, "StatusMaxID", 0)));
        reply.put("UnreadAppsVer", ImState.ver(unreadAppsVer, s.uid));
        return reply;
    }

    private JSONObject teamMessages(ImState.Session s, Map<String, String> p) {
        long teamId = ImState.longOf(p, "TeamID", 0), maxId = ImState.longOf(p, "MaxID", 0);
        ImState.Team team = state.team(teamId);
        JSONArray list = new JSONArray();
        if (team != null && team.members.contains(s.uid)) {
            for (Row r : teamRows) {
                if (r.owner == teamId && r.id > maxId) {
                    list.add(r.json);
                }
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("ReadMaxID", read(teamRead, s.uid, teamId));
        reply.put("Messages", list);
        return reply;
    }

    private long maxTeamId(long teamId) {
        long max = 0;
        for (Row r : teamRows) {
            if (r.owner == teamId) {
                max = r.id;
            }
        }
        return max;
    }

    private JSONObject compare(ImState.Session s, Map<String, String> p) {
        JSONArray teams = new JSONArray();
        for (ImState.Team t : state.teamsOf(s.uid)) {
            JSONObject j = new JSONObject(true);
            j.put("TeamID", t.id);
            j.put("ReadMaxID", read(teamRead, s.uid, t.id));
            j.put("MaxID", maxTeamId(t.id));
            teams.add(j);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Teams", teams);
        reply.put("TMV", ImState.ver(teamsMessageVer, s.uid));
        return reply;
    }

    /** Marks what the user has of one sender, team or app read, and tells the user's other clients. */
    private JSONObject clear(ImState.Session s, Map<Long, Map<Long, Long>> cursors, Map<Long, Long> versions,
                             Map<String, String> p, String key, int event) {
        long of = ImState.longOf(p, key, 0);
        long upTo = 0;
        if (cursors == teamRead) {
            upTo = Math.min(ImState.longOf(p, "MaxID", Long.MAX_VALUE), maxTeamId(of));
        } else {
            for (Row r : cursors == userRead ? userRows : appRows) {
                if (r.owner == s.uid && r.json.getLongValue(key) == of) {
                    upTo = r.id;
                }
            }
        }
        Map<Long, Long> mine = cursor(cursors, s.uid);
        mine.put(of, Math.max(upTo, read(cursors, s.uid, of)));
        state.bump(versions, s.uid);
        JSONObject data = new JSONObject();
        data.put(key, of);
        state.messageEvent(s.uid, s.tokenId, event, data);
        return ImState.result(1);
    }

    // ---- statuses ----

    private Row find(List<Row> rows, long id) {
        for (Row r : rows) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** A status of a user's message; the owner's clients (but the one that set it) are told. */
    private void setUserStatus(Row r, String status, String byToken) {
        userStatus.add(new Status(nextStatusId++, r.owner, 0, r.id, status));
        state.messageEvent(r.owner, byToken, 0, new JSONObject());
    }

    private JSONObject setStatus(ImState.Session s, Map<String, String> p) {
        Row mine = find(userRows, ImState.longOf(p, "ID", 0));
        if (mine == null || mine.owner != s.uid) {
            return ImState.result(0);
        }
        setUserStatus(mine, p.get("Status"), s.tokenId);
        Row theirs = find(userRows, ImState.longOf(p, "SID", 0));
        if (theirs != null && theirs != mine && theirs.owner == ImState.longOf(p, "Target", 0)) {
            setUserStatus(theirs, p.containsKey("SourceStatus") ? p.get("SourceStatus") : p.get("Status"), null);
        }
        return ImState.result(1);
    }

    private JSONObject setTeamStatus(ImState.Session s, Map<String, String> p) {
        ImState.Team team = state.team(ImState.longOf(p, "TeamID", 0));
        Row r = find(teamRows, ImState.longOf(p, "ID", 0));
        if (team == null || r == null || r.owner != team.id || !team.members.contains(s.uid)) {
            return ImState.result(0);
        }
        teamStatus.add(new Status(nextStatusId++, 0, team.id, r.id, p.get("Status")));
        for (long member : team.members) {
            state.messageEvent(member, member == s.uid ? s.tokenId : null, 0, new JSONObject());
        }
        return ImState.result(1);
    }

    private JSONObject setAppStatus(ImState.Session s, Map<String, String> p) {
        Row r = find(appRows, ImState.longOf(p, "ID", 0));
        if (r == null || r.owner != s.uid) {
            return ImState.result(0);
        }
        appStatus.add(new Status(nextStatusId++, s.uid, 0, r.id, p.get("Status")));
        return ImState.result(1);
    }

    // ---- calls ----

    private JSONObject createRoom(ImState.Session s, Map<String, String> p) {
        JSONObject room = new JSONObject(true);
        room.put("roomId", relay.createRoom());
        room.put("signallingServerAddress", relay.address());
        room.put("p2p", false);
        room.put("iceServers", new JSONArray());
        JSONObject reply = new JSONObject(true);
        reply.put("RoomInfo", room.toJSONString());
        return reply;
    }

    /** Stores the CALL message for the callee (content {roomInfo, type}); the reply names both copies. */
    private JSONObject call(ImState.Session s, Map<String, String> p) {
        JSONObject content = new JSONObject(true);
        content.put("roomInfo", p.get("roomInfo"));
        content.put("type", p.get("type"));
        Map<String, String> message = new HashMap<>();
        message.put("Type", String.valueOf(CALL));
        message.put("Receiver", p.get("receiver"));
        JSONObject sentIds = sendToUser(s, message, content.toJSONString());
        if (sentIds.containsKey("refuse")) {
            return sentIds;
        }
        String roomId = JSON.parseObject(p.get("roomInfo")).getString("roomId");
        for (Row r : userRows) {
            if (r.id == sentIds.getLongValue("ID") || r.id == sentIds.getLongValue("SID")) {
                r.roomId = roomId;
            }
        }
        JSONObject mids = new JSONObject(true);
        mids.put("MyMID", sentIds.getLongValue("ID"));
        mids.put("ReceiverMID", sentIds.containsKey("SID") ? sentIds.getLongValue("SID") : sentIds.getLongValue("ID"));
        JSONObject reply = new JSONObject(true);
        reply.put("MIDS", mids);
        return reply;
    }

    private JSONObject hangup(ImState.Session s, Map<String, String> p) {
        Row mine = find(userRows, ImState.longOf(p, "myMID", 0));
        if (mine == null || mine.owner != s.uid) {
            return ImState.result(0);
        }
        String status = p.get("status");
        setUserStatus(mine, status, s.tokenId);
        Row theirs = find(userRows, ImState.longOf(p, "receiverMID", 0));
        if (theirs != null && theirs != mine && theirs.owner == ImState.longOf(p, "receiver", 0)) {
            setUserStatus(theirs, status, null);
        }
        if (mine.roomId != null) {
            relay.closeRoom(mine.roomId);
        }
        return ImState.result(1);
    }

    // ---- versions for the login info ----

    void versions(long uid, JSONObject v) {
        long max = 0, appMax = 0, statusMax = 0, teamStatusMax = 0, appStatusMax = 0;
        for (Row r : userRows) {
            max = r.owner == uid ? r.id : max;
        }
        for (Row r : appRows) {
            appMax = r.owner == uid ? r.id : appMax;
        }
        for (Status st : userStatus) {
            statusMax = st.owner == uid ? st.id : statusMax;
        }
        for (Status st : appStatus) {
            appStatusMax = st.owner == uid ? st.id : appStatusMax;
        }
        Set<Long> teams = teamIds(uid);
        for (Status st : teamStatus) {
            teamStatusMax = teams.contains(st.teamId) ? st.id : teamStatusMax;
        }
        v.put("MaxID", max);
        v.put("StatusMaxID", statusMax);
        v.put("UnreadUsersVer", ImState.ver(unreadUsersVer, uid));
        v.put("TMV", ImState.ver(teamsMessageVer, uid));
        v.put("TeamStatusMaxID", teamStatusMax);
        v.put("AppMaxID", appMax);
        v.put("AppStatusMaxID", appStatusMax);
        v.put("UnreadAppsVer", ImState.ver(unreadAppsVer, uid));
    }
}
