/*
 * Keeps a duty string for each (team, user) pair and, alongside it, a per-user list of those
 * duties, so all of one user's duties can be joined without scanning every pair. addDuty and
 * removeDuty update both collections under one lock so they change together. getDuty reads the
 * pair map and getDuties joins the user's list. toJSONString writes both collections as JSON text
 * inside a root object. fromJSONString builds a new store from that text and accepts the user
 * lists either in the form fastjson reads directly or as a map keyed by user id.
 */
package com.beltatra.model;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DutyStore implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Maps keys built by getKey to the duty held by that user in that team.
     */
    private Map<String, String> duties;
    /**
     * Per-user list of the user's duties across teams, one entry per team holding it, so the same
     * duty can appear more than once.
     */
    private LongSparseArray<List<String>> userDuties;

    /**
     * Held by every method that reads or changes the two collections, so the pair map and the user
     * lists are updated together.
     */
    private final Object syncObject = new Object();

    public DutyStore() {
        duties = new HashMap<String, String>();
        userDuties = new LongSparseArray<List<String>>();
    }

    /**
     * For example, teamId 12 and userId 7 give "12_7".
     */
    private String getKey(long teamId, long userId) {
        return String.valueOf(teamId) + "_" + String.valueOf(userId);
    }

    public final void clear() {
        synchronized (syncObject) {
            duties.clear();
            userDuties.clear();
        }
    }

    public final void addDuty(long teamId, long userId, String duty) {
        synchronized (syncObject) {
            // getDuty takes the same lock again, which does not block because Java monitors are
            // reentrant.
            String oldDuty = getDuty(teamId, userId);
            // Setting the duty a pair already has changes nothing, so the user's list does not get
            // a second copy of it.
            if (oldDuty == null || !oldDuty.equals(duty)) {
                duties.put(getKey(teamId, userId), duty);

                List<String> ds;
                if (userDuties.indexOfKey(userId) >= 0) {
                    ds = userDuties.get(userId);
                } else {
                    ds = new ArrayList<String>();
                    userDuties.put(userId, ds);
                }
                // Only one occurrence is removed, so a duty also held in another team stays. For
                // example, with "lead" in teams 1 and 2 the list is ["lead","lead"], and changing
                // team 1 to "coach" gives ["lead","coach"].
                if (oldDuty != null) ds.remove(oldDuty);
                ds.add(duty);
            }
        }
    }

    public final void removeDuty(long teamId, long userId) {
        synchronized (syncObject) {
            // A pair with no duty is left as it is.
            if (duties.containsKey(getKey(teamId, userId))) {
                String oldDuty = duties.get(getKey(teamId, userId));
                duties.remove(getKey(teamId, userId));

                List<String> ds;
                if (userDuties.indexOfKey(userId) >= 0) {
                    ds = userDuties.get(userId);
                } else {
                    ds = new ArrayList<String>();
                    userDuties.put(userId, ds);
                }
                ds.remove(oldDuty);
            }
        }
    }

    public final String getDuty(long teamId, long userId) {
        synchronized (syncObject) {
            if (duties.containsKey(getKey(teamId, userId))) {
                return duties.get(getKey(teamId, userId));
            }
            return null;
        }
    }

    /**
     * Returns null for a user never given a duty, "" for a user whose list is empty, and otherwise
     * the duties joined by commas without repeats, in first-seen order. For example,
     * ["lead","coach","lead"] gives "lead,coach".
     */
    public final String getDuties(long userId) {
        synchronized (syncObject) {
            String s = null;
            if (userDuties != null && userDuties.indexOfKey(userId) >= 0) {
                s = "";
                List<String> dds = userDuties.get(userId);
                for (String duty : dds) {
                    // Wrapping both sides in commas matches whole entries only, so "lead" is not
                    // found inside "leader,x".
                    if (!("," + s + ",").contains("," + duty + ",")) {
                        if (s != "") s += ",";
                        s += duty;
                    }
                }
            }
            return s;
        }
    }

    /**
     * Each field's value is itself JSON text stored as a string, so fromJSONString decodes each
     * field a second time; a JSONException yields "".
     */
    public final String toJSONString() {
        String json = "";
        JSONObject root = new JSONObject();
        try {
            synchronized (syncObject) {
                root.put("duties", JSON.toJSONString(duties));
                // Written as a map keyed by user id, the form that fromJSONString falls back to
                // reading.
                root.put("userDuties", JSON.toJSONString(Team.toMap(userDuties)));
            }
            json = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A missing key keeps the empty default for that collection, and a JSONException while parsing
     * leaves whatever had been read before it.
     */
    public static DutyStore fromJSONString(String jsonString) {
        DutyStore store = new DutyStore();
        try {
            JSONObject parsed = JSON.parseObject(jsonString);
            if (parsed != null) {
                store.duties = parsed.containsKey("duties") ? JSON.parseObject(parsed.getString("duties"), new TypeReference<Map<String, String>>() {}) : store.duties;
                try {
                    // Any exception from reading the value directly as a LongSparseArray switches
                    // to the map form below.
                    store.userDuties = parsed.containsKey("userDuties") ? JSON.parseObject(parsed.getString("userDuties"), new TypeReference<LongSparseArray<List<String>>>() {}) : store.userDuties;
                } catch (Exception ex) {
                    // Fall back to reading the data as a map keyed by user id
                    store.userDuties = new LongSparseArray<List<String>>();
                    Map<Long, List<String>> duties = parsed.containsKey("userDuties") ? JSON.parseObject(parsed.getString("userDuties"), new TypeReference<Map<Long, List<String>>>() {}) : null;
                    if (duties != null) {
                        Set<Long> keys = duties.keySet();
                        for (long key : keys) {
                            store.userDuties.put(key, duties.get(key));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return store;
    }
}
