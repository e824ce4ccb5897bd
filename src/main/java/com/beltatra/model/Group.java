/*
 * Holds a named, expandable group's list of team ids, adding each team's id at most once and
 * removing it by value.
 */
package com.beltatra.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final long DEFAULT_TEAM_GROUP_ID = 0;
    public static final long DEFAULT_DISCUSSION_GROUP_ID = -1;

    private boolean expanded;
    private long id;
    private String name;
    private ArrayList<Long> teams;

    public final boolean isExpanded() {
        return expanded;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Created on first use, so callers never get null.
     */
    public final ArrayList<Long> getTeams() {
        if (teams == null) {
            teams = new ArrayList<Long>();
        }
        return teams;
    }

    /**
     * Empties the list but keeps the object; does nothing if the list was never created.
     */
    public final void clear() {
        if (teams != null) {
            teams.clear();
        }
    }

    public final void addTeam(Team team) {
        // The id is boxed to Long, so indexOf compares by value, and a team already listed is not
        // added again.
        if (getTeams().indexOf(team.getId()) < 0) {
            getTeams().add(Long.valueOf(team.getId()));
        }
    }

    public final void delTeam(Team team) {
        if (getTeams().indexOf(team.getId()) >= 0) {
            // Long.valueOf selects remove(Object), so the id is removed by value rather than used
            // as a position.
            getTeams().remove(Long.valueOf(team.getId()));
        }
    }
}
