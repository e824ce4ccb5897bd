package com.beltatra.model;

import android.content.Context;

import com.beltatra.net.OnlineUserCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a contact tree (a friends group, a team's branch, a node of the organisation view):
 * user ids and subgroups. Team nodes carry the team in teamId, and topId is the index of the
 * top-level branch a node sits under. Counts and lookups cover the whole subtree.
 */
public class UserGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A user found by search, with the name of the group it was found in.
     */
    public static class SearchItem {
        public long userId;
        public String name;
        String description;

        public String getDescription() {
            return description;
        }
    }

    private long id;
    private String name = "";
    private int level;
    private double order;
    private long teamId;
    private long topId = -1;
    private boolean expanded;
    private List<Long> users = new ArrayList<Long>();
    private List<UserGroup> groups = new ArrayList<UserGroup>();
    /**
     * The counts last shown for this group; -1 until known.
     */
    private transient int lastCount = -1;
    private transient int lastOnlineCount = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public void setTopId(long topId) {
        this.topId = topId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<Long> getUsers() {
        return users;
    }

    public void setUsers(List<Long> users) {
        this.users = users;
    }

    public List<UserGroup> getGroups() {
        return groups;
    }

    public int getLastCount() {
        return lastCount;
    }

    public void setLastCount(int lastCount) {
        this.lastCount = lastCount;
    }

    public int getLastOnlineCount() {
        return lastOnlineCount;
    }

    public void setLastOnlineCount(int lastOnlineCount) {
        this.lastOnlineCount = lastOnlineCount;
    }

    public void addUser(long userId) {
        if (!users.contains(userId)) {
            users.add(userId);
        }
    }

    public void addUser(Contact user) {
        addUser(user.userId);
    }

    public void removeUser(Contact user) {
        users.remove(Long.valueOf(user.userId));
    }

    public void addGroup(UserGroup group) {
        groups.add(group);
    }

    public void clear() {
        users.clear();
        groups.clear();
    }

    public boolean hasUser(Contact user) {
        return user != null && collectUsers(new HashSet<Long>()).contains(user.userId);
    }

    /**
     * The users of the subtree, each once.
     */
    public int getCount() {
        return collectUsers(new HashSet<Long>()).size();
    }

    public int getOnlineCount(Context context) {
        int count = 0;
        for (long userId : collectUsers(new HashSet<Long>())) {
            Contact user = OnlineUserCache.loadUser(userId, true, true);
            if (user != null && user.isOnline()) {
                count++;
            }
        }
        return count;
    }

    private Set<Long> collectUsers(Set<Long> result) {
        result.addAll(users);
        for (UserGroup group : groups) {
            group.collectUsers(result);
        }
        return result;
    }

    /**
     * The group with this id in the subtree, this one included; null when there is none.
     */
    public UserGroup getGroup(long groupId) {
        if (id == groupId) {
            return this;
        }
        for (UserGroup group : groups) {
            UserGroup found = group.getGroup(groupId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The groups of the subtree that list the user directly.
     */
    public List<UserGroup> getGroups(long userId) {
        List<UserGroup> result = new ArrayList<UserGroup>();
        collectGroups(userId, result);
        return result;
    }

    private void collectGroups(long userId, List<UserGroup> result) {
        if (users.contains(userId)) {
            result.add(this);
        }
        for (UserGroup group : groups) {
            group.collectGroups(userId, result);
        }
    }

    /**
     * The names of the subgroups (this root left out) that list the user.
     */
    public List<String> getBranches(long userId) {
        List<String> names = new ArrayList<String>();
        for (UserGroup group : getGroups(userId)) {
            if (group != this) {
                names.add(group.getName());
            }
        }
        return names;
    }

    /**
     * Whether the subtree holds a node of the organisation (team) with this id.
     */
    public boolean hasOrg(long orgId) {
        if (teamId == orgId) {
            return true;
        }
        for (UserGroup group : groups) {
            if (group.hasOrg(orgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders the users as contact lists show them: online first, then by name initials.
     */
    public void sort(Context context) {
        Collections.sort(users, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return sortKey(a).compareTo(sortKey(b));
            }
        });
    }

    private static String sortKey(long userId) {
        Contact user = OnlineUserCache.loadUser(userId, true, true);
        return user == null ? "" : user.getSortString();
    }

    /**
     * The users of the subtree whose name or name initials contain the keyword, each once, with
     * the group they were found in.
     */
    public List<SearchItem> search(Context context, String keyword) {
        List<SearchItem> result = new ArrayList<SearchItem>();
        search(keyword.toLowerCase(), result, new HashSet<Long>());
        return result;
    }

    private void search(String keyword, List<SearchItem> result, Set<Long> seen) {
        for (long userId : users) {
            Contact user = OnlineUserCache.loadUser(userId, true, true);
            if (user != null && !seen.contains(userId)
                    && (user.getDisplayName().toLowerCase().contains(keyword)
                    || user.getNameInitials().toLowerCase().contains(keyword))) {
                seen.add(userId);
                SearchItem item = new SearchItem();
                item.userId = userId;
                item.name = user.getDisplayName();
                item.description = name;
                result.add(item);
            }
        }
        for (UserGroup group : groups) {
            group.search(keyword, result, seen);
        }
    }
}
