/*
 * Handles the reply to TeamManager.fetchMembers. A failed request or a null body broadcasts
 * teamMemberFail for the team; otherwise the body goes to TeamManager.applyMembers. If
 * applyMembers reports a parse error, the method returns false without calling the caller's
 * callback. In every other case the caller receives the original reply.
 */
package com.beltatra.net;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Team;
import com.beltatra.utils.Logger2;

final class TeamMembersCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final Team team;
    /**
     * Always false, since the only constructor sets it that way.
     */
    final boolean force;
    final ApiHelper.ResultCallback callback;

    TeamMembersCallback(TeamManager owner, Team team, ApiHelper.ResultCallback func) {
        this.owner = owner;
        this.team = team;
        force = false;
        this.callback = func;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (!success || json == null) {
            // fetch failed notify team failed
            Intent teamIntent = new Intent(BroadcastActions.teamMemberFail());
            Bundle teamBundle = new Bundle();
            teamBundle.putLong(BroadcastActions.teamId(), team.getId());
            teamIntent.putExtras(teamBundle);
            owner.context.sendBroadcast(teamIntent);
        } else {
            json.toString();
            Logger2.ignoreEvent();
            if (owner.applyMembers(json, team)) {
                return false;
            }
        }

        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }

        return true;
    }
}
