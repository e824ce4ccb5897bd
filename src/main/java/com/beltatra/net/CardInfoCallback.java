/*
 * Handles the reply to a card-info request for one user. When the server's InfoVer differs from
 * the cached profile's id, the profile takes the new version, data and fetch time and is written
 * back through UserCardCache. On every path a card-info broadcast with the user id and a success
 * flag is sent.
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

public final class CardInfoCallback implements ApiHelper.ResultCallback {
	final UserCardCache outer;
	final OrgProfile cardInfo;
	final long uid;

	public CardInfoCallback(UserCardCache outer, OrgProfile cardInfo, long uid) {
		this.outer = outer;
		this.cardInfo = cardInfo;
		this.uid = uid;
	}

	@Override
	 public final boolean onResult(boolean requestOk, int statusCode, JSONObject result) {
		boolean success = false;
		if (requestOk && result != null) {
			try {
				result.toString();
				Logger2.ignoreEvent();

				try {
					// Same version, e.g. cached id 7 and InfoVer 7, saves nothing and leaves
					// createDate as it was, yet still counts as success.
					if(result.getLong("InfoVer") != cardInfo.id) {
						cardInfo.setId(result.getLong("InfoVer"));
						cardInfo.setData(result);
						cardInfo.createDate = new Date();
						outer.saveCardInfo(uid, cardInfo);
					}
					success = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
				Intent intent = new Intent(BroadcastActions.userCardInfo());
				Bundle bundle = new Bundle();
				bundle.putLong(BroadcastActions.userId(), uid);
				bundle.putBoolean(BroadcastActions.success(), success);
				intent.putExtras(bundle); outer.context.sendBroadcast(intent);
			}

			return success;
		}

		// Failed request or null body: the broadcast carries success false, while the method
		// returns true.
		Intent intent = new Intent(BroadcastActions.userCardInfo());
		Bundle bundle = new Bundle();
		bundle.putLong(BroadcastActions.userId(), uid);
		bundle.putBoolean(BroadcastActions.success(), success);
		intent.putExtras(bundle); outer.context.sendBroadcast(intent);
		return true;
	 }
}
