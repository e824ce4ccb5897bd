/*
 * Stores per-user profile card data and other info as JSON strings in the userCardInfo
 * SharedPreferences, under user_card_<uid> and user_other_<uid>. getCardInfo returns the stored
 * profile and, when asked, sends server requests whose callbacks fill that same OrgProfile
 * instance, save it with saveCardInfo and broadcast the result. In this class context and prefs
 * are set only by init, and every read or write goes through prefs.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.OrgProfile;

import java.util.Date;
import java.util.HashMap;

public final class UserCardCache {

	private static final String USER_CARD_INFO = "userCardInfo";

	private static final String USER_CARD_FIELD_VERSION  		= "version";
	private static final String USER_CARD_FIELD_INFO  			= "cardInfo";
	private static final String USER_CARD_FIELD_GET_DATE  		= "cardInfoGetDate";

	private static final String USER_ONLINE_TIME		    	= "onlineTime";
	private static final String USER_ONLINE_TIME_GET_DATE		= "onlineTimeGetDate";

	private static UserCardCache instance = new UserCardCache();
	private UserCardCache() {}

	public static UserCardCache getInstance() { return instance; }

	public Context context;
	public SharedPreferences prefs;

	private void init(Context context) {
		this.context  = context;
		prefs = context.getSharedPreferences(USER_CARD_INFO, Context.MODE_PRIVATE);
	}

	public static String cardKey(long uid) {
		return "user_card_" + uid;
	}

	static String otherKey(long uid) {
		return "user_other_" + uid;
	}

	/**
	 * Id, data and priority are always written and the two dates only when set, so a profile never
	 * fetched reads back with createDate null, which getCardInfo treats as stale.
	 */
	private static String toJson(OrgProfile cardInfo) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(USER_CARD_FIELD_VERSION, cardInfo.id);
			jsonObject.put(USER_CARD_FIELD_INFO, cardInfo.data);
			jsonObject.put(USER_ONLINE_TIME, cardInfo.priority);
			if(cardInfo.createDate != null)
				jsonObject.put(USER_CARD_FIELD_GET_DATE, cardInfo.createDate);
			if(cardInfo.updateDate != null)
				jsonObject.put(USER_ONLINE_TIME_GET_DATE, cardInfo.updateDate);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Each field is copied only when its key is present; a parse that yields null leaves the
	 * constructor defaults, and any exception calls setId(-1) before returning.
	 */
	public static OrgProfile fromJson(String json) {
		OrgProfile cardInfo = new OrgProfile();
		try {
			JSONObject jsonObject = JSON.parseObject(json);

			if(jsonObject != null) {
				if(jsonObject.containsKey(USER_CARD_FIELD_VERSION))
					cardInfo.setId(jsonObject.getLong(USER_CARD_FIELD_VERSION));
				if(jsonObject.containsKey(USER_CARD_FIELD_INFO))
					cardInfo.setData(jsonObject.getJSONObject(USER_CARD_FIELD_INFO));
				if(jsonObject.containsKey(USER_CARD_FIELD_GET_DATE))
					cardInfo.createDate = jsonObject.getDate(USER_CARD_FIELD_GET_DATE);
				if(jsonObject.containsKey(USER_ONLINE_TIME))
					cardInfo.priority = jsonObject.getIntValue(USER_ONLINE_TIME);
				if(jsonObject.containsKey(USER_ONLINE_TIME_GET_DATE))
					cardInfo.updateDate = jsonObject.getDate(USER_ONLINE_TIME_GET_DATE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			cardInfo.setId(-1);
		}
		return cardInfo;
	}

	/**
	 * commit writes synchronously, so CardInfoCallback's save is stored before its broadcast goes
	 * out.
	 */
	void saveCardInfo(long userId, OrgProfile cardInfo) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(cardKey(userId), toJson(cardInfo));
		editor.commit();
	}

	void saveOtherInfo(long userId, String otherInfo) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(otherKey(userId), otherInfo);
		editor.commit();
	}

	/**
	 * Staleness is the absolute age of createDate, so a date in the future counts too: with
	 * createDate 10 minutes ago, the online-time request (limit 1,800,000 ms, 30 minutes) is
	 * skipped and the card request (limit 5 seconds) is sent. A null createDate sends both.
	 */
	public final OrgProfile getCardInfo(long uid, boolean requestIfOld)
	{
		OrgProfile cardInfo = fromJson(prefs.getString(cardKey(uid), ""));

		if(requestIfOld) {

			if(cardInfo.createDate == null || Math.abs(new Date().getTime() - cardInfo.createDate.getTime()) >= 1800 * 1000) {
				HashMap<String, Object> dictionary = new HashMap<>(1);
				dictionary.put("Target", uid);
				// Both callbacks share this cardInfo instance and each saves the whole profile, so
				// each save includes whatever the other has already written into it.
				ApiHelper.getInstance().sendRequest("/api/User/GetOnlineTime", dictionary, true, false, new OnlineTimeCallback(this, cardInfo, uid));
			}

			if(cardInfo.createDate == null || Math.abs(new Date().getTime() - cardInfo.createDate.getTime()) >= 5 * 1000) {
				HashMap<String, Object> dictionary = new HashMap<>(2);
				dictionary.put("Target", uid);
				// InfoVer sends the cached version; CardInfoCallback replaces the profile only
				// when the reply's InfoVer differs.
				dictionary.put("InfoVer", cardInfo.id);
				ApiHelper.getInstance().sendRequest("/api/User/GetMobileCardUserInfo", dictionary, true, false, new CardInfoCallback(this, cardInfo, uid));
			}
		}

		return cardInfo;
	}

	/**
	 * A missing entry defaults to [], so an empty array comes back; with requestIfOld a
	 * GetOtherInfo request is sent every time, with no age check.
	 */
	private JSONArray getOtherInfo(long uid, boolean requestIfOld)
	{
		JSONArray otherInfo = JSONArray.parseArray(prefs.getString(otherKey(uid), "[]"));

		if(requestIfOld) {
			HashMap<String, Object> dictionary = new HashMap<>(2);
			dictionary.put("type", "org");
			dictionary.put("uids", String.valueOf(uid));
			ApiHelper.getInstance().sendRequest("/api/User/GetOtherInfo", dictionary, true, false, new OtherInfoCallback(this, uid));
		}

		return otherInfo;
	}

	private void requestOtherInfo(long uid)
	{
		HashMap<String, Object> dictionary = new HashMap<>(2);
		dictionary.put("type", "org");
		dictionary.put("uids", String.valueOf(uid));
		ApiHelper.getInstance().sendRequest("/api/User/GetOtherInfo", dictionary, true, false, new OtherInfoCallback(this, uid));
	}

	/**
	 * Same 5-second check on createDate and same request as in getCardInfo.
	 */
	private void requestCardInfo(long uid, OrgProfile cardInfo)
	{
		if(cardInfo.createDate == null || Math.abs(new Date().getTime() - cardInfo.createDate.getTime()) >= 5 * 1000) {
			HashMap<String, Object> dictionary = new HashMap<>(2);
			dictionary.put("Target", uid);
			dictionary.put("InfoVer", cardInfo.id);
			ApiHelper.getInstance().sendRequest("/api/User/GetMobileCardUserInfo", dictionary, true, false, new CardInfoCallback(this, cardInfo, uid));
		}
	}

	/**
	 * Same 30-minute check on createDate and same request as in getCardInfo.
	 */
	private void requestOnlineTime(long uid, OrgProfile cardInfo)
	{
		if(cardInfo.createDate == null || Math.abs(new Date().getTime() - cardInfo.createDate.getTime()) >= 1800 * 1000) {
			HashMap<String, Object> dictionary = new HashMap<>(1);
			dictionary.put("Target", uid);
			ApiHelper.getInstance().sendRequest("/api/User/GetOnlineTime", dictionary, true, false, new OnlineTimeCallback(this, cardInfo, uid));
		}
	}
}
