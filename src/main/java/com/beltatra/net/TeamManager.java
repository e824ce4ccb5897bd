/*
 * Singleton that keeps the app's local view of teams in step with the server. Request methods
 * build a parameter map, send it through ApiHelper and hand the reply to a callback that updates
 * the cached Team, saves it with saveTeam and broadcasts through context. Member and organization
 * data come from fetchMembers or fetchBatchMembers and are applied by applyMembers. Team cards are
 * stored as JSON in private preferences and checked with the server at most once every five
 * seconds.
 */
package com.beltatra.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.TeamCache;
import com.beltatra.db.TeamDatabase;
import com.beltatra.db.TeamDeleteTask;
import com.beltatra.db.UserCache;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.OrgProfile;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.model.UserIdentities;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kxh.vstyle.cn.R;

import net.sqlcipher.database.SQLiteDatabase;

@SuppressWarnings({"deprecation"})
public final class TeamManager {
    // Keys that createDiscussion writes into the reply before passing it on: RESULT_ID holds the
    // new team ID and RESULT_TAG a localized failure message.
    public static final String RESULT_ID = "resultID";
    public static final String RESULT_TAG = "resultTag";
    // Name of the private preferences file; the three field names below are the keys inside each
    // stored card JSON.
    private static final String TEAM_CARD_INFO = "teamCardInfo";
    private static final String TEAM_CARD_FIELD_VERSION = "version";
    private static final String TEAM_CARD_FIELD_INFO = "cardInfo";
    private static final String TEAM_CARD_FIELD_GET_DATE = "cardInfoGetDate";
    // preferences and context are both set by initPreferences; the methods that broadcast, load
    // strings or read cards rely on them.
    public SharedPreferences preferences;
    public Context context;
    // Created eagerly when the class loads, so getInstance never returns null.
    private static TeamManager instance = new TeamManager();
    // pendingCount and updateCount track batch member downloads: resetCounters stores the expected
    // total and zeroes the progress, and each applied team increments updateCount.
    public AtomicInteger pendingCount;
    public AtomicInteger updateCount;
    private Contact memberHelper;

    private TeamManager() {
        pendingCount = new AtomicInteger(0);
        updateCount = new AtomicInteger(0);
        memberHelper = new Contact();
    }

    public static TeamManager getInstance() {
        return instance;
    }


    // Stores the context used for broadcasts and string lookups, and opens the private
    // teamCardInfo preferences file.
    private void initPreferences(Context c) {
        context = c;
        preferences = context.getSharedPreferences(TEAM_CARD_INFO, Context.MODE_PRIVATE);
    }

    // Writes a team row only when something changed. It skips a null team, a blank name, or a team
    // that applyMembers has locked. Only the changed columns go into the row, and teamID is added
    // only for a new row. For example, a renamed team whose info JSON is unchanged updates just
    // the name, short name, pinyin and order columns.
    public static void saveTeam(Team team) {
        TeamCache teamCache = TeamCache.getInstance();
        if (team == null || team.getName() == null || team.getName().length() == 0 || team.isLockSaveDB()) {
            return;
        }

        // the MD5 is compared before and after serializing
        String oldMD5 = team.getLastInfoMD5();
        String json = team.toJSONString();

        if (team.isNameChanged() || !oldMD5.equals(team.getLastInfoMD5())) {
            TeamDatabase dbHelper = teamCache.getDbHelper();
            // Every write happens under the database helper's write lock, which the finally block
            // releases even if the insert or update throws.
            dbHelper.lockWrite();
            try {

                boolean isNew = !teamCache.existsTeam(team.getId());

                ContentValues cv = new ContentValues();
                if (isNew) {
                    cv.put("teamID", team.getId());
                }

                if (!oldMD5.equals(team.getLastInfoMD5())) {
                    cv.put("teamInfo", json);
                }

                if (team.isNameChanged()) {
                    cv.put("teamName", team.getName());
                    cv.put("teamShortName", team.getShortName());
                    cv.put("teamPinyin", team.getNamePinYin());
                    cv.put("teamOrder", team.getOrder());
                }

                SQLiteDatabase db = dbHelper.openWritable();

                if (isNew) {
                    try {
                        // If the insert throws, the same values are applied as an update to the
                        // row with this team ID.
                        db.insert("team", null, cv);
                    } catch (Exception e) {
                        db.update("team", cv, "teamID = ?", new String[]{String.valueOf(team.getId())});
                    }
                } else {
                    db.update("team", cv, "teamID = ?", new String[]{String.valueOf(team.getId())});
                }

                // The flag is cleared only after the write, so if the write throws, the name
                // columns are written again on the next save.
                team.setNameChanged(false);

            } finally {
                dbHelper.unlockWrite();
            }
        }
    }

    private static void releaseInstance() {
    }

