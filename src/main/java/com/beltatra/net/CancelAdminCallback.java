/*
 * Handles the server reply to a cancel-admin request from TeamManager.cancelAdmin. On success it
 * removes the member from the team's manager list, saves the team and broadcasts teamMemberReady
 * with the team ID. It then passes the reply unchanged to the caller's callback, whether or not
 * the request succeeded.
 */
package com.beltatra.net;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;

public final class CancelAdminCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final Team team;
    final Contact member;
    final ApiHelper.ResultCallback callback;

    public CancelAdminCallback(TeamManager owner, Team team, Contact member, ApiHelper.ResultCallback func) {
        this.owner = owner;
        this.team = team;
        this.member = member;
        this.callback = func;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (success) {
            if (team.getManagerList().contains(member.userId)) {
                // Long.valueOf makes this a remove by value; a primitive int argument would pick
                // the remove-by-index overload instead.
                team.getManagerList().remove(Long.valueOf(member.userId));
            }
            TeamManager.saveTeam(team);
            Intent intent = new Intent(BroadcastActions.teamMemberReady());
            Bundle extras = new Bundle();
            extras.putLong(BroadcastActions.teamId(), team.getId());
            intent.putExtras(extras);
            owner.context.sendBroadcast(intent);
        }
        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }

}
