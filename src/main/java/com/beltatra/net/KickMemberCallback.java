/*
 * Completes a kick request sent by TeamManager.kickMember. The reply is always forwarded unchanged
 * to the caller's callback, after the local update when the request succeeded.
 */
package com.beltatra.net;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;

/**
 * On success the member is dropped from the member list and the group tree (the letter sections
 * are rebuilt), the team is saved, and teamMemberReady is broadcast.
 */
public final class KickMemberCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final Team team;
    final Contact member;
    final ApiHelper.ResultCallback callback;

    public KickMemberCallback(TeamManager owner, Team team, Contact member, ApiHelper.ResultCallback func) {
        this.owner = owner;
        this.team = team;
        this.member = member;
        this.callback = func;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (success) {
            // Long.valueOf makes this a remove by value rather than by index.
            team.getMemberList().remove(Long.valueOf(member.userId));
            team.getUserGroup().removeUser(member);
            team.setLetterSections(null);
            // The save comes after all three removals, so the stored team JSON reflects them
            // together.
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