    // Chooses the label. A team in the ungrouped list is a discussion, even when its type is
    // CLASS. Otherwise CLASS gives the school class label and every other type gives the group
    // label.
    private String getTeamTypeName(Team team) {
        if (ContactManager.getInstance().getUngroupedTeams().getTeams().contains(team.getId())) {
            return context.getString(R.string.discussion);
        } else if (team.getType() == Team.TeamType.CLASS) {
            return context.getString(R.string.school_class);
        } else {
            return context.getString(R.string.group);
        }
    }


    // A team counts as joined when its ID is in the contact manager's ungrouped team list.
    public static boolean isJoinedTeam(Team team) {
        return ContactManager.getInstance()
                             .getUngroupedTeams()
                             .getTeams()
                             .contains(team.getId());
    }

    // checkMembersVersions passes false and checks the result for null; parseTeam and
    // createDiscussion pass true.
    public static Team getTeam(long teamID, boolean createIfMiss) {
        return TeamCache.getInstance().getOrCreateTeam(teamID, createIfMiss);

    }

    public static void clearCache() {
        TeamCache teamCache = TeamCache.getInstance();
        // Both maps are cleared under the same lock that deleteTeam holds when it removes a team
        // from them.
        synchronized (teamCache.lock) {
            teamCache.cache.evictAll();
            teamCache.weakRefs.clear();
        }
    }

    public static void clearRemarks() {
        TeamCache teamCache = TeamCache.getInstance();
        // Only teams still reachable through their weak references get their remark cleared;
        // collected teams are skipped.
        for (int i = 0; i < teamCache.weakRefs.size(); i++) {
            WeakReference<Team> teamRef = teamCache.weakRefs.valueAt(i);
            if (teamRef != null && teamRef.get() != null) {
                teamRef.get().setRemark("");
            }
        }
    }

