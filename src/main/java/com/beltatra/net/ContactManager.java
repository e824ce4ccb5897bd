/*
 * Keeps the signed-in user's address book in memory: friends, custom friend groups, blacklist,
 * starred users, a device entry, joined teams and an enterprise org structure. Each part is
 * refreshed through an ApiHelper request that sends the cached version. When the server answers
 * with the same version and no payload, the last JSON payload kept in default SharedPreferences
 * under a user-scoped key is replayed; otherwise the new payload replaces it. Org parsing builds
 * an Organization tree in the request callback. A low-priority worker thread then turns that tree
 * into UserGroup trees, and structureHandler swaps them in under lock before notifying the
 * ContactListener. save and load persist versions to preferences and the group trees to three
 * serialized files with backup copies, and checkVersions starts only the fetches whose server
 * version differs.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.db.UserCache;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Contact;
import com.beltatra.model.Group;
import com.beltatra.model.Message2;
import com.beltatra.model.Organization;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.model.UserIdentities;
import com.beltatra.utils.DelayedTask;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kxh.vstyle.cn.R;

/**
 * One shared instance comes from getInstance. The context field must be set before any method that
 * reads resources, default preferences or state files, because those methods dereference it
 * without a check.
 */
public final class ContactManager implements StatePersistence {
    /**
     * Keys in the SharedPreferences given to save and load. The version keys hold the last server
     * version of each data set; the count keys let load notice files whose contents disagree with
     * what was recorded when they were written.
     */
    private static final String STATE_BLACKLIST_VERSION = "Friends_BlacklistVersion";
    private static final String STATE_BRANCH_INFO_VERSION = "Company_BranchInfoVersion";
    private static final String STATE_BRANCH_VERSION = "Company_BranchVersion";
    private static final String STATE_CUSTOM_GROUP_COUNT = "CustomGroup_Count";
    private static final String STATE_DEFAULT_GROUP_COUNT = "Group_Count";
    /**
     * Suffix for the previous copy of a state file. backupFile renames the current file to this
     * name before each write, and load falls back to it when the current copy cannot be read.
     */
    private static final String STATE_FILE_BACKUP = ".backup";
    /**
     * Base names of the three serialized state files. getStateFileName prefixes each with a server
     * hash and the user id before it is opened.
     */
    private static final String STATE_FRIEND_FILENAME = "friends.bin";
    private static final String STATE_FRIEND_VERSION = "Friends_FriendVersion";
    private static final String STATE_GROUP_VERSION = "Friends_GroupVersion";
    private static final String STATE_REMARK_VERSION = "Remarks_Version";
    private static final String STATE_STATUS_VERSION = "Status_Version";
    private static final String STATE_STRUCTURE_COUNT = "Structure_Count";
    private static final String STATE_STRUCTURE_FILENAME = "structure.bin";
    private static final String STATE_STRUCTURE_VERSION = "structure_version";
    private static final String STATE_TEAM_FILENAME = "teams.bin";
    private static final String STATE_TEAM_STATUS_VERSION = "Team_Status_Version";
    private static final String STATE_TEAM_VERSION = "Team_Version";
    /**
     * A preferences key despite its file-like name. It holds CONTACTS_VERSION as of the last save,
     * and load discards saved state when the stored value is lower.
     */
    private static final String STATE_VERSION = "Contacts_Version.bin";
    /**
     * Negative ids for entries that do not come from server lists. applyGroupIds puts the first
     * two on deviceGroup and friendsGroup. MY_DEVICE_USER_ID is the user id of the synthetic "my
     * computer" contact, which isFriend always accepts.
     */
    public static long DEVICE_GROUP_ID = -1;
    public static long FRIENDS_GROUP_ID = -2;
    public static long MY_DEVICE_USER_ID = -100;
    public static long RESERVED_ID = -101;
    /**
     * Format number for persisted state. Raising it makes every older save fail the check in load,
     * so those saves are reset instead of deserialized.
     */
    public static long CONTACTS_VERSION = 1;
    /**
     * Created eagerly when the class loads, so the Handler fields below attach to the Looper of
     * that thread.
     */
    private static ContactManager INSTANCE = new ContactManager();
    /**
     * Format number read back by load. resetState sets it to CONTACTS_VERSION.
     */
    private long stateVersion;
    /**
     * Trees under construction during fetchStructure. parseTeam and parseOrgGroup add ORG-type
     * teams to pendingTeamGroups, so it must be non-null while the build pass runs; the finally
     * block in fetchStructure publishes both and sets them to null.
     */
    private Organization pendingStructure;
    private Group pendingTeamGroups;
    public Context context;
    /**
     * Last remarks version received. A value of -1 (forced fetch or reset) cannot match a normal
     * server version, so the next response is applied in full.
     */
    long remarksVersion;
    /**
     * Last org structure version received. fetchStructure sends it as "Ver"; -1 asks for the whole
     * tree. copyStructure also resets it when a team has no name.
     */
    public long structureVersion;
    public static ContactManager getInstance() {
        return INSTANCE;
    }

    /**
     * Receives change notifications, and isOnline gates background rebuilds. Every call site
     * checks it for null, so it may stay unset.
     */
    public ContactListener listener;
    /**
     * Raw org tree filled by fetchStructure. allStructure and myStructure are UserGroup views
     * derived from it by the worker thread and replaced whole by structureHandler.
     */
    public Organization structure = new Organization();
    /**
     * Ids of the teams the current user belongs to, according to structure. buildMyStructure
     * refreshes it and save persists it with the structure.
     */
    List<Long> myTeamIds = new ArrayList<>();
    public UserGroup allStructure = new UserGroup();
    public UserGroup myStructure = new UserGroup();
    /**
     * Holds only the synthetic device contact. getDeviceGroup fills it lazily, and fetchFriends
     * empties it so it is rebuilt on each fetch.
     */
    private UserGroup deviceGroup = new UserGroup();
    /**
     * Users learned through fetchUserInfo who are in no other list. fetchFriends replaces it with
     * a new empty group, so those entries last only until the next friends fetch.
     */
    private UserGroup ungroupedFriends = new UserGroup();
    public UserGroup friendsGroup = new UserGroup();
    public UserGroup blacklistGroup = new UserGroup();
    public UserGroup starGroup = new UserGroup();
    public ArrayList<UserGroup> customGroups = new ArrayList<>();

    /**
     * Teams marked OpenChat in the org structure. fetchStructure rebuilds it on each full
     * response.
     */
    public Group allTeams = new Group();
    /**
     * Joined teams from GetJoinTeams. The item with id -1 fills ungroupedTeams and every other
     * item fills defaultTeams.
     */
    public Group defaultTeams = new Group();
    public Group ungroupedTeams = new Group();

    /**
     * Cleared by clearTeams and written to and read from the team state file together with the two
     * groups above.
     */
    public ArrayList<Group> teamGroups = new ArrayList<>();
    /**
     * Teams whose members need fetching. They are sent to TeamManager in batches of 30, and the
     * remainder is sent at the end of fetchStructure.
     */
    private ArrayList<Team> pendingTeamUpdates = new ArrayList<>();

    /**
     * Written by the worker thread under lock, then moved into myStructure and allStructure on the
     * handler thread. Each is set back to null after it is moved.
     */
    UserGroup pendingMyStructure = null;
    UserGroup pendingAllStructure = null;
    /**
     * Guards the pending and published structure views between the worker thread and
     * structureHandler.
     */
    final Object lock = new Object();

    private ContactManager() {
    }

    private long getTeamVersion() {
        return teamVersion;
    }

    private void resetTeamVersion() {
        teamVersion = -1;
    }

    private long getBranchVersion() {
        return branchVersion;
    }

    private String getFriendGroupVersion() {
        return friendGroupVersion;
    }

    private long getStructureVersion() {
        return structureVersion;
    }

    private Group getAllTeams() {
        return allTeams;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private static OnlineUserCache getMemberStore() {
        return OnlineUserCache.getInstance();
    }

    /**
     * Publishes rebuilt views on its Looper's thread. Message 1 swaps in pendingAllStructure and
     * message 2 swaps in pendingMyStructure, each under lock so a half-written pending value is
     * never read, then notifies the listener once.
     */
    final Handler structureHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                synchronized (lock) {
                    allStructure = pendingAllStructure;
                    pendingAllStructure = null;
                }
                if (listener != null) {
                    listener.onStructureChanged();
                }

            }
            if (msg.what == 2) {
                synchronized (lock) {
                    myStructure = pendingMyStructure;
                    pendingMyStructure = null;
                }
                if (listener != null) {
                    listener.onStructureChanged();
                }
            }

