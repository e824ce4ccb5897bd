/*
 * Handles the reply to an online-time request: stores the OnlineTime value in the shared profile's
 * priority field, stamps updateDate and saves the whole profile through UserCardCache, then
 * broadcasts the online-time action with the user id.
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

public final class OnlineTimeCallback implements ApiHelper.ResultCallback {
	final UserCardCache outer;
	final OrgProfile cardInfo;
	final long uid;

	public OnlineTimeCallback(UserCardCache outer, OrgProfile cardInfo, long uid) {
		this.outer = outer;
		this.cardInfo = cardInfo;
		this.uid = uid;
	}

	@Override
	 public final boolean onResult(boolean requestOk, int statusCode, JSONObject result) {
		if (requestOk && result != null) {
			try {
				result.toString();
				Logger2.ignoreEvent();

				try {
					cardInfo.priority = result.getIntValue("OnlineTime");
					cardInfo.updateDate = new Date();
					outer.saveCardInfo(uid, cardInfo);
					// The finally block still runs before this return, so the broadcast follows
					// the save.
					return true;
				} catch (JSONException e) {
					// A JSONException falls through to return false after the broadcast has gone
					// out.
					e.printStackTrace();
				}
			} finally {
				Intent intent = new Intent(BroadcastActions.userOnlineTime());
				Bundle bundle = new Bundle();
				bundle.putLong(BroadcastActions.userId(), uid);
				intent.putExtras(bundle); outer.context.sendBroadcast(intent);
			}

			return false;
		}

		// Failed request or null body: only the broadcast is sent, and true is returned.
		Intent intent = new Intent(BroadcastActions.userOnlineTime());
		Bundle bundle = new Bundle();
		bundle.putLong(BroadcastActions.userId(), uid);
		intent.putExtras(bundle); outer.context.sendBroadcast(intent);
		return true;
	 }
}