    // Fills a cached team (created if absent) from a server team object, using defaults for
    // missing keys: 0 for numbers, empty text, false for Certified, the TEAM type and a null
    // location. It then saves the team. A Creater value of 1 makes the logged-in user the owner.
    // On a JSONException the trace is printed and the team filled so far is returned, or null if
    // the lookup itself threw.
    public static Team parseTeam(JSONObject json) {
        Team team = null;
        try {
            team = getTeam(json.getLong("ID"), true);
            if (json.getLong("Creater") == 1) {
                LoginSession session = LoginSession.getInstance();
                team.setOwner(session.getCurrentUser().userId);
            }
            team.setNumber(json.containsKey("Number") ? json.getLong("Number") : 0);
            team.setName(json.getString("Name"));
            team.setSchoolId(json.containsKey("SchoolID") ? json.getLong("SchoolID") : 0);
            team.setSchoolName(json.containsKey("SchoolName") ? json.getString("SchoolName") : "");
            team.setCertified(
                    json.containsKey("Certified") ? json.getBoolean("Certified") : false);
            team.setType(json.containsKey("OrgType") ? Team.TeamType.valueOf(
                    json.getIntValue("OrgType")) : Team.TeamType.TEAM);
            team.setIdentity(json.containsKey("Identity") ? json.getString("Identity") : "");
            team.setLocation(
                    json.containsKey("Address") ? PoiLocation.fromJSONObject(json.getString("Address"))
                            : null);
            team.setPhoto(json.containsKey("Photo") ? json.getString("Photo") : "");
            team.setMaxMembers(json.containsKey("MaxMember") ? json.getIntValue("MaxMember") : 0);
            team.setPosition(json.containsKey("Order") ? json.getDouble("Order") : 0);
            saveTeam(team);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return team;
    }

    // Preference key for a team's card; for example, team 42 gives team_card_42.
    public static String teamCardKey(long teamID) {
        return "team_card_" + teamID;
    }

    // Serializes a card as version, cardInfo and, when a date is set, cardInfoGetDate;
    // parseCardInfo reads the same keys back.
    private static String cardInfoToJson(OrgProfile cardInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put(TEAM_CARD_FIELD_VERSION, cardInfo.id);
            json.put(TEAM_CARD_FIELD_INFO, cardInfo.data);
            if (cardInfo.createDate != null) {
                json.put(TEAM_CARD_FIELD_GET_DATE, cardInfo.createDate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    // Rebuilds a card from stored JSON. Keys that are absent leave the new OrgProfile's defaults,
    // and any exception sets the id to -1, which getCardInfo then sends as InfoVer.
    public static OrgProfile parseCardInfo(String json) {
        OrgProfile cardInfo = new OrgProfile();
        try {
            JSONObject parsed = JSON.parseObject(json);
            if (parsed != null) {
                if (parsed.containsKey(TEAM_CARD_FIELD_VERSION)) {
                    cardInfo.setId(parsed.getLong(TEAM_CARD_FIELD_VERSION));
                }
                if (parsed.containsKey(TEAM_CARD_FIELD_INFO)) {
                    cardInfo.setData(parsed.getJSONObject(TEAM_CARD_FIELD_INFO));
                }
                if (parsed.containsKey(TEAM_CARD_FIELD_GET_DATE)) {
                    cardInfo.createDate = parsed.getDate(TEAM_CARD_FIELD_GET_DATE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardInfo.setId(-1);
        }
        return cardInfo;
    }

    // Writes synchronously with commit, so the card is stored before TeamCardInfoCallback sends
    // its broadcast.
    void saveCardInfo(long teamID, OrgProfile cardInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        String json = cardInfoToJson(cardInfo);
        editor.putString(teamCardKey(teamID), json);
        editor.commit();
    }

    // Removes a team from every local place. It drops the team from both cache maps under the
    // cache lock and queues a TeamDeleteTask for the database on the cache's executor. It removes
    // the team from the default, ungrouped and grouped team lists and, inside a batch, from the
    // recent sessions. Finally it sets the contact manager's teamVersion to -1 and broadcasts
    // teamReady.
    public final void deleteTeam(Team team) {
        TeamCache teamCache = TeamCache.getInstance();
        if (team != null) {
            synchronized (teamCache.lock) {
                teamCache.cache.remove(team.getId());
                teamCache.weakRefs.remove(team.getId());
            }

            if (team != null) {
                TeamDatabase dbHelper = teamCache.getDbHelper();
                teamCache.executor.execute(new TeamDeleteTask(teamCache, dbHelper, team));
            }
        }
        ContactManager.getInstance().getDefaultTeams().delTeam(team);
        ContactManager.getInstance().getUngroupedTeams().delTeam(team);
        for (int i = 0; i < ContactManager.getInstance().teamGroups.size(); i++) {
            ContactManager.getInstance().teamGroups.get(i).delTeam(team);
        }
        ContactManager.getInstance().teamVersion = -1;
        RecentMessageManager.getInstance().beginBatch();
        try {
            RecentMessageManager.getInstance()
                                .removeMessage(Message2.SessionType.TEAM_MESSAGE, team.getId());
        } finally {
            RecentMessageManager.getInstance().endBatch();
        }
        Intent intent = new Intent(BroadcastActions.teamReady());
        context.sendBroadcast(intent);
        RecentMessageManager.getInstance().removeMessage(Message2.SessionType.TEAM_MESSAGE, team.getId());
    }

    // Returns the stored card at once; when update is set it may also ask the server. A request
    // goes out when the card has no fetch date, or when that date is 5000 ms or more from now;
    // Math.abs also covers a date in the future. For example, a card fetched 3 s ago sends
    // nothing, while one fetched 6 s ago sends TeamID with InfoVer set to the stored id.
    // TeamCardInfoCallback then updates this same OrgProfile object.
    public final OrgProfile getCardInfo(long teamId, boolean update) {
        String json = preferences.getString(teamCardKey(teamId), "");

        OrgProfile cardInfo = parseCardInfo(json);

        if (update && (cardInfo.createDate == null || Math.abs(new Date().getTime() - cardInfo.createDate
                                                                                              .getTime()) >= 5L * 1000)) {

            HashMap<String, Object> cardInfoParameters = new HashMap<String, Object>(2);
            cardInfoParameters.put("TeamID", teamId);
            cardInfoParameters.put("InfoVer", cardInfo.id);
            ApiHelper.getInstance()
                     .sendRequest("/api/Team/GetMobileCardTeamInfo", cardInfoParameters,
                             true, false, new TeamCardInfoCallback(this, cardInfo, teamId));
        }

        return cardInfo;
    }

    // Starts a two-step photo change. The file is uploaded under teams/<id>/photos/<md5>.jpg; for
    // example, team 7 with MD5 abc gives teams/7/photos/abc.jpg. Only after that upload succeeds
    // does PhotoUploadCallback fill params and register the photo with the team.
    public final void uploadPhoto(Team team, String md5, String photoPath, ApiHelper.ResultCallback callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        final String remotePath = "teams/" + team.getId() + "/photos/" + md5 + ".jpg";
        ApiHelper.getInstance()
                .addUpload("", md5, null, remotePath, null, photoPath, null, ApiHelper.UploadType.MD5, new PhotoUploadCallback(this, callback, params, team, md5, remotePath));
    }

    // Saves the bitmap as a JPEG and uploads it as the team's photo under the file's MD5.
    public final void updateHeadImage(Team team, Bitmap bitmap, ApiHelper.ResultCallback callback) {
        File file = AppStorage.getInstance().newImageFile();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The image is written as a JPEG at quality 90, and the stream is closed before
            // hashing, so the MD5 covers the finished file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            // On a write failure the caller gets success false, status 0 and no reply, and no
            // upload starts.
            callback.onResult(false, 0, null);
            return;
        }
        uploadPhoto(team, HashUtils.md5OfFile(file.getPath()), file.getPath(), callback);
    }

    // Same five-second throttle and request as getCardInfo with update set, applied to a card the
    // caller already holds.
    private void refreshCardInfo(long teamId, OrgProfile cardInfo) {

        if (cardInfo.createDate == null || Math.abs(new Date().getTime() - cardInfo.createDate.getTime()) >= 5L * 1000) {
            HashMap<String, Object> cardInfoParameters = new HashMap<String, Object>(2);
            cardInfoParameters.put("TeamID", teamId);
            cardInfoParameters.put("InfoVer", cardInfo.id);
            ApiHelper.getInstance()
                     .sendRequest("/api/Team/GetMobileCardTeamInfo", cardInfoParameters,
                             true, false, new TeamCardInfoCallback(this, cardInfo, teamId));
        }
    }

    // Coordinates are sent as the location's Baidu latitude and longitude. The local team keeps
    // its old location until SetAddressCallback sees a successful reply.
    public final void setTeamAddress(Team team, PoiLocation location, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("TeamID", team.getId());
        params.put("Lat", location.getBaiduLat());
        params.put("Lng", location.getBaiduLng());
        params.put("Address", location.getAddress());
        params.put("Name", location.getName());
        params.put("City", location.getCity());
        ApiHelper.getInstance().sendRequest("/api/Team/SetTeamAddress", params, true, false, new SetAddressCallback(this, team, location, func));
    }

    // On success, QuitTeamCallback deletes the team locally through deleteTeam.
    private void quitTeam(Team team, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("TeamID", team.getId());
        ApiHelper.getInstance().sendRequest("/api/Team/QuitTeam", params, true, false, new QuitTeamCallback(this, team, func));
    }

    // DisbandTeamCallback treats a reply with Result 0 as a failure; any other successful reply
    // deletes the team locally.
    private void disbandTeam(Team team, String password, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Password", password);
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/DisbandTeam", params, true, false, new DisbandTeamCallback(this, func, team));
    }

    // Creates a discussion with the given members. User IDs are joined with commas; for example,
    // users 5, 9 and 12 give 5,9,12. The counter starts at 1, so a comma goes before every ID
    // except the first.
    public final void createDiscussion(final String name, final List<Contact> contacts, final ApiHelper.ResultCallback callback) {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (Contact contact : contacts) {
            if (i > 1) {
                sb.append(",");
            }
            sb.append(String.valueOf(contact.userId));
            i++;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Name", name);
        params.put("Users", sb.toString());
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/CreateDiscussion", params, true, false,
                         new ApiHelper.ResultCallback() {
                             @Override
                             public final boolean onResult(boolean success, int statusCode, JSONObject json) {
                                 if (success) {
                                     try {
                                         // Result 1 means the discussion was created. It is built
                                         // locally as a team with group ID -1, owned by the
                                         // current user and named as requested. It is saved, added
                                         // to the ungrouped list and given a recent session before
                                         // the new ID is put into the reply.
                                         if (json.getIntValue("Result") == 1) {
                                             long id = json.getLong("ID");
                                             Team team = getTeam(id, true);
                                             team.setGroupID(-1);
                                             team.setId(id);
                                             context.getApplicationContext();
                                             team.setOwner(LoginSession.getInstance().getCurrentUser().userId);
                                             team.setName(name);
                                             saveTeam(team);
                                             context.getApplicationContext();
                                             IMClientApplication.getContactManager()
                                                                .getUngroupedTeams()
                                                                .addTeam(team);
                                             context.getApplicationContext();
                                             IMClientApplication.getRecentMessageManager()
                                                                .beginBatch();
                                             try {
                                                 context.getApplicationContext();
                                                 IMClientApplication.getRecentMessageManager()
                                                                    .updateTeamMessage(team);
                                             } finally {
                                                 context.getApplicationContext();
                                                 IMClientApplication.getRecentMessageManager()
                                                                    .endBatch();
                                             }
                                             json.put(RESULT_ID, id);
                                         } else {
                                             // Result -1 gets the too-many-discussions message and
                                             // any other value gets the generic failure message.
                                             // Both are stored under RESULT_TAG, and success is
                                             // turned false so the caller treats the reply as a
                                             // failure.
                                             if (json.getIntValue("Result") == -1) {
                                                 json.put(RESULT_TAG,
                                                         context.getString(R.string.too_many_discussion));
                                             } else {
                                                 json.put(RESULT_TAG,
                                                         context.getString(R.string.create_discussion_fail));
                                             }
                                             success = false;
                                         }
                                     } catch (JSONException e) {
                                         e.printStackTrace();
                                         // A reply that cannot be read is also reported as a
                                         // failure, with the same reply object.
                                         success = false;
                                     }
                                 }
                                 if (callback != null) {
                                     callback.onResult(success, statusCode, json);
                                 }
                                 return true;
                             }
                         });

    }

    // Same comma join as createDiscussion, here with the counter starting at 0.
    public final void inviteMembers(final Team team, final List<Contact> contacts, final ApiHelper.ResultCallback callback) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (Contact contact : contacts) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(String.valueOf(contact.userId));
            i++;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Users", sb.toString());
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/InviteJoin", params, true, false, new ApiHelper.ResultCallback() {
                     @Override
                     public final boolean onResult(boolean success, int statusCode, JSONObject json) {
                         if (success) {
                             // The local member list is extended only for a joined team, and its
                             // letter sections are cleared because they were built from the old
                             // list. fetchJoinTeams then reloads the joined teams from the server
                             // in either case.
                             if (isJoinedTeam(team)) {
                                 for (Contact contact : contacts) {
                                     team.getMemberList().add(contact.userId);
                                 }
                                 team.setLetterSections(null);
                             }
                             context.getApplicationContext();
                             IMClientApplication.getContactManager()
                                                .fetchJoinTeams(false);
                         }

                         if (callback != null) {
                             callback.onResult(success, statusCode, json);
                         }
                         return true;
                     }
                 });
    }


    // The new name is applied locally and saved only after the server accepts it; teamReady is
    // then broadcast.
    public final void updateTeamName(final Team team, final String name, final ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Name", name);

        ApiHelper.getInstance()
                 .sendRequest("/api/Team/UpdateTeamName", params, true, false, new ApiHelper.ResultCallback() {
                     @Override
                     public final boolean onResult(boolean success, int statusCode, JSONObject json) {
                         if (success) {
                             team.setName(name);
                             saveTeam(team);
                             Intent intent = new Intent(BroadcastActions.teamReady());
                             context.sendBroadcast(intent);
                         }

                         if (callback != null) {
                             callback.onResult(success, statusCode, json);
                         }
                         return true;
                     }
                 });
    }

    // Each member action sends TeamID and the member's user ID; the matching callback changes the
    // local team only when the request succeeds.
    private void kickMember(Team team, Contact member, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Member", member.userId);
        ApiHelper.getInstance().sendRequest("/api/Team/KickMemeber", params, true, false, new KickMemberCallback(this, team, member, func));
    }

    private void setAdmin(Team team, Contact member, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Member", member.userId);
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/SetAdmin", params, true, false, new SetAdminCallback(this, team, member, func));
    }

    private void cancelAdmin(Team team, Contact member, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Member", member.userId);
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/CancelAdmin", params, true, false, new CancelAdminCallback(this, team, member, func));
    }

    // Gag and ungag use one endpoint and differ only in the Gag value, 1 or 0, and in their
    // callbacks.
    private void gagMember(Team team, Contact member, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Member", member.userId);
        params.put("Gag", "1");
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/ChangeMemberGag", params, true, false, new GagMemberCallback(this, team, member, func));
    }

    private void ungagMember(Team team, Contact member, ApiHelper.ResultCallback func) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", team.getId());
        params.put("Member", member.userId);
        params.put("Gag", "0");
        ApiHelper.getInstance()
                 .sendRequest("/api/Team/ChangeMemberGag", params, true, false, new UngagMemberCallback(this, team, member, func));
    }

    // Fills ug from one organization node and recurses into its branches with level + 1, so the
    // root is level 0. The expanded state is copied from the team's current group with the same
    // ID. This works because applyMembers calls this method before setUserGroup replaces the old
    // tree.
    private void parseGroup(Team team, JSONObject json, UserGroup ug, int level) throws JSONException {

        ug.clear();
        ug.setId(json.containsKey("ID") ? json.getLong("ID") : 0);
        ug.setName(json.containsKey("Name") ? json.getString("Name") : "");
        ug.setOrder(json.containsKey("Order") ? json.getDouble("Order") : 0);
        ug.setLevel(level);

        UserGroup existedGroup = team.getGroup(ug.getId());
        if (existedGroup != null) {
            ug.setExpanded(existedGroup.isExpanded());
        }

        // Each post names a user U with an optional duty D and order O; a post without D removes
        // any duty that user had in this group.
        JSONArray members = json.getJSONArray("Posts");
        if (members != null) {
            ArrayList<MemberOrder> temp = new ArrayList<MemberOrder>(members.size());

            for (int m = 0; m < members.size(); m++) {
                JSONObject member = members.getJSONObject(m);
                long userID = member.getLong("U");

                String duties = null;
                if (member.containsKey("D")) {
                    duties = member.getString("D");
                }

                double order = 0;
                if (member.containsKey("O")) {
                    order = member.getDouble("O");
                }

                MemberOrder mb = new MemberOrder();
                mb.userId = userID;
                mb.order = order;
                temp.add(mb);
                if (duties != null) {
                    team.getUserTeamDuties().addDuty(ug.getId(), userID, duties);
                } else {
                    team.getUserTeamDuties().removeDuty(ug.getId(), userID);
                }
            }
            // Members are added in ascending order. Collections.sort is stable, so equal orders
            // keep their JSON order. For example, orders 2.0, 0.5 and 1.0 are added as 0.5, 1.0,
            // 2.0.
            Collections.sort(temp, new Comparator<MemberOrder>() {
                @Override
                public int compare(MemberOrder lhs, MemberOrder rhs) {
                    return lhs.order < rhs.order ? -1 : lhs.order > rhs.order ? 1 : 0;
                }
            });

            for (MemberOrder mp : temp) {
                ug.addUser(mp.userId);
            }
        }

        JSONArray groups = json.getJSONArray("Branchs");
        if (groups != null) {
            for (int m = 0; m < groups.size(); m++) {
                JSONObject subUgJson = groups.getJSONObject(m);

                // Each child is attached before it is parsed, and the children are sorted by Order
                // once all of them are parsed.
                UserGroup subUg = new UserGroup();
                ug.addGroup(subUg);

                parseGroup(team, subUgJson, subUg, level + 1);
            }
            Collections.sort(ug.getGroups(), new Comparator<UserGroup>() {
                @Override
                public int compare(UserGroup lhs, UserGroup rhs) {
                    return lhs.getOrder() < rhs.getOrder() ? -1 : lhs.getOrder() > rhs.getOrder() ? 1 : 0;
                }
            });
        }
    }

    // Compares server versions, keyed by team ID text, with teams already in the cache and fetches
    // members for the teams that differ; uncached teams are ignored. A joined team compares its
    // members version directly. Any other team is force-fetched when it lists more members than
    // its group tree holds; otherwise it compares membersVersion * 31 + orgVersion. For example,
    // versions 4 and 2 give 126, so a server value of 126 needs no fetch.
    private void checkMembersVersions(JSONObject membersVersions) {
        for (String ks : membersVersions.keySet()) {
            try {
                long version = membersVersions.getLong(ks);
                long teamId = Long.parseLong(ks);

                Team team = getTeam(teamId, false);
                if (team != null) {
                    if (isJoinedTeam(team)) {
                        if (team.getMembersVersion() != version) {
                            fetchMembers(team, false, null);
                        }
                    } else {
                        if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                            fetchMembers(team, true, null);
                        } else {
                            if (team.getMembersVersion() * 31 + team.getOrgVersion() != version) {
                                fetchMembers(team, false, null);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                // A bad value for one key is printed, and the loop continues with the next key.
                e.printStackTrace();
            }
        }

    }

    // Starts a new batch: the expected number of teams is stored and the progress count is reset
    // to zero.
    private void resetCounters(int pendingCount) {
        this.pendingCount.set(pendingCount);
        updateCount.set(0);
    }

    // Counts one more finished team and broadcasts downloadingTeams with an empty bundle.
    public final void notifyCountChanged() {
        updateCount.addAndGet(1);
        Intent intent = new Intent(BroadcastActions.downloadingTeams());
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    private int getPendingCount() {
        return pendingCount.get();
    }

    private int getUpdateCount() {
        return updateCount.get();
    }

    // Requests members for several teams in one call. A team that lists more member IDs than its
    // group tree holds has both versions reset to -1 first, which forces full data. Each team is
    // sent as TeamID, MembersVer and OrgVer inside one JSON array string under Teams, and
    // downloadingTeams is broadcast before the request.
    public final void fetchBatchMembers(final ArrayList<Team> teams, final boolean withOrg) {
        JSONArray tvs = new JSONArray();
        for (Team team : teams) {
            if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                team.setMembersVersion(-1);
                team.setOrgVersion(-1);
            }
            JSONObject tv = new JSONObject();
            tv.put("TeamID", team.getId());
            tv.put("MembersVer", team.getMembersVersion());
            tv.put("OrgVer", team.getOrgVersion());
            tvs.add(tv);
        }

        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("Teams", tvs.toJSONString());

        Intent intent = new Intent(BroadcastActions.downloadingTeams());
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        context.sendBroadcast(intent);

        ApiHelper.getInstance()
                 .sendRequest("/api/Team/GetBatchTeamMembers", params, true, true, new ApiHelper.ResultCallback() {
                     @Override
                     public final boolean onResult(boolean success, int statusCode, JSONObject json) {
                         // Each reply entry is matched to a requested team by ID and applied. Each
                         // applied team raises updateCount, broadcasts progress and tells the
                         // contact manager that the structure changed.
                         if (success && json != null) {
                             JSONArray teamArray = json.getJSONArray("Teams");
                             for (int i = 0; i < teamArray.size(); i++) {
                                 JSONObject teamJson = teamArray.getJSONObject(i);
                                 if (teamJson.containsKey("TeamID")) {
                                     long teamID = teamJson.getLong("TeamID");
                                     for (Team team : teams) {
                                         if (team.getId() == teamID) {
                                             boolean failed = applyMembers(teamJson, team);
                                             // A parse error ends the handler at once with false,
                                             // so later entries in the reply are not applied.
                                             if (failed) {
                                                 return false;
                                             }
                                             updateCount.incrementAndGet();
                                             Intent intent = new Intent(BroadcastActions.downloadingTeams());
                                             Bundle bundle = new Bundle();
                                             intent.putExtras(bundle);
                                             context.sendBroadcast(intent);
                                             ContactManager.getInstance().notifyStructureChanged();
                                         }
                                     }
                                 }
                             }

                         } else {
                             // On a failure or an empty reply, each requested team gets its own
                             // teamMemberFail broadcast.
                             for (Team team : teams) {
                                 Intent intent = new Intent(BroadcastActions.teamMemberFail());
                                 Bundle bundle = new Bundle();
                                 bundle.putLong(BroadcastActions.teamId(), team.getId());
                                 intent.putExtras(bundle);
                                 context.sendBroadcast(intent);
                             }
                         }
                         return true;
                     }
                 });
    }

    // Fetches one team's members and organization unless the last applied fetch started less than
    // 3000 ms ago; applyMembers stamps that time when it begins. freshTeam resets both versions to
    // -1 so the server sends everything. For example, a fetch applied 2 s ago makes this call do
    // nothing, and the callback is not invoked either.
    public final void fetchMembers(final Team team, boolean freshTeam, final ApiHelper.ResultCallback callback) {
        if (team.getLastGetMembersTime() == null || Math.abs(new Date().getTime() - team.getLastGetMembersTime().getTime()) >= 3L * 1000) {
            if (freshTeam) {
                team.setMembersVersion(-1);
                team.setOrgVersion(-1);
            }
            HashMap<String, Object> params = new HashMap<String, Object>(3);
            params.put("TeamID", team.getId());
            params.put("MembersVer", team.getMembersVersion());
            params.put("OrgVer", team.getOrgVersion());
            new StringBuilder("GetTeamMembers:").append(params.toString());
            Logger2.ignoreEvent();
            ApiHelper.getInstance()
                     .sendRequest("/api/Team/GetTeamMembers", params, true, true, new TeamMembersCallback(this, team, callback));
        }
    }

    // returns true when the response could not be parsed
    boolean applyMembers(JSONObject json, final Team team) {
        // The lock stops saveTeam from writing the team while its lists are half replaced; the
        // finally block always unlocks it.
        team.lockSaveDB();
        team.setLastGetMembersTime(new Date());

        try {
            // Maps identity IDs to names from the reply; the table is used only by setTeamMembers
            // below.
            LongSparseArray<String> identityNames = new LongSparseArray<String>();
            if (json.containsKey("Identitys")) {
                JSONArray identities = json.getJSONArray("Identitys");
                for (int i = 0; i < identities.size(); i++) {
                    JSONObject identity = identities.getJSONObject(i);
                    identityNames.put(identity.getLong("ID"), identity.getString("Name"));
                }
            }

            // The member lists are rebuilt only when the server's members version differs from the
            // stored one, and the family relations are cleared and reread along with them.
            boolean membersChanged = team.getMembersVersion() != json.getLong("MembersVer");
            if (membersChanged) {
                team.getFamilyRelations().clear();
                if (json.containsKey("FamilyRelations")) {
                    JSONArray familyRelations = json.getJSONArray("FamilyRelations");
                    for (int i = 0; i < familyRelations.size(); i++) {
                        JSONObject familyRelation = familyRelations.getJSONObject(i);
                        team.getFamilyRelations()
                            .addRelation(familyRelation.getLong("Children"), familyRelation.getLong("Parent"),
                                    familyRelation.getString("ParentDuty"));
                    }
                }

                final ArrayList<Long> memberList = new ArrayList<Long>();
                final ArrayList<Long> adminList = new ArrayList<Long>();
                final ArrayList<Long> gagList = new ArrayList<Long>();
                final LongSparseArray<String> nameMap = new LongSparseArray<String>();
                final LongSparseArray<UserIdentities> userIdentities = new LongSparseArray<UserIdentities>();
                final LongSparseArray<Double> levelMap = new LongSparseArray<Double>();
                final LongSparseArray<String> pinyinMap = new LongSparseArray<String>();
                final LongSparseArray<String> letterMap = new LongSparseArray<String>();

                if (json.containsKey("Members")) {

                    JSONArray members = json.getJSONArray("Members");

                    final List<UserCache.UserRow> users = new ArrayList<UserCache.UserRow>(members.size());

                    // Contact updates in the loop are bracketed by beginUpdate and endUpdate;
                    // endUpdate runs in finally even if a member fails to parse.
                    OnlineUserCache.getInstance().beginUpdate();
                    try {

                        for (int m = 0; m < members.size(); m++) {
                            JSONObject member = members.getJSONObject(m);
                            long userID = member.getLong("U");
                            memberList.add(userID);

                            if (member.containsKey("IDE")) {
                                userIdentities.put(userID, new UserIdentities(member.getJSONArray("IDE")));
                            }

                            // A power of 2 marks the owner, and any nonzero power puts the user in
                            // the admin list, so the owner is also an admin.
                            final int power = member.containsKey("A") ? member.getIntValue("A") : 0;
                            if (power != 0) {
                                if (power == 2) {
                                    team.setOwner(userID);
                                }
                                adminList.add(userID);
                            }

                            final boolean gag = member.containsKey("G") && member.getIntValue("G") == 1;
                            if (gag) {
                                gagList.add(userID);
                            }

                            // A nonempty N is the member's name within the team and also becomes
                            // the text used for the letter index.
                            if (member.containsKey("N") && member.getString("N").length() > 0) {
                                nameMap.put(userID, member.getString("N"));
                                letterMap.put(userID, member.getString("N"));
                            }

                            final UserCache.UserRow user = UserCache.getInstance().new UserRow();
                            user.userId = userID;
                            user.number = member.containsKey("NO") ? member.getLong("NO") : 0;
                            user.name = member.containsKey("D") ? member.getString("D") : "";
                            user.pinyin = member.containsKey("PY") ? member.getString("PY") : "";
                            user.photo = member.containsKey("P") ? member.getString("P") : "";
                            user.sex = member.containsKey("S") ? Contact.Gender.valueOf(member.getIntValue("S"))
                                    : Contact.Gender.UNKNOWN;
                            user.phone = member.containsKey("M") ? member.getString("M") : "";
                            user.phoneCode = member.containsKey("TE") ? member.getString("TE") : "";
                            user.phoneTail = member.containsKey("CO") ? member.getString("CO") : "";

                            user.position = member.containsKey("PS") ? member.getDouble("PS") : 0;
                            user.companySign = member.containsKey("IN") ? member.getString("IN") : "";
                            user.level = member.containsKey("LN") ? member.getDouble("LN") : 0;

                            users.add(user);

                            levelMap.put(userID, user.position);
                            pinyinMap.put(userID, user.pinyin);


                            // When there is no N, the letter index falls back to the D name.
                            if (letterMap.indexOfKey(userID) < 0) {
                                letterMap.put(userID, user.name);
                            }


                            // If the user is already loaded, the parsed values are also copied
                            // onto that Contact, in addition to the rows being saved.
                            final Contact contact =
                                    OnlineUserCache.getInstance().loadUser(userID, false, false);
                            if (contact != null) {
                                contact.setRealName(user.name);
                                contact.setServerTime(user.number);
                                contact.setNameInitials(user.pinyin);
                                contact.parsePhones(user.photo);
                                contact.setSex(user.sex);
                                contact.setPhone(user.phone);
                                contact.setWorkPhone(user.phoneCode);
                                contact.setMobile(user.phoneTail);
                                contact.setPosition(user.position);
                                contact.setDistance(user.level);
                                contact.setSignature(user.companySign);
                            }

                        }
                    } finally {
                        OnlineUserCache.getInstance().endUpdate();

                        // The collected user rows are saved even when parsing stopped partway; the
                        // completion callback broadcasts teamMemberReady for the team.
                        UserCache.getInstance().saveUserRows(users, new UserCache.Callback() {
                            @Override
                            public final void onComplete() {
                                // notify team member changed
                                Intent intent = new Intent(BroadcastActions.teamMemberReady());
                                Bundle bundle = new Bundle();
                                bundle.putLong(BroadcastActions.teamId(), team.getId());
                                intent.putExtras(bundle);
                                context.sendBroadcast(intent);
                            }
                        });
                    }
                }

                // Members are sorted by descending PS value, with missing values counted as 0. For
                // example, 1.0, 3.0 and 2.0 become 3.0, 2.0, 1.0.
                Collections.sort(memberList, new Comparator<Long>() {
                    @Override
                    public int compare(Long lhs, Long rhs) {
                        double lhsLevel =
                                levelMap.indexOfKey(lhs) >= 0 ? levelMap.get(lhs) : 0;
                        double rhsLevel =
                                levelMap.indexOfKey(rhs) >= 0 ? levelMap.get(rhs) : 0;
                        return rhsLevel > lhsLevel ? 1 : lhsLevel > rhsLevel ? -1 : 0;
                    }
                });

                team.setTeamMembers(memberList, adminList, gagList, nameMap, identityNames, userIdentities);

                team.setLetterSections(Team.getLetterSections(context, memberList, team.getRemarksPinYin(), letterMap, pinyinMap, levelMap));
                // The new version is stored last, so a parse error before this point leaves the
                // old version in place and the next fetch asks again.
                team.setMembersVersion(json.getLong("MembersVer"));
            }
            boolean orgChanged = false;
            // The group tree is rebuilt only when OrgVer is present and differs. Duties are
            // cleared first because parseGroup adds them back from the new tree.
            if (json.containsKey("OrgVer") && team.getOrgVersion() != json.getLong("OrgVer")) {
                orgChanged = true;
                UserGroup ug = new UserGroup();
                JSONObject jsonUg = json.getJSONObject("Org");
                team.getUserTeamDuties().clear();
                parseGroup(team, jsonUg, ug, 0);
                team.setUserGroup(ug);
                team.setOrgVersion(json.getLong("OrgVer"));
            }

            // One broadcast covers either kind of change; a reply that changes nothing sends none
            // from here.
            if (membersChanged || orgChanged) {
                Intent intent = new Intent(BroadcastActions.teamMemberReady());
                Bundle bundle = new Bundle();
                bundle.putLong(BroadcastActions.teamId(), team.getId());
                intent.putExtras(bundle);
                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        } finally {
            team.unLockSaveDB();
        }
        return false;
    }


    // Pairs a user ID with its post order so parseGroup can sort members before adding them.
    private final class MemberOrder {
        long userId;
        double order;


    }


}