            return false;
        }
    });

    /**
     * Counts as a friend the device user or any member of friendsGroup or a custom group.
     * Blacklist, star and ungrouped membership are not consulted. A null contact returns false.
     */
    public final boolean isFriend(Contact contact) {
        if (contact == null)
            return false;
        if (contact.userId == MY_DEVICE_USER_ID)
            return true;
        if (friendsGroup.getUsers().contains(contact.userId))
            return true;
        for (UserGroup g : customGroups) {
            if (g.getUsers().contains(contact.userId))
                return true;
        }
        return false;
    }

    /**
     * Membership test by user id against the in-memory star set. The contact must be non-null.
     */
    private boolean isStar(Contact contact) {
        return starGroup.getUsers().contains(contact.userId);
    }

    /**
     * Membership test by user id only. A blacklisted user can still be in friendsGroup, since
     * onAddBlacklistResult does not remove them there.
     */
    public final boolean isBlacklisted(Contact contact) {
        return blacklistGroup.getUsers().contains(contact.userId);
    }

    /**
     * The id is forced to 0 on every read, regardless of what fetchJoinTeams or load stored.
     */
    public final Group getDefaultTeams() {
        defaultTeams.setId(0);
        return defaultTeams;
    }

    /**
     * The id is forced to -1, the same value fetchJoinTeams uses to route an item into this group.
     */
    public final Group getUngroupedTeams() {
        ungroupedTeams.setId(-1);
        return ungroupedTeams;
    }

    private ArrayList<Group> getTeamGroups() {
        return teamGroups;
    }

    private UserGroup getFriendsGroup() {
        return friendsGroup;
    }

    /**
     * When the group is empty, the device contact is loaded from the member store, named from the
     * my_computer_device string and saved back so other views see that name. It is then added, so
     * later calls return the cached group.
     */
    public final UserGroup getDeviceGroup() {
        if (deviceGroup.getUsers().size() == 0) {
            Contact c = getMemberStore().loadUser(MY_DEVICE_USER_ID, true, true);
            c.setRealName(context.getString(R.string.my_computer_device));
            getMemberStore().saveUser(c);
            deviceGroup.addUser(c);
        }
        return deviceGroup;
    }

    private UserGroup getBlacklistGroup() {
        return blacklistGroup;
    }

    private UserGroup getStarGroup() {
        return starGroup;
    }

    private ArrayList<UserGroup> getCustomGroups() {
        return customGroups;
    }

    private UserGroup getMyStructure() {
        return myStructure;
    }

    private UserGroup getAllStructure() {
        return allStructure;
    }

    /**
     * Delegates to the org tree's own block list for this user id.
     */
    private boolean isBlocked(long uid) {
        return structure.hasBlock(uid);
    }

    private ContactListener getListener() {
        return listener;
    }

    private void setListener(ContactListener listener) {
        this.listener = listener;
    }


    /**
     * Each custom group is emptied before the list itself is cleared, so any other holder of those
     * group objects also sees them empty.
     */
    private void clearFriends() {
        deviceGroup.clear();
        friendsGroup.clear();
        blacklistGroup.clear();
        starGroup.clear();
        for (UserGroup g : customGroups) {
            g.clear();
        }
        customGroups.clear();
    }

    /**
     * Setting both to -1 makes the next checkVersions see a difference and refetch statuses,
     * unless the server itself reports -1.
     */
    public final void resetStatusVersions() {
        statusVersion = -1;
        teamStatusVersion = -1;
    }

    /**
     * Re-sorts the published friend groups in place. The sort needs context, and deviceGroup is
     * not included.
     */
    private void sortFriendGroups() {
        friendsGroup.sort(context);
        blacklistGroup.sort(context);
        starGroup.sort(context);
        for (UserGroup g : customGroups) {
            g.sort(context);
        }
    }

    /**
     * Sorts the groups passed in rather than the fields. fetchFriends uses it on freshly built
     * groups before swapping them in. Starred users are not part of this sort.
     */
    public final void sortGroups(UserGroup friends, UserGroup blacklist, ArrayList<UserGroup> customGroups) {
        friends.sort(context);
        blacklist.sort(context);
        for (UserGroup g : customGroups) {
            g.sort(context);
        }
    }

    /**
     * Also clears TeamManager's cache, so team objects are reloaded after the local team groups
     * are emptied.
     */
    private void clearTeams() {
        defaultTeams.clear();
        ungroupedTeams.clear();
        for (Group g : teamGroups) {
            g.clear();
        }
        teamGroups.clear();
        TeamManager.getInstance().clearCache();
    }

    /**
     * Keys are scoped by class name and user id. For user 42 the "Groups" key is
     * "com.beltatra.net.ContactManager_42_Groups".
     */
    private String getPreference(String name, String defaultValue) {
        // Reads the app's default preferences, not the SharedPreferences passed to save and load.
        // These entries hold the raw JSON payloads that are replayed when the server reports no
        // change.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(getClass().getName() + '_' + LoginSession.getInstance().userId + '_' + name, defaultValue);
    }

    private void putPreference(String name, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getClass().getName() + '_' + LoginSession.getInstance().userId + '_' + name, val);
        // commit writes synchronously on the calling thread and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Fetches user and team remarks. A forced call omits "Ver" and sets remarksVersion to -1, so
     * the response is applied even if the server version is unchanged.
     */
    public final void fetchRemarks(final boolean force) {
        HashMap<String, Object> params = new HashMap<>(3);
        if (!force)
            params.put("Ver", remarksVersion);
        else {
            remarksVersion = -1;
        }
        ApiHelper.getInstance().sendRequest("/api/User/GetRemarks", params, true, force,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        if (succeeded && result != null) {
                            {

                                result.toString();
                                Logger2.ignoreEvent();
                                long version = 0;
                                try {
                                    version = result.getLong("Ver");
                                    // A response carrying the version already held leaves current
                                    // remarks untouched and the callback returns false.
                                    if (remarksVersion == version)
                                        return false;
                                    JSONArray remarks = result.getJSONArray("Remarks");
                                    remarksVersion = version;
                                    // The version is recorded and the array is stored before any
                                    // entry is applied, so an exception later in the loop still
                                    // leaves this version marked as received.
                                    putPreference("Remarks", remarks.toString());
                                    getMemberStore().refreshNames();
                                    // Member names are refreshed and team remarks cleared before
                                    // the list is applied. Entry type 0 targets a user and type 1
                                    // a team; any other type is skipped.
                                    TeamManager.getInstance().clearRemarks();
                                    for (int i = 0; i < remarks.size(); i++) {
                                        JSONObject item = remarks.getJSONObject(i);
                                        if (item.getIntValue("T") == 0) {
                                            long targetID = item.getLong("TG");
                                            Contact c = getMemberStore().loadUser(targetID, true, true);
                                            c.setRemark(item.getString("R"));
                                        } else if (item.getIntValue("T") == 1) {
                                            long targetID = item.getLong("TG");
                                            // The team is looked up without the create flag, and a
                                            // remark for a team not known locally is dropped.
                                            Team team = TeamManager.getInstance().getTeam(targetID, false);
                                            if (team != null) {
                                                team.setRemark(item.getString("R"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return false;
                                }

                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Fetches friends, custom groups and blacklist in one request, each part carrying its own
     * version.
     */
    public final void fetchFriends(final boolean force) {
        HashMap<String, Object> params = new HashMap<>(3);
        // Emptying deviceGroup here makes the getDeviceGroup call below recreate the device
        // contact with its current name.
        deviceGroup.clear();

        // A forced call, or a missing cached payload for any of the three lists, clears all three
        // versions and sends none. Replay needs a cached copy, so the server must then return full
        // lists.
        if ((force) || (getPreference("Groups", "") == "") || (getPreference("Users", "") == "") || (getPreference("Blacklist", "") == "")) {
            friendGroupVersion = "";
            friendsVersion = "";
            blacklistVersion = "";
        } else {
            params.put("FGV", friendGroupVersion);
            params.put("FriendsVer", friendsVersion);
            params.put("BlacklistVer", blacklistVersion);
        }
        getDeviceGroup();
        ApiHelper.getInstance().sendRequest("/api/Friendships/GetFriends", params, true, force,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {

                        if (succeeded && result != null) {
                            {

                                result.toString();
                                Logger2.ignoreEvent();
                                try {
                                    // New groups are built in locals and assigned to the fields
                                    // only at the end, so listeners never see a partial list.
                                    // Expanded flags are copied from the current groups to keep
                                    // the UI state.
                                    UserGroup friendsGroup = new UserGroup();
                                    UserGroup ungroupedGroup = new UserGroup();
                                    UserGroup blacklistGroup = new UserGroup();
                                    ArrayList<UserGroup> customGroups = new ArrayList<>();
                                    ungroupedGroup.setExpanded(ungroupedFriends.isExpanded());
                                    friendsGroup.setExpanded(ContactManager.this.friendsGroup.isExpanded());
                                    blacklistGroup.setExpanded(ContactManager.this.blacklistGroup.isExpanded());

                                    String friendGroupVersion = result.getString("FGV");
                                    JSONArray groups = null;
                                    // Replay rule: same version and no "Groups" array, or an empty
                                    // one, means the cached array is parsed. For example, with
                                    // cached FGV "a", a reply of FGV "a" and Groups [] reuses
                                    // preferences, while FGV "b" stores the new array. An empty
                                    // list under a new version is stored as empty.
                                    if (friendGroupVersion.equals(ContactManager.this.friendGroupVersion) && (result.containsKey("Groups") == false || result.getJSONArray("Groups").size() == 0)) {
                                        groups = JSON.parseArray(getPreference("Groups", "[]"));
                                    } else {
                                        groups = result.getJSONArray("Groups");
                                        ContactManager.this.friendGroupVersion = friendGroupVersion;
                                        putPreference("Groups", groups.toString());
                                    }

                                    for (int i = 0; i < groups.size(); i++) {
                                        JSONObject item = groups.getJSONObject(i);
                                        UserGroup g = new UserGroup();
                                        g.setId(item.getLong("ID"));
                                        g.setName(item.getString("Name"));
                                        // Expanded state is carried over by matching group ids
                                        // with the previous custom groups; a new id starts
                                        // collapsed.
                                        for(int j = 0; j < ContactManager.this.customGroups.size(); j++)
                                        {
                                            if(ContactManager.this.customGroups.get(j).getId() == g.getId())
                                            {
                                                g.setExpanded(ContactManager.this.customGroups.get(j).isExpanded());
                                                break;
                                            }
                                        }
                                        customGroups.add(g);
                                    }

                                    String friendsVersion = result.getString("FriendsVer");
                                    JSONArray users = null;
                                    if (friendsVersion.equals(ContactManager.this.friendsVersion) && (result.containsKey("Users") == false || result.getJSONArray("Users").size() == 0)) {
                                        users = JSON.parseArray(getPreference("Users", "[]"));
                                    } else {
                                        users = result.getJSONArray("Users");
                                        ContactManager.this.friendsVersion = friendsVersion;
                                        putPreference("Users", users.toString());
                                    }

                                    for (int i = 0; i < users.size(); i++) {
                                        JSONObject item = users.getJSONObject(i);
                                        Contact c = getMemberStore().parseUser(item);
                                        UserGroup selectedGroup = null;
                                        // Users go to the custom group whose id equals their
                                        // groupId. groupId 0 or less, or an id with no matching
                                        // group, puts them in friendsGroup. For example, groupId 7
                                        // with groups 3 and 7 goes to group 7, and groupId 9 falls
                                        // back to friendsGroup.
                                        if (c.groupId > 0) {
                                            for (UserGroup group : customGroups) {
                                                if (group.getId() == c.groupId) {
                                                    selectedGroup = group;
                                                    break;
                                                }
                                            }
                                        }
                                        if (selectedGroup == null)
                                            selectedGroup = friendsGroup;
                                        selectedGroup.addUser(c);
                                    }

                                    String blacklistVersion = result.getString("BlacklistVer");
                                    JSONArray blacklist = null;
                                    // Same replay rule as the groups, using "BlacklistVer",
                                    // "Blacklist" and the "Blacklist" preference.
                                    if (blacklistVersion.equals(ContactManager.this.blacklistVersion) && (result.containsKey("Blacklist") == false || result.getJSONArray("Blacklist").size() == 0)) {
                                        blacklist = JSON.parseArray(getPreference("Blacklist", "[]"));
                                    } else {
                                        blacklist = result.getJSONArray("Blacklist");
                                        ContactManager.this.blacklistVersion = blacklistVersion;
                                        putPreference("Blacklist", blacklist.toString());
                                    }

                                    for (int i = 0; i < blacklist.size(); i++) {
                                        JSONObject item = blacklist.getJSONObject(i);
                                        Contact c = getMemberStore().parseUser(item);
                                        blacklistGroup.addUser(c);
                                    }

                                    // Sorting happens before the swap so the published groups are
                                    // already ordered. ungroupedFriends is replaced with a new
                                    // empty group, which drops users added earlier by
                                    // addUnlistedFriend.
                                    sortGroups(friendsGroup, blacklistGroup, customGroups);
                                    ContactManager.this.ungroupedFriends = ungroupedGroup;
                                    ContactManager.this.friendsGroup = friendsGroup;
                                    ContactManager.this.blacklistGroup = blacklistGroup;
                                    ContactManager.this.customGroups = customGroups;
                                    // Has to run after the swap because the new friendsGroup
                                    // carries no id until FRIENDS_GROUP_ID is set here.
                                    applyGroupIds();
                                    if (listener != null)
                                        listener.onFriendsChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return false;
                                }

                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Sets the reserved negative ids on the device and friends groups. fetchFriends and load call
     * it each time those objects are replaced.
     */
    private void applyGroupIds() {
        deviceGroup.setId(DEVICE_GROUP_ID);
        friendsGroup.setId(FRIENDS_GROUP_ID);
    }

    /**
     * Recursively fills g2 from a JSON group. It is cleared first, takes id, name and level, and
     * inherits expanded state from the allStructure group with the same id. "Branchs" children
     * become subgroups one level deeper.
     */
    private void parseGroup(JSONObject group, UserGroup g2, int level) throws JSONException {
        g2.clear();
        g2.setId(group.getLong("ID"));
        g2.setName(group.getString("Name"));
        g2.setLevel(level);
        UserGroup g3 = allStructure.getGroup(g2.getId());
        if (g3 != null)
            g2.setExpanded(g3.isExpanded());

        JSONArray userIDs = group.getJSONArray("Users");
        // "Dutys" is read as a list parallel to "Users": entry i is the duty text of user i, so
        // the two arrays must have the same length.
        JSONArray userDuties = group.containsKey("Dutys") ? group.getJSONArray("Dutys") : null;
        if (userIDs != null)
            for (int i = 0; i < userIDs.size(); i++) {
                long uid = userIDs.getLong(i);
                Contact c = getMemberStore().loadUser(uid, true, true);
                c.groupId = g2.getId();
                g2.addUser(c);
                if (userDuties != null) {
                    long groupId = g2.getId();
                    String duties = userDuties.getString(i);
                    try {
                        // Duties are stored per contact and keyed by the group id as text, so one
                        // user can hold different duties in different groups.
                        c.companyDuties.put(String.valueOf(groupId), duties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    long groupId = g2.getId();
                    // Without a "Dutys" array, any duty this contact had for this group is
                    // removed, so stale duties do not survive.
                    c.companyDuties.remove(String.valueOf(groupId));
                }
            }
        JSONArray subGroups = group.getJSONArray("Branchs");
        if (subGroups != null)
            for (int i = 0; i < subGroups.size(); i++) {
                JSONObject item = subGroups.getJSONObject(i);
                UserGroup subGroup = new UserGroup();
                g2.addGroup(subGroup);
                parseGroup(item, subGroup, level + 1);
            }
    }

    /**
     * Applies one team entry to org, with the same steps parseOrgGroup performs inline for nested
     * "Orgs". It updates display fields, sets the team type from OpenChat, saves the team when
     * name, order or type changed, and queues a member fetch when the local data looks stale.
     */
    private void parseTeam(JSONObject item, Organization org, boolean force) throws JSONException {
        Team team = TeamManager.getInstance().getTeam(item.getLong("ID"), true);
        String oldName = team.getName();
        double oldOrder = team.getOrder();
        Team.TeamType oldType = team.getType();
        team.setName(item.getString("Name"));
        team.setShortName(item.containsKey("ShortName") ? item.getString("ShortName") : "");
        team.setPhoto(item.containsKey("Photo") ? item.getString("Photo") : "");
        team.setOrder(item.containsKey("Order") ? item.getDouble("Order") : 0);
        org.addTeam(team);
        // OpenChat true marks the team ORG and adds it to pendingTeamGroups, which is only
        // non-null during fetchStructure's build pass. Any other value marks it DISABLE.
        if (item.containsKey("OpenChat") && item.getBoolean("OpenChat")) {
            team.setType(Team.TeamType.ORG);
            pendingTeamGroups.addTeam(team);

            // A tip message is created only when getMessageByIds finds nothing for the negated
            // team id. Its senderId is the negated id, and it is marked already sent so it is
            // never queued for delivery.
            Message2 msg = MessageDao.getInstance().getMessageByIds(Message2.SessionType.TEAM_MESSAGE, -team.getId());
            if (msg == null) {
                final Message2 tip = MessageManager.getInstance().createMessage(Message2.SessionType.TEAM_MESSAGE, team.getId(), Message2.MessageType.TIP);
                tip.senderId = -team.getId();
                tip.setContent(context.getString(R.string.org_team_auto_manager_member_tip));
                tip.outgoing = true;
                tip.sent = true;
                tip.sendFailed = false;

                MessageDao.getInstance().saveMessage(tip, false, new MessageDao.ResultCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // Runs after the asynchronous save, so the recent-message list is updated
                        // with the stored tip.
                        RecentMessageManager.getInstance().updateMessage(tip);
                    }
                });
            }
        } else {
            team.setType(Team.TeamType.DISABLE);
        }
        // Only changes to name, order or type trigger saveTeam. A change to short name or photo
        // alone updates the in-memory team without saving it.
        if (oldOrder != team.getOrder() || oldType != team.getType() || oldName.equals(team.getName()) == false) {
            TeamManager.getInstance().saveTeam(team);
        }
        TeamManager.getInstance().notifyCountChanged();

        // A fetch is queued when the member list is longer than the loaded user group, or when
        // membersVersion*31+orgVersion differs from the entry's "Ver". For example, membersVersion
        // 5 and orgVersion 2 give 157, so Ver 157 counts as current and Ver 160 queues the team.
        if (team.getMemberList().size() > team.getUserGroup().getCount()) {
            pendingTeamUpdates.add(team);
        } else if ((team.getMembersVersion() * 31 + team.getOrgVersion()) != (item.getLong("Ver"))) {
            pendingTeamUpdates.add(team);
        } else {
            TeamManager.getInstance().notifyCountChanged();
        }

        if (pendingTeamUpdates.size() >= 30) {
            // The batch is cloned before clearing, so the TeamManager call keeps its own list
            // while this one starts filling again.
            TeamManager.getInstance().fetchBatchMembers((ArrayList<Team>) (pendingTeamUpdates.clone()), force);
            pendingTeamUpdates.clear();
        }
    }

    /**
     * Two modes. With prepare true, nothing is built (group stays null) and the return value is
     * the number of "Orgs" entries in this subtree. With prepare false, Organization nodes are
     * added under parent, teams are processed, and the return value is 0. For example, a node with
     * 3 Orgs and one child with 2 Orgs returns 5 when preparing.
     */
    private int parseOrgGroup(JSONObject item, Organization parent, boolean isCompany, int level, final boolean force, boolean prepare) throws JSONException {
        int count = 0;
        Organization group = null;
        if (!prepare) {
            group = new Organization();
            parent.addGroup(group);
            group.setId(item.getLong("ID"));
            group.setName(item.getString("Name"));
            group.setLevel(level);
            double order = item.containsKey("Order") ? item.getDouble("Order") : 0;
            group.setOrder(order);
            // HideAllOrgs defaults to false. copyStructure skips nodes with it set, including
            // their whole subtree.
            boolean hideAll = item.containsKey("HideAllOrgs") ? item.getBoolean("HideAllOrgs") : false;
            group.setHideAllOrgs(hideAll);
            // isCompany is true only for top-level calls; the recursive calls pass false.
            group.setStructure(isCompany);
        }
        if (item.containsKey("Groups")) {
            JSONArray subGroups = item.getJSONArray("Groups");
            for (int i = 0; i < subGroups.size(); i++) {
                int subCount = parseOrgGroup(subGroups.getJSONObject(i), group, false, level + 1, force, prepare);
                count += subCount;
            }
        }
        if (item.containsKey("Orgs")) {
            JSONArray subGroups = item.getJSONArray("Orgs");
            if (!prepare) {
                for (int i = 0; i < subGroups.size(); i++) {
                    // Same per-team handling as parseTeam, applied to each nested "Orgs" entry and
                    // attached to this group.
                    Team team = TeamManager.getInstance().getTeam(subGroups.getJSONObject(i).getLong("ID"), true);
                    String oldName = team.getName();
                    double oldOrder = team.getOrder();
                    Team.TeamType oldType = team.getType();
                    team.setName(subGroups.getJSONObject(i).getString("Name"));
                    team.setShortName(subGroups.getJSONObject(i).containsKey("ShortName") ? subGroups.getJSONObject(i).getString("ShortName") : "");
                    team.setPhoto(subGroups.getJSONObject(i).containsKey("Photo") ? subGroups.getJSONObject(i).getString("Photo") : "");
                    team.setOrder(subGroups.getJSONObject(i).containsKey("Order") ? subGroups.getJSONObject(i).getDouble("Order") : 0);
                    group.addTeam(team);
                    if (subGroups.getJSONObject(i).containsKey("OpenChat") && subGroups.getJSONObject(i).getBoolean("OpenChat")) {
                        team.setType(Team.TeamType.ORG);
                        pendingTeamGroups.addTeam(team);
                        Message2 msg = MessageDao.getInstance().getMessageByIds(Message2.SessionType.TEAM_MESSAGE, -team.getId());
                        if (msg == null) {
                            final Message2 tip = MessageManager.getInstance().createMessage(Message2.SessionType.TEAM_MESSAGE, team.getId(), Message2.MessageType.TIP);
                            tip.senderId = -team.getId();
                            tip.setContent(context.getString(R.string.org_team_auto_manager_member_tip));
                            tip.outgoing = true;
                            tip.sent = true;
                            tip.sendFailed = false;
                            MessageDao.getInstance().saveMessage(tip, false, new MessageDao.ResultCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    RecentMessageManager.getInstance().updateMessage(tip);
                                }
                            });
                        }
                    } else {
                        team.setType(Team.TeamType.DISABLE);
                    }
                    // As in parseTeam, only name, order or type changes cause a save.
                    if (oldOrder != team.getOrder() || oldType != team.getType() || oldName.equals(team.getName()) == false) {
                        TeamManager.getInstance().saveTeam(team);
                    }
                    TeamManager.getInstance().notifyCountChanged();

                    // Staleness test matching parseTeam: more listed members than loaded, or a
                    // membersVersion*31+orgVersion mismatch with "Ver".
                    if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                        pendingTeamUpdates.add(team);
                    } else if ((team.getMembersVersion() * 31 + team.getOrgVersion()) != (subGroups.getJSONObject(i).getLong("Ver"))) {
                        pendingTeamUpdates.add(team);
                    } else {
                        TeamManager.getInstance().notifyCountChanged();
                    }

                    if (pendingTeamUpdates.size() >= 30) {
                        TeamManager.getInstance().fetchBatchMembers((ArrayList<Team>) (pendingTeamUpdates.clone()), force);
                        pendingTeamUpdates.clear();
                    }
                }
            } else {
                // Preparing only counts the teams at this node; the counts from the "Groups"
                // recursion above are already included.
                count += subGroups.size();
            }
        }
        return count;
    }

    /**
     * Runs only in enterprise mode. An empty local structure forces version -1 so the server sends
     * the full tree even if the stored version looked current.
     */
    public final void fetchStructure(final boolean force) {
        if (!AppConfig.isEnterpriseMode(context))
            return;

        if(structure.getCount() == 0)
        {
            structureVersion = -1;
        }

        // A new fetch resets the empty-result retry counter used by buildMyStructure.
        retryCount.set(0);
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("Ver", structureVersion);
        ApiHelper.getInstance().sendRequest("/api/Org/GetStructure", params, true, force,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {

                        if (succeeded && result != null) {
                            {
                                result.toString();
                                Logger2.ignoreEvent();
                                try {
                                    long newVersion = result.getLong("Ver");
                                    // An unchanged version leaves structure and the derived views
                                    // as they are.
                                    if (structureVersion == newVersion)
                                        return true;
                                    JSONArray groups = result.getJSONArray("Structure");
                                    structureVersion = newVersion;
                                    int count = 0;
                                    // The first pass only counts teams. TeamManager's pendingCount
                                    // is set to twice that count and updateCount to 0 before the
                                    // build pass, during which notifyCountChanged runs once or
                                    // twice per team.
                                    for (int i = 0; i < groups.size(); i++) {
                                        JSONObject item = groups.getJSONObject(i);
                                        int n = parseOrgGroup(item, null, true, 0, force, true);
                                        count += n;
                                    }
                                    TeamManager tm = TeamManager.getInstance();
                                    tm.pendingCount.set(count * 2);
                                    tm.updateCount.set(0);
                                    pendingStructure = new Organization();
                                    pendingTeamGroups = new Group();
                                    // The finally block publishes whatever was built even if a
                                    // JSONException stops the loop part-way. It then clears the
                                    // pending fields and schedules a view rebuild.
                                    try {
                                        for (int i = 0; i < groups.size(); i++) {
                                            JSONObject item = groups.getJSONObject(i);
                                            parseOrgGroup(item, pendingStructure, true, 0, force, false);

                                        }
                                    } finally {
                                        allTeams = pendingTeamGroups;
                                        structure = pendingStructure;
                                        pendingStructure = null;
                                        pendingTeamGroups = null;
                                        notifyStructureChanged();
                                    }

                                    // Teams left after the last full batch of 30 are fetched here,
                                    // so none stay queued.
                                    if (pendingTeamUpdates.size() > 0) {
                                        TeamManager.getInstance().fetchBatchMembers((ArrayList<Team>) (pendingTeamUpdates.clone()), force);
                                        pendingTeamUpdates.clear();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return false;
                                }

                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Syncs parent's subgroups with the subgroups of from, reusing existing children matched by id
     * so their state such as expanded survives. It recurses before copying users, then prunes
     * children whose ids were not seen. For example, parent [1,2] and from [2,3] end as [2,3],
     * with group 2 reused.
     */
    private void copyTeamGroups(long orgId, UserGroup from, UserGroup parent, long topID, int level) {
        ArrayList<Long> groupIds = new ArrayList<>();
        for (int j = 0; j < from.getGroups().size(); j++) {
            UserGroup group1 = null;
            for (int i = 0; i < parent.getGroups().size(); i++) {
                if (parent.getGroups().get(i).getId() == from.getGroups().get(j).getId()) {
                    group1 = parent.getGroups().get(i);
                    break;
                }
            }
            if (group1 == null) {
                group1 = new UserGroup();
                parent.addGroup(group1);
            }
            group1.setName(from.getGroups().get(j).getName());
            group1.setId(from.getGroups().get(j).getId());
            group1.setLevel(level);
            group1.setTeamId(orgId);
            group1.setTopId(topID);
            groupIds.add(group1.getId());

            copyTeamGroups(orgId, from.getGroups().get(j), group1, topID, level + 1);

            // Users are replaced, not merged, so each call mirrors the current team membership.
            group1.getUsers().clear();
            for (int i = 0; i < from.getGroups().get(j).getUsers().size(); i++) {
                group1.addUser(from.getGroups().get(j).getUsers().get(i));
            }

        }
        // Removal runs from the end so that removing index i does not shift the indexes still to
        // be checked.
        for (int i = parent.getGroups().size() - 1; i >= 0; i--) {
            if (groupIds.contains(parent.getGroups().get(i).getId()) == false) {
                parent.getGroups().remove(i);
            }
        }
    }

    /**
     * Mirrors an Organization subtree into UserGroups: org nodes keep their ids, and teams become
     * groups with the negated team id plus their own team subgroups. At the top call topID is -1,
     * so each top-level child's index j becomes the topId of its subtree; for example, the second
     * child passes 1 to all its descendants.
     */
    final void copyStructure(Organization from, UserGroup parent, long topID, int level) {
        ArrayList<Long> groupIds = new ArrayList<>();
        for (int j = 0; j < from.getGroups().size(); j++) {

            Organization from1 = from.getGroups().get(j);
            // Hidden org nodes are skipped, are not added to groupIds, and so are pruned from
            // parent if they were present before.
            if (from1.isHideAllOrgs())
                continue;
            UserGroup group1 = null;
            for (int i = 0; i < parent.getGroups().size(); i++) {
                if (parent.getGroups().get(i).getId() == from1.getId()) {
                    group1 = parent.getGroups().get(i);
                    break;
                }
            }
            if (group1 == null) {
                group1 = new UserGroup();
                parent.addGroup(group1);
            }
            group1.setOrder(from1.getOrder());
            group1.setName(from1.getName());
            group1.setId(from1.getId());
            group1.setLevel(level);
            groupIds.add(group1.getId());
            copyStructure(from1, group1, topID == -1 ? j : topID, level + 1);
        }

        for (int j = 0; j < from.getTeams().size(); j++) {
            Team team = TeamManager.getInstance().getTeam(from.getTeams().get(j), true);
            // A team with an empty name resets structureVersion and starts a forced
            // fetchStructure. It then returns at once, leaving this level unpruned and unsorted
            // until the next rebuild.
            if(team.getName().length() == 0)
            {
                structureVersion = -1;
                this.fetchStructure(true);
                return;
            }

            UserGroup group1 = null;
            for (int i = 0; i < parent.getGroups().size(); i++) {
                // Team groups are matched by negated team id, which keeps them apart from org
                // groups that hold positive ids at the same level.
                if (parent.getGroups().get(i).getId() == -team.getId()) {
                    group1 = parent.getGroups().get(i);
                    break;
                }
            }
            if (group1 == null) {
                group1 = new UserGroup();
                parent.addGroup(group1);
            }
            group1.setOrder(team.getOrder());
            group1.setName(team.getName());
            group1.setId(-team.getId());
            group1.setTopId(topID == -1 ? j : topID);
            group1.setLevel(level);
            group1.setTeamId(team.getId());
            groupIds.add(group1.getId());

            group1.getUsers().clear();
            for (int i = 0; i < team.getUserGroup().getUsers().size(); i++) {
                group1.addUser(team.getUserGroup().getUsers().get(i));
            }
            // Team subgroups are one level below the team group and inherit the same topId.
            copyTeamGroups(team.getId(), team.getUserGroup(), group1, topID == -1 ? j : topID, level + 1);

        }

        // Runs after both org groups and team groups are recorded, so only children missing from
        // this pass are removed.
        for (int i = parent.getGroups().size() - 1; i >= 0; i--) {
            if (groupIds.contains(parent.getGroups().get(i).getId()) == false) {
                parent.getGroups().remove(i);
            }
        }
        // Orders children by ascending order value. Collections.sort is stable, so children with
        // equal order keep their insertion order: org nodes first, then teams.
        Collections.sort(parent.getGroups(),
                new Comparator<UserGroup>() {
                    @Override
                    public final int compare(UserGroup g1, UserGroup g2) {

                        int flag = 0;
                        if (g1.getOrder() < g2.getOrder()) {
                            flag = -1;
                        } else if (g1.getOrder() > g2.getOrder()) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }

                        return flag;
                    }
                });
    }

    /**
     * Builds the multi-team "my structure" view: each team becomes a level-1 group with the
     * negated team id and level-2 subgroups with topId -1. Groups for teams no longer in the list
     * are pruned.
     */
    private void copyTeams(List<Team> from, UserGroup parent) {
        ArrayList<Long> groupIds = new ArrayList<>();
        for (int j = 0; j < from.size(); j++) {
            Team team = from.get(j);
            UserGroup group1 = null;
            for (int i = 0; i < parent.getGroups().size(); i++) {
                if (parent.getGroups().get(i).getId() == -team.getId()) {
                    group1 = parent.getGroups().get(i);
                    break;
                }
            }
            if (group1 == null) {
                group1 = new UserGroup();
                parent.addGroup(group1);
            }
            group1.setName(team.getName());
            group1.setId(-team.getId());
            group1.setLevel(1);
            group1.setTeamId(team.getId());
            groupIds.add(group1.getId());

            group1.getUsers().clear();
            for (int i = 0; i < team.getUserGroup().getUsers().size(); i++) {
                group1.addUser(team.getUserGroup().getUsers().get(i));
            }
            copyTeamGroups(team.getId(), team.getUserGroup(), group1, -1, 2);

        }

        for (int i = parent.getGroups().size() - 1; i >= 0; i--) {
            if (groupIds.contains(parent.getGroups().get(i).getId()) == false) {
                parent.getGroups().remove(i);
            }
        }
    }

    /**
     * The single-team case: parent itself becomes the team, taking the negated team id and the
     * team's users, with subgroups starting at level 1.
     */
    private void copyTeamToGroup(Team from, UserGroup parent) {
        parent.setName(from.getName());
        parent.setId(-from.getId());
        parent.setTeamId(from.getId());

        parent.getUsers().clear();
        for (int i = 0; i < from.getUserGroup().getUsers().size(); i++) {
            parent.addUser(from.getUserGroup().getUsers().get(i));
        }
        copyTeamGroups(from.getId(), from.getUserGroup(), parent, -1, 1);

    }

    /**
     * Answered from the raw org tree, not from the joined-teams groups.
     */
    public final List<Long> getUserTeams(long userId) {
        return structure.getUserTeams(userId);
    }

    /**
     * Runs on the worker thread. With exactly one top-level org, that org becomes the root, named
     * after it, with topID 0; if it is hidden, the root stays empty and unnamed. Otherwise a
     * synthetic root with id Long.MIN_VALUE holds all top-level orgs, each with its own index as
     * topId.
     */
    private void buildAllStructure() {
        long s = System.nanoTime();
        synchronized (lock) {
            pendingAllStructure = new UserGroup();
            if (structure.getGroups().size() == 1) {
                if (!structure.getGroups().get(0).isHideAllOrgs()) {
                    pendingAllStructure.setName(structure.getGroups().get(0).getName());
                    copyStructure(structure.getGroups().get(0), pendingAllStructure, 0, 1);
                }
            } else {
                pendingAllStructure.setId(Long.MIN_VALUE);
                pendingAllStructure.setName(context.getString(R.string.address_book_action_all_structures));
                copyStructure(structure, pendingAllStructure, -1, 1);
            }
        }
        // Asks structureHandler to swap pendingAllStructure into allStructure on its thread.
        structureHandler.sendEmptyMessage(1);
        new StringBuilder("copyStructureToCompany use time = ").append((System.nanoTime() - s) / 1000000L).append("ms");
        Logger2.ignoreTrace();
    }

    /**
     * Keeps only teams that are known locally, list the current user as a member or in their user
     * group, and are still in structure. Zero teams gives a named empty root and a retry; one team
     * becomes the root itself; several teams hang under a synthetic root with id Long.MIN_VALUE.
     */
    private void buildMyStructure() {
        long s = System.nanoTime();
        long s1;
        synchronized (lock) {

            List<Team> teams = new ArrayList<>();
            myTeamIds = structure.getUserTeams(LoginSession.getInstance().userId);
            for (long teamId : myTeamIds) {
                Team team = TeamManager.getInstance().getTeam(teamId, false);
                if (team != null && (team.getMemberList().contains(LoginSession.getInstance().userId) || team.getUserGroup().hasUser(LoginSession.getInstance().getCurrentUser())) && structure.hasTeam(team)) {
                    teams.add(team);
                }
            }
            new StringBuilder("getMyTeams use time = ").append((System.nanoTime() - s) / 1000000L)
                    .append("ms  teams.size = ").append(teams.size()).append(" myTeams.size = ").append(myTeamIds.size());
            Logger2.ignoreTrace();

            s1 = System.nanoTime();
            pendingMyStructure = new UserGroup();
            if (teams.size() == 0) {
                pendingMyStructure.setId(Long.MIN_VALUE);
                pendingMyStructure.setName(context.getString(R.string.address_book_action_my_structures));
                // An empty result counts as a retry and asks refreshHandler to schedule another
                // build. After 11 consecutive empty builds the counter is above 10, refreshHandler
                // resets it and stops rescheduling.
                retryCount.incrementAndGet();
                refreshHandler.sendEmptyMessage(2);
            } else if (teams.size() == 1) {
                retryCount.set(0);
                copyTeamToGroup(teams.get(0), pendingMyStructure);
                new StringBuilder("getMyTeams count = ").append(pendingMyStructure.getCount());
                Logger2.ignoreTrace();
            } else {
                retryCount.set(0);
                pendingMyStructure.setId(Long.MIN_VALUE);
                pendingMyStructure.setName(context.getString(R.string.address_book_action_my_structures));
                copyTeams(teams, pendingMyStructure);
            }
        }
        new StringBuilder("copyStructureToMyCompany use time = ").append((System.nanoTime() - s1) / 1000000L).append("ms");
        Logger2.ignoreTrace();
        // Sent after the lock is released; structureHandler then publishes pendingMyStructure.
        structureHandler.sendEmptyMessage(2);
    }

    /**
     * Non-null while a build is running. startWorker uses it to avoid starting a second thread and
     * posts a reschedule instead.
     */
    Thread workerThread = null;

    private void startWorker() {
        if (!AppConfig.isEnterpriseMode(context))
            return;

        if (workerThread == null) {
            workerThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    // My structure is built before the full structure, and the field is cleared
                    // only after both builds have finished.
                    buildMyStructure();
                    buildAllStructure();
                    workerThread = null;
                }
            });
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();
        } else {
            // A build is already running, so message 1 asks refreshHandler to schedule another
            // pass for after the delay.
            refreshHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs startWorker when its delay expires. Callers cancel any pending run before scheduling,
     * so repeated requests push the run back instead of queuing several.
     */
    private DelayedTask refreshTask = new DelayedTask() {
        @Override
        protected final void onDelayExpired() {
            startWorker();
        }
    };

    /**
     * Counts consecutive builds of my structure that found no teams. fetchStructure and any
     * non-empty build reset it to 0.
     */
    AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Message 1 reschedules a rebuild 3000 ms out, but only while the listener reports online.
     * Message 2 is the retry path after an empty my-structure build and stops once retryCount
     * exceeds 10.
     */
    final Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg.what == 1 && listener != null && listener.isOnline()) {
                refreshTask.cancel();
                refreshTask.schedule(3000);
            }
            if (msg.what == 2) {
                if (retryCount.get() > 10) {
                    retryCount.set(0);
                } else if (listener != null && listener.isOnline()) {
                    refreshTask.cancel();
                    refreshTask.schedule(3000);
                }
            }
            return false;
        }
    });

    /**
     * Only teams inside the org tree trigger a rebuild of the structure views.
     */
    private void onTeamUpdated(Team team) {
        if (structure.hasTeam(team)) {
            refreshHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Every structure change goes through refreshHandler, so a rebuild is delayed and needs an
     * online listener.
     */
    public final void notifyStructureChanged() {
        refreshHandler.sendEmptyMessage(1);
    }

    /**
     * Joins the current user's identity numbers from every certified team in defaultTeams with
     * commas. For example, identities [1,3] in one team and [2] in another give "1,3,2". Ungrouped
     * teams and teams not known locally are skipped.
     */
    public final String getIdentityString() {
        String s = "";
        for (long teamId : getDefaultTeams().getTeams()) {
            Team team = TeamManager.getInstance().getTeam(teamId, false);
            if (team != null && team.isCertified()) {
                UserIdentities ui = team.getMemberIdentity(LoginSession.getInstance().userId);
                if (ui != null) {
                    for (int identity : ui.getIdentities()) {
                        if (s != "") {
                            s += ',';
                        }
                        s += identity;
                    }
                }
            }
        }
        return s;
    }

    /**
     * Cached server versions. The friend lists use strings where "" means none; the others use
     * longs where -1 means none. Each is sent back so the server can reply with an empty payload
     * when nothing changed.
     */
    String friendGroupVersion = "";
    String friendsVersion = "";
    private String blacklistVersion = "";
    private long branchVersion = -1;
    private long branchInfoVersion = -1;
    long teamVersion = -1;
    long statusVersion = -1;
    long teamStatusVersion = -1;

    /**
     * Fetches joined teams. A forced call or a missing cached payload sets teamVersion to -1 and
     * sends no "Ver", so the full list is returned.
     */
    public final void fetchJoinTeams(final boolean force) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);

        if (force == false && getPreference("JoinTeams", "") != "") {
            params.put("Ver", teamVersion);
        } else {
            teamVersion = -1;
        }

        ApiHelper.getInstance().sendRequest("/api/Team/GetJoinTeams", params, false, force,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        if (succeeded && result != null) {
                            {

                                result.toString();
                                Logger2.ignoreEvent();
                                try {
                                    Group defaultTeams = new Group();
                                    Group ungroupedTeams = new Group();
                                    JSONArray items = null;

                                    long nVersion = result.getLong("Ver");
                                    // Replays the cached list when the version matches and
                                    // "JoinTeams" is absent or empty. If the version differs and
                                    // "JoinTeams" is absent, items stays null, both new groups
                                    // stay empty, and the deletion pass below then treats every
                                    // old team as removed.
                                    if (teamVersion == nVersion && (result.containsKey("JoinTeams") == false || result.getJSONArray("JoinTeams").size() == 0)) {
                                        items = JSON.parseArray(getPreference("JoinTeams", "[]"));
                                    } else if (result.containsKey("JoinTeams")) {
                                        items = result.getJSONArray("JoinTeams");
                                        teamVersion = nVersion;
                                        putPreference("JoinTeams", items.toString());
                                    }

                                    if (items != null)
                                        for (int i = 0; i < items.size(); i++) {
                                            JSONObject item = items.getJSONObject(i);
                                            long id = item.getLong("ID");
                                            // Each top-level item fills one group. The item with
                                            // id -1 goes to ungroupedTeams and every other item to
                                            // defaultTeams. Several non -1 items all merge into
                                            // defaultTeams, and the last item's id and name win.
                                            Group group = id == -1 ? ungroupedTeams : defaultTeams;
                                            group.setId(id);
                                            if (item.containsKey("Name"))
                                                group.setName(item.getString("Name"));
                                            if (item.containsKey("JoinTeams")) {
                                                JSONArray subItems = item.getJSONArray("JoinTeams");
                                                for (int j = 0; j < subItems.size(); j++) {
                                                    JSONObject subItem = subItems.getJSONObject(j);
                                                    Team team = TeamManager.getInstance().parseTeam(subItem);
                                                    team.setGroupID(group.getId());
                                                    group.addTeam(team);

                                                    // Joined teams refetch members when their
                                                    // membersVersion differs from the list version.
                                                    // Other teams use the same staleness test as
                                                    // parseTeam, with the first argument true when more
                                                    // members are listed than loaded.
                                                    if (TeamManager.getInstance().isJoinedTeam(team)) {
                                                        if (team.getMembersVersion() != nVersion)
                                                            TeamManager.getInstance().fetchMembers(team, false, null);
                                                    } else {
                                                        if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                                                            TeamManager.getInstance().fetchMembers(team, true, null);
                                                        } else if ((team.getMembersVersion() * 31 + team.getOrgVersion()) != (nVersion)) {
                                                            TeamManager.getInstance().fetchMembers(team, false, null);
                                                        }
                                                    }


                                                }
                                            }
                                        }
                                    // Teams that are no longer listed are deleted.
                                    ArrayList<Long> oldTeams = (ArrayList<Long>) ContactManager.this.defaultTeams.getTeams().clone();

                                    // The old id lists were cloned before the new groups are
                                    // assigned, so each id that drops out can be found. For
                                    // example, old [7,9] and new [9] delete team 7.
                                    ArrayList<Long> teams = defaultTeams.getTeams();
                                    for (int i = 0; i < oldTeams.size(); i++) {
                                        Long teamId = oldTeams.get(i);
                                        if (teams.contains(teamId) == false) {
                                            TeamManager.getInstance().deleteTeam(TeamManager.getInstance().getTeam(teamId, true));
                                        }
                                    }

                                    oldTeams = (ArrayList<Long>) ContactManager.this.ungroupedTeams.getTeams().clone();

                                    teams = ungroupedTeams.getTeams();
                                    for (int i = 0; i < oldTeams.size(); i++) {
                                        Long teamId = oldTeams.get(i);
                                        if (teams.contains(teamId) == false) {
                                            TeamManager.getInstance().deleteTeam(TeamManager.getInstance().getTeam(teamId, true));
                                        }
                                    }
                                    // The new groups are assigned only after stale teams are
                                    // deleted; the listener is notified last.
                                    ContactManager.this.defaultTeams = defaultTeams;
                                    ContactManager.this.ungroupedTeams = ungroupedTeams;
                                    if (listener != null)
                                        listener.onJoinTeamsChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }

                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Reads the user's team ids in the background, then builds a TeamID and Ver pair for each team
     * known locally and requests member statuses for all of them in one call. teamStatusVersion is
     * recorded only in the saveUsers completion callback, so the version stays different until the
     * results are stored.
     */
    private void refreshTeamStatus(final long teamStatusVersion) {
        new AsyncTask() {
            List<Long> teamIds = null;

            @Override
            protected final Object doInBackground(Object[] objects) {
                teamIds = structure.getUserTeams(LoginSession.getInstance().userId);
                return null;
            }

            @Override
            protected final void onPostExecute(Object o) {
                // With no teams nothing is sent and teamStatusVersion keeps its old value.
                if (teamIds.size() == 0) return;
                JSONArray teams = new JSONArray();
                for (long tid : teamIds) {
                    Team team = TeamManager.getInstance().getTeam(tid, false);
                    if (team == null) continue;
                    JSONObject entry = new JSONObject();
                    entry.put("TeamID", team.getId());
                    entry.put("Ver", team.getStatusVersion());
                    teams.add(entry);
                }
                HashMap<String, Object> params = new HashMap<>(1);
                params.put("Teams", teams.toJSONString());
                ApiHelper.getInstance().sendRequest("/api/Team/GetBatchTeamMemberStatus", params, true, true,
                        new ApiHelper.ResultCallback() {
                            @Override
                            public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                                if (succeeded && result != null) {
                                    {
                                        JSONArray teams = result.getJSONArray("Teams");
                                        List<Contact> users = new ArrayList<>(200);
                                        getMemberStore().beginUpdate();
                                        try {
                                            for (int i = 0; i < teams.size(); i++) {
                                                JSONObject teamObj = teams.getJSONObject(i);
                                                // Entries without a TeamID and teams not known
                                                // locally are skipped.
                                                if(teamObj.containsKey("TeamID") == false)
                                                {
                                                    continue;
                                                }
                                                long teamId = teamObj.getLong("TeamID");
                                                Team team = TeamManager.getInstance().getTeam(teamId, false);
                                                if (team != null) {
                                                    if(teamObj.containsKey("MemberStatusVer") == false)
                                                    {
                                                        return true;
                                                    }
                                                    long newVersion = teamObj.getLong("MemberStatusVer");
                                                    // When the member status version changes, the team's
                                                    // user states are cleared and every listed status is
                                                    // applied and collected for saving. An unchanged
                                                    // version leaves the team alone.
                                                    if (team.getStatusVersion() != newVersion) {
                                                        team.clearUserState();
                                                        JSONArray statuses = teamObj.getJSONArray("Status");
                                                        statuses.toString();
                                                        Logger2.ignoreEvent();
                                                        for (int j = 0; j < statuses.size(); j++) {
                                                            JSONObject item = statuses.getJSONObject(j);
                                                            Contact c = getMemberStore().updateFromJson(item);
                                                            users.add(c);
                                                        }
                                                        team.setStatusVersion(newVersion);

                                                    }
                                                }
                                            }
                                        } finally {
                                            // endUpdate runs even if parsing throws, so
                                            // beginUpdate and endUpdate always come in pairs. The
                                            // users collected so far are then saved.
                                            getMemberStore().endUpdate();
                                            UserCache.getInstance().saveUsers(users, new UserCache.Callback() {
                                                @Override
                                                public final void onComplete() {
                                                    ContactManager.this.teamStatusVersion = teamStatusVersion;
                                                    if (listener != null)
                                                        listener.onStatusChanged();
                                                }
                                            });
                                        }
                                    }
                                }
                                teamIds.clear();

                                return true;
                            }
                        }
                );
            }
        }.execute();
    }

    /**
     * Fetches presence statuses. Versioning and replay follow fetchJoinTeams, using the "Status"
     * preference.
     */
    public final void fetchStatus(final boolean force) {
        HashMap<String, Object> params = new HashMap<>(1);
        if (force == false && getPreference("Status", "") != "") {
            params.put("Ver", statusVersion);
        } else {
            statusVersion = -1;
        }
        ApiHelper.getInstance().sendRequest("/api/Statuses/GetAllStatus", params, true, force,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        if (succeeded && result != null) {
                            try {
                                result.toString();
                                Logger2.ignoreEvent();
                                long version = result.getLong("Ver");
                                JSONArray items = null;
                                if (statusVersion == version && (result.containsKey("Status") == false || result.getJSONArray("Status").size() == 0)) {
                                    items = JSON.parseArray(getPreference("Status", "[]"));
                                } else {
                                    items = result.getJSONArray("Status");
                                    statusVersion = version;
                                    putPreference("Status", items.toString());
                                }
                                List<Contact> users = new ArrayList<>(200);
                                getMemberStore().beginUpdate();
                                try {
                                    // Clients are cleared on the device user, friendsGroup and
                                    // every custom group before the list is applied. Users absent
                                    // from the new list end up with no clients; blacklisted and
                                    // starred users are not cleared.
                                    Contact c = getMemberStore().loadUser(MY_DEVICE_USER_ID, true, true);
                                    if (c != null)
                                        c.clearClients();
                                    for (long uid : friendsGroup.getUsers()) {
                                        c = getMemberStore().loadUser(uid, true, true);
                                        if (c != null)
                                            c.clearClients();
                                    }
                                    for (UserGroup g : customGroups) {
                                        for (long uid : g.getUsers()) {
                                            c = getMemberStore().loadUser(uid, true, true);
                                            if (c != null)
                                                c.clearClients();
                                        }
                                    }

                                    items.toString();
                                    Logger2.ignoreEvent();

                                    for (int i = 0; i < items.size(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        c = getMemberStore().updateFromJson(item);
                                        users.add(c);
                                    }
                                } finally {
                                    getMemberStore().endUpdate();
                                }
                                // Groups are re-sorted after the users are saved because status
                                // changes can change their order.
                                UserCache.getInstance().saveUsers(users, new UserCache.Callback() {
                                    @Override
                                    public final void onComplete() {
                                        friendsGroup.sort(context);
                                        blacklistGroup.sort(context);
                                        starGroup.sort(context);
                                        for (UserGroup g : customGroups) {
                                            g.sort(context);
                                        }
                                        if (force) {
                                            if (listener != null)
                                                listener.onStatusChanged();
                                        } else if (listener != null)
                                            listener.onStatusChanged();

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return false;
                            } finally {
                                if (listener != null)
                                    listener.onStatusChanged();
                            }

                        } else if (listener != null)
                            listener.onStatusChanged();
                        return true;
                    }
                });
    }

    /**
     * Compares server-side versions with local ones and starts only the fetches that differ. The
     * structure fetch is always forced. The team status fetch gets the new version to store once
     * it succeeds, and the blacklist version is not compared here.
     */
    void checkVersions(String friendsVersion, String friendGroupVersion, long teamVersion, long statusVersion, long remarksVersion, long structureVersion, long teamStatusVersion) {
        if (!friendsVersion.equals(this.friendsVersion) || !friendGroupVersion.equals(this.friendGroupVersion)) {
            fetchFriends(false);
        }
        if (structureVersion != this.structureVersion) {
            fetchStructure(true);
        }
        if (teamVersion != this.teamVersion) {
            fetchJoinTeams(false);
        }
        if (statusVersion != this.statusVersion) {
            fetchStatus(false);
        }
        if (remarksVersion != this.remarksVersion) {
            fetchRemarks(false);
        }
        if (teamStatusVersion != this.teamStatusVersion) {
            refreshTeamStatus(teamStatusVersion);
        }
    }

    /**
     * Local-first: the star set is updated, the listener and callback report success with code 200
     * at once, and then the whole list is uploaded. The callback must be non-null.
     */
    public final void addStar(final Contact contact, final ApiHelper.ResultCallback callback) {
        starGroup.getUsers().add(new Long(contact.userId));
        if (listener != null)
            listener.onFriendsChanged();
        callback.onResult(true, 200, null);
        saveStars();
    }

    /**
     * Mirror of addStar: the id is removed locally, success is reported, and the remaining list is
     * uploaded.
     */
    public final void removeStar(final Contact contact, final ApiHelper.ResultCallback callback) {
        starGroup.getUsers().remove(new Long(contact.userId));
        if (listener != null)
            listener.onFriendsChanged();
        callback.onResult(true, 200, null);
        saveStars();
    }

    /**
     * Sends the full star list as a JSON array string under the "Starlist" user data key. No
     * callback is given, so an upload failure is not reported.
     */
    public final void saveStars() {
        Iterator<Long> it = starGroup.getUsers().iterator();
        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            long uid = it.next();
            array.add(uid);
        }
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Key", "Starlist");
        params.put("Value", array.toString());
        ApiHelper.getInstance().sendRequest("/api/User/SetUserData",
                params, true, false, null);
    }

    /**
     * Requests the "Starlist" value with Ver -1, which the versioned fetches also use to mean
     * nothing cached. A present value replaces the local set, and a null parse leaves the set
     * empty.
     */
    public final void loadStars() {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Key", "Starlist");
        params.put("Ver", -1);
        ApiHelper.getInstance().sendRequest("/api/User/GetUserData",
                params, true, false, new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        if (succeeded && result != null && result.containsKey("Value")) {
                            try {
                                JSONArray list = JSONArray.parseArray(result.getString("Value"));
                                starGroup.getUsers().clear();
                                if (list != null)
                                    for (int i = 0; i < list.size(); i++) {
                                        starGroup.getUsers().add(list.getLong(i));
                                    }
                                if (listener != null)
                                    listener.onFriendsChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Server-first: the local blacklist changes only after the request succeeds.
     */
    public final void addBlacklist(final Contact contact, final ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Target", contact.userId);
        ApiHelper.getInstance().sendRequest("/api/Friendships/AddBlacklist", params, true, false,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        return onAddBlacklistResult(contact, callback, succeeded, errorCode, result);
                    }
                });
    }

    /**
     * On success the id is added to the blacklist set only, so any friend group membership stays.
     * The callback is forwarded the raw result either way.
     */
    public final boolean onAddBlacklistResult(Contact contact, ApiHelper.ResultCallback callback, boolean succeeded, int errorCode, JSONObject result) {
        if (succeeded) {
            blacklistGroup.getUsers().add(new Long(contact.userId));
            if (listener != null)
                listener.onFriendsChanged();
        }
        if (callback != null)
            callback.onResult(succeeded, errorCode, result);
        return true;
    }

    public final void removeBlacklist(final Contact contact, final ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Target", contact.userId);
        ApiHelper.getInstance().sendRequest("/api/Friendships/RemoveBlacklist", params, true, false,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        // On success the id is removed from the blacklist set only; the caller's
                        // callback always gets the raw result.
                        if (succeeded) {
                            blacklistGroup.getUsers().remove(new Long(contact.userId));
                            if (listener != null)
                                listener.onFriendsChanged();
                        }
                        if (callback != null)
                            callback.onResult(succeeded, errorCode, result);
                        return true;
                    }
                });
    }

    /**
     * Sends the friend's id with Unfriend set to 1; local state changes in onRemoveFriendResult.
     */
    public final void removeFriend(final Contact contact, final ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Friend", contact.userId);
        params.put("Unfriend", 1);
        ApiHelper.getInstance().sendRequest("/api/Friendships/RemoveFriend", params, true, false,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        return onRemoveFriendResult(contact, callback, succeeded, errorCode, result);
                    }
                });
    }

    /**
     * On success the user leaves friendsGroup only, not custom groups, and their user-message
     * session is removed from the recent list.
     */
    public final boolean onRemoveFriendResult(Contact contact, ApiHelper.ResultCallback callback, boolean succeeded, int errorCode, JSONObject result) {
        if (succeeded) {
            friendsGroup.getUsers().remove(new Long(contact.userId));
            RecentMessageManager.getInstance().removeMessage(Message2.SessionType.USER_MESSAGE, contact.userId);
            if (listener != null)
                listener.onFriendsChanged();
        }
        if (callback != null)
            callback.onResult(succeeded, errorCode, result);
        return true;
    }

    /**
     * Gets the last parsed contact, or null when the request failed or parsing threw.
     */
    public interface UserInfoCallback {
        void onUserInfo(boolean succeeded, Contact contact);
    }

    /**
     * Parses each returned info, adds users found in no list to ungroupedFriends and notifies per
     * contact. The callback gets the last contact, which is null if "Infos" is empty even though
     * success is reported.
     */
    public final void fetchUserInfo(long userId, final UserInfoCallback callback) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("UID", userId);
        ApiHelper.getInstance().sendRequest("/api/User/GetBaseShowInfo", params, true, false,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        if (succeeded && result != null) {
                            {

                                result.toString();
                                Logger2.ignoreEvent();
                                Contact contact = null;
                                try {
                                    JSONArray infos = result.getJSONArray("Infos");
                                    for (int i = 0; i < infos.size(); i++) {
                                        JSONObject item = infos.getJSONObject(i);
                                        contact = getMemberStore().parseUser(item);
                                        addUnlistedFriend(contact);
                                        if (listener != null)
                                            listener.onUserUpdated(contact);
                                    }
                                    if (callback != null)
                                        callback.onUserInfo(true, contact);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null)
                                        callback.onUserInfo(false, null);
                                    return false;
                                }

                            }

                        } else {
                            if (callback != null)
                                callback.onUserInfo(false, null);
                        }
                        return true;
                    }
                });
    }

    /**
     * Same handling as fetchUserInfo, but the id is sent as a string and the third sendRequest
     * argument is false.
     */
    public final void fetchUserInfoByUid(String uid, final UserInfoCallback callback) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("UID", uid);
        ApiHelper.getInstance().sendRequest("/api/User/GetBaseShowInfo", params, false, false,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        if (succeeded && result != null) {
                            {

                                result.toString();
                                Logger2.ignoreEvent();
                                Contact contact = null;
                                try {
                                    JSONArray infos = result.getJSONArray("Infos");
                                    for (int i = 0; i < infos.size(); i++) {
                                        JSONObject item = infos.getJSONObject(i);
                                        contact = getMemberStore().parseUser(item);
                                        addUnlistedFriend(contact);
                                        if (listener != null)
                                            listener.onUserUpdated(contact);
                                    }
                                    if (callback != null)
                                        callback.onUserInfo(true, contact);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null)
                                        callback.onUserInfo(false, null);
                                    return false;
                                }

                            }

                        } else {
                            if (callback != null)
                                callback.onUserInfo(false, null);
                        }
                        return true;
                    }
                });
    }

    /**
     * Type 0 matches user remarks as read by fetchRemarks. A null remark is sent as "" but stored
     * as null locally on success.
     */
    public final void updateRemark(final Contact contact, final String remark, final ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap(1);
        params.put("Target", contact.userId);
        params.put("Remark", remark == null ? "" : remark);
        params.put("Type", 0);
        ApiHelper.getInstance().sendRequest("/api/user/UpdateRemark", params, true, false,
                new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean succeeded, int errorCode, JSONObject result) {
                        return onRemarkResult(contact, remark, callback, succeeded, errorCode, result);
                    }
                });
    }

    public final boolean onRemarkResult(Contact contact, String remark, ApiHelper.ResultCallback callback, boolean succeeded, int errorCode, JSONObject result) {
        if (succeeded) {
            contact.setRemark(remark);
        }
        if (callback != null)
            callback.onResult(succeeded, errorCode, result);
        return true;
    }

    /**
     * Adds the contact to ungroupedFriends only if no structure, blacklist, star, friends or
     * custom group already holds them, so each user appears in one of these places.
     */
    public final void addUnlistedFriend(Contact contact) {
        if (allStructure.hasUser(contact))
            return;
        if (blacklistGroup.hasUser(contact))
            return;
        if (starGroup.hasUser(contact))
            return;
        if (friendsGroup.hasUser(contact))
            return;
        for (UserGroup g : customGroups) {
            if (g.hasUser(contact))
                return;
        }
        ungroupedFriends.addUser(contact);

    }

    /**
     * Prefixes a name with the MD5 hex of the login server and API server URLs, plus the user id.
     * The same user on another server pair, or another user, gets separate files, such as
     * "<hash>_42_friends.bin".
     */
    private String getStateFileName(String name) {
        String prefix = HashUtils.md5String(AppConfig.getLoginServerUrl(context) + '_' + ApiHelper.getInstance().serverUrl) + "_" + LoginSession.getInstance().userId + "_";
        return prefix + name;
    }

    /**
     * Renames the current file to the backup name, deleting an older backup first, so the next
     * write cannot destroy the only readable copy.
     */
    private void backupFile(String name) {
        File file = new File(context.getFilesDir() + "/" + getStateFileName(name));
        if (file.exists()) {
            File backupFile = new File(file.getAbsoluteFile() + STATE_FILE_BACKUP);
            if (backupFile.exists())
                backupFile.delete();
            file.renameTo(backupFile);
        }
    }

    /**
     * Callbacks are invoked from whatever thread runs the request callbacks or handlers. isOnline
     * gates the delayed structure rebuilds.
     */
    public interface ContactListener {
        void onFriendsChanged();

        boolean isOnline();

        void onGroupsChanged();

        void onUserUpdated(Contact contact);

        void onStructureChanged();

        void onJoinTeamsChanged();

        void onStatusChanged();
    }


    @Override
    public final boolean save(SharedPreferences preferences, Context context) {
        long startTime = SystemClock.elapsedRealtime();
        Logger2.ignoreEvent();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(STATE_VERSION, CONTACTS_VERSION);
            editor.putString(STATE_GROUP_VERSION, friendGroupVersion);
            editor.putString(STATE_FRIEND_VERSION, friendsVersion);
            editor.putString(STATE_BLACKLIST_VERSION, blacklistVersion);
            editor.putLong(STATE_BRANCH_VERSION, branchVersion);
            editor.putLong(STATE_BRANCH_INFO_VERSION, branchInfoVersion);
            editor.putLong(STATE_TEAM_VERSION, teamVersion);
            editor.putLong(STATE_STATUS_VERSION, statusVersion);
            editor.putLong(STATE_REMARK_VERSION, remarksVersion);
            editor.putLong(STATE_STRUCTURE_VERSION, structureVersion);
            editor.putLong(STATE_TEAM_STATUS_VERSION, teamStatusVersion);

            // These counts let load detect state files that no longer match the recorded values.
            editor.putLong(STATE_DEFAULT_GROUP_COUNT, friendsGroup.getCount());
            editor.putLong(STATE_CUSTOM_GROUP_COUNT, customGroups.size());
            editor.putLong(STATE_STRUCTURE_COUNT, structure.getCount());


            backupFile(STATE_FRIEND_FILENAME);
            {
                FileOutputStream fos = context.openFileOutput(getStateFileName(STATE_FRIEND_FILENAME), Context.MODE_PRIVATE);
                try {
                    // The write order must match the read order in load; deviceGroup and starGroup
                    // come last so older files without them can still be read.
                    ObjectOutputStream of = new ObjectOutputStream(fos);
                    of.writeObject(friendsGroup);
                    of.writeObject(customGroups);
                    of.writeObject(blacklistGroup);
                    of.writeObject(ungroupedFriends);
                    of.writeObject(deviceGroup);
                    of.writeObject(starGroup);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }

            {
                backupFile(STATE_STRUCTURE_FILENAME);
                FileOutputStream fos = context.openFileOutput(getStateFileName(STATE_STRUCTURE_FILENAME), Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream of = new ObjectOutputStream(fos);
                    of.writeObject(structure);
                    of.writeObject(myTeamIds);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }

            {
                backupFile(STATE_TEAM_FILENAME);
                FileOutputStream fos = context.openFileOutput(getStateFileName(STATE_TEAM_FILENAME), Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream of = new ObjectOutputStream(fos);
                    of.writeObject(defaultTeams);
                    of.writeObject(ungroupedTeams);
                    of.writeObject(teamGroups);
                    of.writeObject(allTeams);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        new StringBuilder("saveState use time ").append(SystemClock.elapsedRealtime() - startTime);
        Logger2.ignoreEvent();
        return true;
    }

    @Override
    public final boolean load(SharedPreferences preferences, Context context) {
        stateVersion = preferences.getLong(STATE_VERSION, 0);
        if (stateVersion < CONTACTS_VERSION) {
            resetState();
            return false;
        }
        try {
            // Each file is read from its current copy, then its backup, then the older user-id based name.
            for (int k = 0; k <= 2; k++) {
                FileInputStream fis = null;
                try {
                    // Attempt 2 opens the name made of only the user id and the base name, without
                    // the server hash.
                    fis = context.openFileInput(k == 2 ? (LoginSession.getInstance().userId + "_" + STATE_FRIEND_FILENAME) : (getStateFileName(STATE_FRIEND_FILENAME) + (k > 0 ? STATE_FILE_BACKUP : "")));
                    ObjectInputStream oi = new ObjectInputStream(fis);
                    friendsGroup = (UserGroup) oi.readObject();
                    customGroups = (ArrayList) oi.readObject();
                    blacklistGroup = (UserGroup) oi.readObject();
                    ungroupedFriends = (UserGroup) oi.readObject();
                    // The device and star groups are optional at the end of the stream; if they
                    // are missing, the current values are kept.
                    try {
                        deviceGroup = (UserGroup) oi.readObject();
                    } catch (Exception ee) {
                    }
                    try {
                        starGroup = (UserGroup) oi.readObject();
                    } catch (Exception ee) {
                    }
                    fis.close();
                    break;
                } catch (Exception ee) {
                    ee.printStackTrace();
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ce) {
                        }
                    }
                    // Only a failure on the last attempt propagates, ending the load in the outer
                    // catch.
                    if(k > 1)
                        throw ee;
                }
            }
            for (int k = 0; k <= 2; k++) {
                FileInputStream fis = null;
                try {
                    fis = context.openFileInput(k == 2 ? (LoginSession.getInstance().userId + "_" + STATE_STRUCTURE_FILENAME) : (getStateFileName(STATE_STRUCTURE_FILENAME) + (k > 0 ? STATE_FILE_BACKUP : "")));
                    ObjectInputStream oi = new ObjectInputStream(fis);
                    structure = (Organization) oi.readObject();
                    myTeamIds = (List<Long>) oi.readObject();

                    fis.close();
                    break;
                } catch (Exception ee) {
                    ee.printStackTrace();
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ce) {
                        }
                    }
                    if(k > 1)
                        throw ee;
                }
            }

            for (int k = 0; k <= 2; k++) {
                FileInputStream fis = null;
                try {
                    fis = context.openFileInput(k == 2 ? (LoginSession.getInstance().userId + "_" + STATE_TEAM_FILENAME) : (getStateFileName(STATE_TEAM_FILENAME) + (k > 0 ? STATE_FILE_BACKUP : "")));
                    ObjectInputStream oi = new ObjectInputStream(fis);
                    defaultTeams = (Group) oi.readObject();
                    ungroupedTeams = (Group) oi.readObject();
                    teamGroups = (ArrayList) oi.readObject();
                    try {
                        // allTeams is optional at the end of the team file and becomes an empty
                        // Group when absent.
                        allTeams = (Group) oi.readObject();
                    } catch (Exception ee) {
                        allTeams = new Group();
                    }
                    fis.close();
                    break;
                } catch (Exception ee) {
                    ee.printStackTrace();
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ce) {
                        }
                    }
                    if(k > 1)
                        throw ee;
                }
            }
            friendGroupVersion = preferences.getString(STATE_GROUP_VERSION, "");
            friendsVersion = preferences.getString(STATE_FRIEND_VERSION, "");
            blacklistVersion = preferences.getString(STATE_BLACKLIST_VERSION, "");
            branchVersion = preferences.getLong(STATE_BRANCH_VERSION, -1);
            branchInfoVersion = preferences.getLong(STATE_BRANCH_INFO_VERSION, -1);
            teamVersion = preferences.getLong(STATE_TEAM_VERSION, -1);
            statusVersion = preferences.getLong(STATE_STATUS_VERSION, -1);
            remarksVersion = preferences.getLong(STATE_REMARK_VERSION, -1);
            structureVersion = preferences.getLong(STATE_STRUCTURE_VERSION, -1);
            teamStatusVersion = preferences.getLong(STATE_TEAM_STATUS_VERSION, -1);

            // Consistency checks after reading: an empty structure or a count that differs from
            // the recorded one invalidates that version. For example, a saved friend count of 12
            // with 10 loaded sets friendGroupVersion to "", so the next checkVersions refetches
            // friends.
            if (structure.getCount() == 0)
                structureVersion = -1;
            if (friendsGroup.getCount() != preferences.getLong(STATE_DEFAULT_GROUP_COUNT, -1))
                friendGroupVersion = "";
            if (customGroups.size() != preferences.getLong(STATE_CUSTOM_GROUP_COUNT, -1))
                friendGroupVersion = "";
            if (structure.getCount() != preferences.getLong(STATE_STRUCTURE_COUNT, -1))
                structureVersion = -1;
            // Applied because the deserialized groups are new objects.
            applyGroupIds();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.writeLog(context, "Contacts loadState", e.toString());
            resetState();
            return false;
        }
    }

    /**
     * Resets every cached version to none and marks state as current. In-memory groups are left as
     * they are, and the following fetches replace them.
     */
    private void resetState() {
        stateVersion = CONTACTS_VERSION;
        friendGroupVersion = "";
        friendsVersion = "";
        blacklistVersion = "";
        branchVersion = -1;
        structureVersion = -1;
        branchInfoVersion = -1;
        teamVersion = -1;
        statusVersion = -1;
        remarksVersion = -1;
        friendGroupVersion = "";
        friendGroupVersion = "";
        branchVersion = -1;
        teamStatusVersion = -1;
    }

    @Override
    public final boolean isReady(SharedPreferences preferences, Context context) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(STATE_GROUP_VERSION);
        editor.remove(STATE_FRIEND_VERSION);
        editor.remove(STATE_BLACKLIST_VERSION);
        editor.remove(STATE_BRANCH_VERSION);
        editor.remove(STATE_BRANCH_INFO_VERSION);
        editor.remove(STATE_TEAM_VERSION);
        editor.remove(STATE_STATUS_VERSION);
        editor.remove(STATE_TEAM_STATUS_VERSION);
        editor.remove(STATE_REMARK_VERSION);
        editor.remove(STATE_STRUCTURE_VERSION);
        editor.commit();
        this.myTeamIds.clear();
        structure.clear();
        allStructure.clear();
        myStructure.clear();
        starGroup.clear();
        friendGroupVersion = "";
        friendsVersion = "";
        blacklistVersion = "";
        branchVersion = -1;
        structureVersion = -1;
        branchInfoVersion = -1;
        teamVersion = -1;
        statusVersion = -1;
        remarksVersion = -1;
        teamStatusVersion = -1;
        return true;
    }
}
