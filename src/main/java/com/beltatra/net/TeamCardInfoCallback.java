/*
 * Handles the reply to a card request from TeamManager.getCardInfo. When the reply's InfoVer
 * differs from the cached profile's id, the profile takes the new version and data, is stamped
 * with the current time and is written to preferences. An equal version leaves the store
 * untouched. Whatever happens, the finally block broadcasts teamCardInfo with the team ID and a
 * success flag.
 */
package com.beltatra.net;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.OrgProfile;
import com.beltatra.utils.Logger2;

import java.util.Date;

public final class TeamCardInfoCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final OrgProfile cardInfo;
    final long teamId;

    public TeamCardInfoCallback(TeamManager owner, OrgProfile cardInfo, long teamId) {
        this.owner = owner;
        this.cardInfo = cardInfo;
        this.teamId = teamId;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        // Becomes true once a successful, non-null reply arrives and is reset on a parse error. It
        // is the success flag sent in the broadcast, so a transport failure or a parse error
        // reports false.
        boolean runFinally = false;
        try {
            if (success && json != null) {
                runFinally = true;
                json.toString();
                Logger2.ignoreTrace();
                try {
                    if (json.getLong("InfoVer") != cardInfo.id) {
                        cardInfo.setId(json.getLong("InfoVer"));
                        cardInfo.setData(json);
                        cardInfo.createDate = new Date();
                        owner.saveCardInfo(teamId, cardInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runFinally = false;
                    return false;
                }
            }
            return true;
        } finally {
            Intent intent = new Intent(BroadcastActions.teamCardInfo());
            Bundle extras = new Bundle();
            extras.putLong(BroadcastActions.teamId(), teamId);
            extras.putBoolean(BroadcastActions.success(), runFinally);
            intent.putExtras(extras);
            owner.context.sendBroadcast(intent);
        }
    }

}
