package com.beltatra.model;

import com.beltatra.net.TeamManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the company's organisation structure as the server sends it: subgroups (blocs) and
 * the teams (organisations) under this node. The top nodes are companies (structure).
 */
public class Organization implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name = "";
    private int level;
    private double order;
    private boolean hideAllOrgs;
    private boolean structure;
    private final ArrayList<Organization> groups = new ArrayList<Organization>();
    private final ArrayList<Long> teams = new ArrayList<Long>();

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

    public boolean isHideAllOrgs() {
        return hideAllOrgs;
    }

    public void setHideAllOrgs(boolean hideAllOrgs) {
        this.hideAllOrgs = hideAllOrgs;
    }

    public void setStructure(boolean structure) {
        this.structure = structure;
    }

    public ArrayList<Organization> getGroups() {
        return groups;
    }

    public ArrayList<Long> getTeams() {
        return teams;
    }

    public void addGroup(Organization group) {
        groups.add(group);
    }

    public void addTeam(Team team) {
        if (!teams.contains(team.getId())) {
            teams.add(team.getId());
        }
    }

    public void clear() {
        groups.clear();
        teams.clear();
    }

    /**
     * The teams of the whole structure.
     */
    public int getCount() {
        int count = teams.size();
        for (Organization group : groups) {
            count += group.getCount();
        }
        return count;
    }

    public boolean hasTeam(Team team) {
        if (teams.contains(team.getId())) {
            return true;
        }
        for (Organization group : groups) {
            if (group.hasTeam(team)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the structure holds the group (bloc) with this id.
     */
    public boolean hasBlock(long blocId) {
        for (Organization group : groups) {
            if (group.getId() == blocId || group.hasBlock(blocId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The teams of the structure that have the user as a member, as loaded by TeamManager.
     */
    public List<Long> getUserTeams(long userId) {
        List<Long> result = new ArrayList<Long>();
        collectUserTeams(userId, result);
        return result;
    }

    private void collectUserTeams(long userId, List<Long> result) {
        for (long teamId : teams) {
            Team team = TeamManager.getInstance().getTeam(teamId, false);
            if (team != null && team.getMemberList().contains(userId) && !result.contains(teamId)) {
                result.add(teamId);
            }
        }
        for (Organization group : groups) {
            group.collectUserTeams(userId, result);
        }
    }
}
