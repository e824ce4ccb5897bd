/*
 * Handles the reply to TeamManager.quitTeam. A successful quit removes the team from the caches,
 * database, team lists and recent sessions through TeamManager.deleteTeam. The reply is then
 * forwarded unchanged to the caller's callback, whether or not it succeeded.
 */
package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;
import com.beltatra.utils.Logger2;

public final class QuitTeamCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final Team team;
    final ApiHelper.ResultCallback callback;

    public QuitTeamCallback(TeamManager owner, Team team, ApiHelper.ResultCallback callback) {
        this.owner = owner;
        this.team = team;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (success) {
            json.toString();
            Logger2.ignoreTrace();
            owner.deleteTeam(team);
        }
        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }

}
