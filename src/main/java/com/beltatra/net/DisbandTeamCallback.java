/*
 * Handles the reply to TeamManager.disbandTeam. A successful reply whose Result is 0 is passed on
 * as a failure with status 407, and the team is kept. Any other successful reply deletes the team
 * locally through TeamManager.deleteTeam before the caller is told. Transport failures are
 * forwarded unchanged.
 */
package com.beltatra.net;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;

public final class DisbandTeamCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final ApiHelper.ResultCallback callback;
    final Team team;

    public DisbandTeamCallback(TeamManager owner, ApiHelper.ResultCallback func, Team team) {
        this.owner = owner;
        this.callback = func;
        this.team = team;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (success) {
            try {
                // Because of the containsKey check, a successful reply that has no Result counts
                // as a completed disband.
                if (json.containsKey("Result") && json.getIntValue("Result") == 0) {
                    if (callback != null) {
                        callback.onResult(false, 407, json);
                    }
                } else {
                    owner.deleteTeam(team);
                    if (callback != null) {
                        callback.onResult(success, statusCode, json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }

}
