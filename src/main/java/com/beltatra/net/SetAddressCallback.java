/*
 * Handles the reply to TeamManager.setTeamAddress. The new location is set on the team only after
 * the server accepts it, so a failed request leaves the old address in place. Unlike the member
 * callbacks, it neither saves the team nor broadcasts, and the reply is always forwarded to the
 * caller.
 */
package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.Team;

public final class SetAddressCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final Team team;
    final PoiLocation location;
    final ApiHelper.ResultCallback callback;

    public SetAddressCallback(TeamManager owner, Team team, PoiLocation location, ApiHelper.ResultCallback func) {
        this.owner = owner;
        this.team = team;
        this.location = location;
        this.callback = func;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (success) {
            team.setLocation(location);
        }
        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }

}
