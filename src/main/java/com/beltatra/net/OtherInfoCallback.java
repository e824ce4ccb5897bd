/*
 * Handles the reply to the GetOtherInfo request that UserCardCache sends for one user, writing the
 * array through saveOtherInfo and broadcasting the card-info action with the user id and a success
 * flag on every path.
 */
package com.beltatra.net;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.utils.Logger2;

/**
 * Stores the array found under the user's id as text, then broadcasts the card-info action.
 * Returns false when the array is missing or reading it throws JSONException.
 */
final class OtherInfoCallback implements ApiHelper.ResultCallback {
	final UserCardCache outer;
	final long uid;

	OtherInfoCallback(UserCardCache outer, long uid) {
		this.outer = outer;
		this.uid = uid;
	}

	@Override
	public final boolean onResult(boolean requestOk, int statusCode, JSONObject result) {
		// Stays false unless the array was found and stored, so the broadcast in finally reports
		// the real outcome.
		boolean success = false;
		if (requestOk && result != null) {
			try {
				result.toString(); Logger2.ignoreEvent();

				try {
					// The reply is keyed by the id as text, so uid 42 reads the array under 42.
					JSONArray array = result.getJSONArray(String.valueOf(uid));
					if (array != null) {
						outer.saveOtherInfo(uid, array.toString());
						success = true;
					}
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

		// Failed request or null body: success false is broadcast, and true is returned.
		Intent intent = new Intent(BroadcastActions.userCardInfo());
		Bundle bundle = new Bundle();
		bundle.putLong(BroadcastActions.userId(), uid);
		bundle.putBoolean(BroadcastActions.success(), success);
		intent.putExtras(bundle); outer.context.sendBroadcast(intent);
		return true;
	}
}
