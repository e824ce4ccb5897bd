/*
 * Stand-in state of the IM servers (login, API, push, files, calls): the users, friendships,
 * teams, organisation, apps and mottos read from data.json, and everything that changes at run
 * time (sessions, versions, presence), in memory. The services lock this object while they use it.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.util.KeyedCipher;
import com.beltatra.util.PinyinUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ImState {
    /** The data file, relative to the project root; the class path copy is used when it is absent. */
    public static final String DATA_FILE = "stubs/standin/server/data.json";

    /** Team types as the client reads OrgType: a discussion, an organisation's team. */
    static final int TEAM = 0, ORG = 99;
    /** The system app that tells of new teams. */
    static final long APP_NEW_TEAM = 196;

    /** A signed-in client: its token, user and the API cipher mirrored from the client's. */
    static final class Session {
        final String tokenId;
        final long uid;
        final int clientType;
        final String guid;
        final long tokenKey;
        /** recv mirrors the client's send key, send its recv key. */
        KeyedCipher cipher;
        /** The keys before the last request, for a replay after the client rolled back. */
        short[] prevSend, prevRecv;

        Session(String tokenId, long uid, int clientType, String guid, long tokenKey) {
            this.tokenId = tokenId;
            this.uid = uid;
            this.clientType = clientType;
            this.guid = guid;
            this.tokenKey = tokenKey;
            cipher = cipherFor(tokenKey);
            prevSend = cipher.mSendKey.clone();
            prevRecv = cipher.mRecvKey.clone();
        }
    }

    /** A team: a discussion, a group or an organisation's team. */
    static final class Team {
        long id, owner, number;
        String name = "", photo = "", address = "";
        int type = TEAM, maxMembers = 500;
        boolean openChat;
        final List<Long> members = new ArrayList<>();
        final Set<Long> admins = new HashSet<>(), gagged = new HashSet<>();
        /** The organisation tree of an ORG team: {ID, Name, Order, Posts[{U, D, O}], Branchs[...]}. */
        JSONObject org;
    }

    final JSONObject data;
    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<Long, Set<Long>> friends = new HashMap<>(), blacklists = new HashMap<>();
    /** Per user: the custom friend groups [{ID, Name, Users[]}]. */
    final Map<Long, JSONArray> friendGroups = new HashMap<>();
    /** Per user: "type:target" to remark. */
    final Map<Long, Map<String, String>> remarks = new HashMap<>();
    /** Per user: key to value (GetUserData/SetUserData). */
    final Map<Long, Map<String, String>> userData = new HashMap<>();
    final Map<Long, Team> teams = new LinkedHashMap<>();
    final JSONArray structure;
    final Map<Long, JSONObject> apps = new LinkedHashMap<>();
    /** Per user: app id to badge text. */
    final Map<Long, JSONObject> badges = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** Users with a signed-in push connection, with the time they came online. */
    final Map<Long, Long> onlineSince = new HashMap<>();
    final Map<Long, Long> onlineMillis = new HashMap<>();
    long nextTeamId = 1000;

    /** Every version is a value of one counter, so a change always gives a new one. */
    private long seq = 1;
    long teamsVer = 1, statusVer = 1, profilesVer = 1, appsVer = 1;
    final Map<Long, Long> friendsVer = new HashMap<>(), remarksVer = new HashMap<>(),
            badgesVer = new HashMap<>();

    PushServer push;

    ImState(JSONObject data) {
        this.data = data;
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = ((JSONObject) o).clone();
            u.put("Password", md5(u.getString("Password")));
            u.put("Py", py(u.getString("DisplayName")));
            users.put(u.getLong("UID"), u);
        }
        for (Object o : data.getJSONArray("friends")) {
            JSONArray pair = (JSONArray) o;
            link(friends, pair.getLong(0), pair.getLong(1));
            link(friends, pair.getLong(1), pair.getLong(0));
        }
        JSONObject groups = data.getJSONObject("friendGroups");
        for (String uid : groups.keySet()) {
            friendGroups.put(Long.valueOf(uid), groups.getJSONArray(uid));
        }
        for (Object o : data.getJSONArray("teams")) {
            JSONObject t = (JSONObject) o;
            Team team = new Team();
            team.id = t.getLongValue("ID");
            team.number = team.id;
            team.name = t.getString("Name");
            team.type = t.getIntValue("OrgType");
            team.openChat = t.getBooleanValue("OpenChat");
            team.owner = t.getLongValue("Creater");
            for (Object m : t.getJSONArray("Members")) {
                team.members.add(((Number) m).longValue());
            }
            if (t.containsKey("Admins")) {
                for (Object m : t.getJSONArray("Admins")) {
                    team.admins.add(((Number) m).longValue());
                }
            }
            team.org = t.getJSONObject("Org");
            teams.put(team.id, team);
            nextTeamId = Math.max(nextTeamId, team.id + 1);
        }
        structure = data.getJSONArray("structure");
        for (Object o : data.getJSONArray("apps")) {
            JSONObject app = (JSONObject) o;
            apps.put(app.getLong("ID"), app);
        }
        JSONObject b = data.getJSONObject("badges");
        for (String uid : b.keySet()) {
            badges.put(Long.valueOf(uid), b.getJSONObject(uid));
        }
    }

    /** Reads data.json from the project root, or from the class path when started elsewhere. */
    static JSONObject loadData() throws IOException {
        File file = new File(DATA_FILE);
        InputStream in = file.isFile() ? new FileInputStream(file)
                : ImState.class.getResourceAsStream("/standin/server/data.json");
        if (in == null) {
            throw new IOException("no " + DATA_FILE + " (run from the project root)");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    private static void link(Map<Long, Set<Long>> map, long a, long b) {
        set(map, a).add(b);
    }

    static Set<Long> set(Map<Long, Set<Long>> map, long key) {
        Set<Long> s = map.get(key);
        if (s == null) {
            s = new LinkedHashSet<>();
            map.put(key, s);
        }
        return s;
    }

    /** A new version value. */
    long next() {
        return ++seq;
    }

    long bump(Map<Long, Long> versions, long uid) {
        long v = next();
        versions.put(uid, v);
        return v;
    }

    static long ver(Map<Long, Long> versions, long uid) {
        Long v = versions.get(uid);
        return v != null ? v : 1;
    }

    /** Something every client shows changed: team lists, members and the structure are new. */
    void teamsChanged() {
        teamsVer = next();
    }

    /** A user's name, photo or sign changed: every list that shows users is new. */
    void profileChanged() {
        profilesVer = next();
        teamsChanged();
    }

    // ---- users ----

    /** The user object the client parses (OnlineUserCache.parseUser), as seen by viewer. */
    JSONObject userJson(long uid, long viewer) {
        JSONObject u = users.get(uid);
        JSONObject j = new JSONObject(true);
        if (u == null) {
            j.put("UID", uid);
            j.put("Number", 0);
            j.put("DisplayName", String.valueOf(uid));
            return j;
        }
        for (String key : new String[]{"UID", "Number", "DisplayName", "Py", "Mobile", "Tel", "Cornet", "Photo", "Sign", "Sex", "Position", "LevelNumber"}) {
            if (u.containsKey(key)) {
                j.put(key, u.get(key));
            }
        }
        String remark = remark(viewer, 0, uid);
        if (remark != null) {
            j.put("Remark", remark);
        }
        return j;
    }

    /** A name's Py as the client's search matches it: its pinyin, then its initials, in lower case. */
    static String py(String name) {
        String[] pinyin = PinyinUtils.toPinyinPair(name);
        return pinyin[0] + pinyin[1];
    }

    String name(long uid) {
        JSONObject u = users.get(uid);
        return u != null ? u.getString("DisplayName") : String.valueOf(uid);
    }

    /** Finds a user by login id: the number, the mobile or the UID. */
    JSONObject findLogin(String id) {
        for (JSONObject u : users.values()) {
            if (id.equals(u.getString("Number")) || id.equals(u.getString("Mobile")) || id.equals(u.getString("UID"))) {
                return u;
            }
        }
        return null;
    }

    boolean passwordMatches(long uid, String password) {
        JSONObject u = users.get(uid);
        return u != null && password != null
                && (password.equalsIgnoreCase(u.getString("Password")) || md5(password).equalsIgnoreCase(u.getString("Password")));
    }

    String remark(long viewer, int type, long target) {
        Map<String, String> m = remarks.get(viewer);
        return m == null ? null : m.get(type + ":" + target);
    }

    boolean isOnline(long uid) {
        return onlineSince.containsKey(uid);
    }

    /** A push connection of uid signed in or its last one closed. */
    void setOnline(long uid, boolean online) {
        if (online == isOnline(uid)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (online) {
            onlineSince.put(uid, now);
        } else {
            Long since = onlineSince.remove(uid);
            Long total = onlineMillis.get(uid);
            onlineMillis.put(uid, (total != null ? total : 0) + now - since);
        }
        statusVer = next();
        for (long other : onlineSince.keySet()) {
            if (other != uid) {
                transfer(other, 0, new JSONObject());
            }
        }
    }

    /** The presence entry {U, S[{S state, O os, C client}]} of a user; offline has no states. */
    JSONObject statusJson(long uid) {
        JSONObject j = new JSONObject(true);
        j.put("U", uid);
        JSONArray states = new JSONArray();
        if (isOnline(uid)) {
            Set<Integer> clients = new HashSet<>();
            for (Session s : sessions.values()) {
                if (s.uid == uid && clients.add(s.clientType)) {
                    JSONObject st = new JSONObject(true);
                    st.put("S", 2);
                    st.put("O", s.clientType == 1 ? 1 : 3);
                    st.put("C", s.clientType);
                    states.add(st);
                }
            }
        }
        j.put("S", states);
        return j;
    }

    // ---- teams ----

    Team team(long id) {
        return teams.get(id);
    }

    /** The teams uid belongs to, organisation teams included. */
    List<Team> teamsOf(long uid) {
        List<Team> list = new ArrayList<>();
        for (Team t : teams.values()) {
            if (t.members.contains(uid)) {
                list.add(t);
            }
        }
        return list;
    }

    boolean canManage(Team t, long uid) {
        return t.owner == uid || t.admins.contains(uid) || (t.type == TEAM && t.members.contains(uid));
    }

    /** The team object the client parses (TeamManager.parseTeam), as seen by viewer. */
    JSONObject teamJson(Team t, long viewer) {
        JSONObject j = new JSONObject(true);
        j.put("ID", t.id);
        j.put("Creater", t.owner == viewer ? 1 : 0);
        j.put("Number", t.number);
        j.put("Name", t.name);
        j.put("OrgType", t.type);
        if (t.address.length() > 0) {
            j.put("Address", t.address);
        }
        j.put("Photo", t.photo);
        j.put("MaxMember", t.maxMembers);
        j.put("Order", t.id);
        return j;
    }

    // ---- pushing ----

    /** Sends TRANSFER child to every push connection of uid; the payload is {json}. */
    void transfer(long uid, int child, JSONObject json) {
        if (push != null) {
            push.transfer(uid, null, child, json);
        }
    }

    /** TRANSFER 8 (a message event): {"P": p, "Data": "<data as text>"}. */
    void messageEvent(long uid, String exceptToken, int p, JSONObject data) {
        if (push != null) {
            JSONObject j = new JSONObject(true);
            j.put("P", p);
            j.put("Data", data.toJSONString());
            push.transfer(uid, exceptToken, 8, j);
        }
    }

    /** Tells the users' clients to sync (TRANSFER 2): their lists changed. */
    void syncUsers(Iterable<Long> uids, long except) {
        for (long uid : uids) {
            if (uid != except) {
                transfer(uid, 2, new JSONObject());
            }
        }
    }

    // ---- helpers ----

    static KeyedCipher cipherFor(long key) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(key);
        KeyedCipher cipher = new KeyedCipher();
        for (int i = 0; i < 8; i++) {
            cipher.mSendKey[i] = (short) (b.get(i) & 0xFF);
            cipher.mRecvKey[i] = (short) (b.get(i) & 0xFF);
        }
        return cipher;
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static long longOf(Map<String, String> p, String key, long fallback) {
        String v = p.get(key);
        return v == null || v.length() == 0 ? fallback : Long.parseLong(v.trim());
    }

    static List<Long> ids(String csv) {
        List<Long> list = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (s.trim().length() > 0) {
                    list.add(Long.valueOf(s.trim()));
                }
            }
        }
        return list;
    }

    static boolean containsId(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.size(); i++) {
            if (ids.getLongValue(i) == id) {
                return true;
            }
        }
        return false;
    }

    static JSONObject result(int result) {
        JSONObject j = new JSONObject(true);
        j.put("Result", result);
        return j;
    }
}
