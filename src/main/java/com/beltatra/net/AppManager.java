/*
 * Keeps the client's app list, subscriptions and two badge maps, refreshes them from the server
 * and persists them per user and server. Each fetch method sends the stored version with its
 * request. Its callback replaces the matching list or map only when the reply carries a different
 * version, then stores that version and tells the single registered Listener. refreshVersions
 * compares versions the server reports and starts only the fetches whose version differs, and
 * fetchApps chains into fetchBadges. save and load write and read the same four serialized files
 * and the version keys in SharedPreferences. context must be set before any method that reads
 * resources or builds file names.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kxh.vstyle.cn.R;

/**
 * save, load and isReady are the StatePersistence hooks through which this state reaches disk and
 * is invalidated.
 */
public final class AppManager implements StatePersistence {
	/**
	 * These four names are suffixes; getUserFileName prefixes them with a server hash and the user
	 * id, and load also tries the older "userId_name" form.
	 */
	private static final String STATE_APPS_FILENAME = "apps.bin";
	private static final String STATE_BADGES_FILENAME = "badges.bin";
	private static final String STATE_API_BADGES_FILENAME = "apiBadges.bin";
	private static final String STATE_SUBSCRIPTIONS_FILENAME = "subscriptions.bin";
	/**
	 * SharedPreferences keys under which save stores the three version counters and the moments
	 * push app id.
	 */
	private static final String STATE_APP_LIST_VERSION = "appsListVersion";
	private static final String STATE_APP_BADGES_VERSION = "appsBadgesVersion";
	private static final String STATE_SUBSCRIPTIONS_VERSION = "subscriptionsVersion";
	private static final String STATE_APP_MOMENT_PUSH_APP_ID = "appsMomentPushAppId";
	
	/**
	 * Ids at or below zero belong to entries built locally, not fetched. Id 1 is answered by
	 * getAppById without searching, and 196 and 197 are what getAppsFiltered can drop.
	 */
	public static final long SYSTEM_APP_ID_SCAN_QR = -1;
	public static final long SYSTEM_APP_ID_MOMENTS = -2;
	public static final long SYSTEM_APP_ID_SYSTEM = 1;
	public static final long SYSTEM_APP_ID_NEW_FRIEND = 197;
	public static final long SYSTEM_APP_ID_NEW_TEAM = 196;
	
	/**
	 * onAppsChanged follows a replaced or extended app or subscription list, onBadgesChanged
	 * follows any badge update, and onBadgeChanged fires once per app whose stored badge value
	 * changed during a fetch.
	 */
	public interface Listener {
		void onAppsChanged();
		void onBadgesChanged();
		void onBadgeChanged(AppInfo app);
	}
	
	/**
	 * Get a singleton instance of this object
	 */
	public static AppManager getInstance() {
		return instance;
	}
	
	/**
	 * Needed for string resources, avatar URIs and getUserFileName; the lazy app getters and save
	 * file names fail with a null context.
	 */
	public Context context;
	private void setContext(Context context)
	{
		this.context = context;
	}
	/**
	 * A negative value means no app feeds the moments entry; load restores it from preferences
	 * with -1 as the default.
	 */
	public long momentPushAppId;
	private long getMomentPushAppId() {
		return this.momentPushAppId;
	}
	private void setMomentPushAppId(long momentPushAppId) {
		this.momentPushAppId = momentPushAppId;
	}
	
	public AppInfo scanQrApp;
	/**
	 * Built once on first call from two string resources and then reused, so later locale changes
	 * do not rename it.
	 */
	public final AppInfo getScanQrApp() { 
		if(this.scanQrApp == null) {
			AppInfo app = new AppInfo();
			app.setId(SYSTEM_APP_ID_SCAN_QR);
			app.setName(context.getString(R.string.app_scan_qr_name));
			app.setTitle(context.getString(R.string.app_scan_qr_tag));
			this.scanQrApp = app; 
		}
		return this.scanQrApp;
	}

	private AppInfo momentsApp;
	/**
	 * The base entry is built once, but while momentPushAppId is zero or more each call copies
	 * name, icon version and config again from that app if getAppById finds it. If the id later
	 * turns negative, the values copied last remain.
	 */
	public final AppInfo getMomentsApp() { 
		if(this.momentsApp == null) {
			this.momentsApp = new AppInfo();
			this.momentsApp.setId(SYSTEM_APP_ID_MOMENTS);
			this.momentsApp.setName(context.getString(R.string.app_moments_name));
			this.momentsApp.setTitle(context.getString(R.string.app_moments_tag));
			this.momentsApp.setIconVersion(0);
		}
		// Negative id: keep the default name and icon version 0.
		if(this.momentPushAppId < 0) {
			
		}
		else{
			// take name, icon and config from the app that pushes moments
			AppInfo app = getAppById(this.momentPushAppId);
			if(app != null){
				this.momentsApp.setName(app.getName());
				this.momentsApp.setIconVersion(app.getIconVersion());
				this.momentsApp.setConfig(app.getConfig());
			}
		}
		
		return this.momentsApp;
	}
		
	private AppInfo systemApp;
	/**
	 * Lets getAppById resolve id 1 even when neither list contains it.
	 */
	private AppInfo getSystemApp() { 
		if(this.systemApp == null) {
			this.systemApp = new AppInfo();
			this.systemApp.setId(SYSTEM_APP_ID_SYSTEM);
		}
		return this.systemApp;
	}

	// List of all apps
	public ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * The argument is unboxed, so it must not be null. Example: apps with ids [1, 197, 5] give [5]
	 * for false and [197, 5] for true, because id 1 is dropped in both cases.
	 */
	public final ArrayList<AppInfo> getAppsFiltered(Boolean bIsFilterNewTeam)
	{
		ArrayList<AppInfo> results = new ArrayList<AppInfo>();
		for(final AppInfo app : apps)
		{
			if(app.getId() == SYSTEM_APP_ID_SYSTEM)
				continue;
			if((app.getId() == SYSTEM_APP_ID_NEW_FRIEND || app.getId() == SYSTEM_APP_ID_NEW_TEAM) && !bIsFilterNewTeam)
			{
				continue;
			}
			results.add(app);
		}
		return results;
	}

	private ArrayList<AppInfo> getAppList() { return this.apps; }
	
	/**
	 * Kept apart from apps; getAppById searches it only after apps, and fetchSubscriptions
	 * replaces it as a whole.
	 */
	public ArrayList<AppInfo> subscriptions = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> getSubscriptionList() { return this.subscriptions; }
	/**
	 * Matching goes through ArrayList.contains, so it depends on AppInfo equality rather than on
	 * comparing ids here.
	 */
	public final boolean isSubscribed(AppInfo app) {
		if (app == null) return false;
		return this.subscriptions.contains(app);
	}
	
	public Listener listener;
	private Listener getListener() { return this.listener; }
	private void setListener(Listener listener) { this.listener = listener; }
	
	/**
	 * Returns the first match, trying system id 1, then apps, then subscriptions, and null when no
	 * entry has the id.
	 */
	public final AppInfo getAppById(long appId)
	{
		if(appId == SYSTEM_APP_ID_SYSTEM) return getSystemApp();
		for(final AppInfo app : this.apps) if(app.getId() == appId) return app;
		for(final AppInfo app : this.subscriptions) if(app.getId() == appId) return app;
		return null;
	}	
	/**
	 * Plain badge text per app id, filled by fetchAppBadges and setBadge; load may briefly leave
	 * it null before replacing it with an empty map.
	 */
	private LongSparseArray<String> badges = new LongSparseArray<String>();
	/**
	 * Per app id, a JSON object string with "badge", "photo_type" (-1 none, 0 URL in "photo", 1
	 * user in "open_id") and possibly leftover keys.
	 */
	public LongSparseArray<String> apiBadges = new LongSparseArray<String>();
	
	/**
	 * A non-empty plain badge wins. Otherwise the JSON "badge" field is used, with "." turned into
	 * one space so a dot-only badge renders blank. Example: no plain badge and {"badge":"."}
	 * returns " "; nothing stored returns "". app must be non-null.
	 */
	public final String getBadgeText(AppInfo app)
	{
		String text = "";
		if(badges != null && badges.indexOfKey(app.getId()) >= 0 && badges.get(app.getId()).length() > 0) { text = badges.get(app.getId()); }
		else if(apiBadges != null && apiBadges.indexOfKey(app.getId()) >= 0){
			JSONObject jsonObj = JSON.parseObject(apiBadges.get(app.getId()));
			if(jsonObj != null && jsonObj.containsKey("badge") && jsonObj.getString("badge").length() > 0)
			{
				if(jsonObj.getString("badge").equals(".")) {
					text = " ";
				} else {
					text = jsonObj.getString("badge");
				}
			}
		}
		return text;
	}
	
	/**
	 * photo_type 0 returns the stored URL, and 1 looks up the user by "open_id" in OnlineUserCache
	 * and returns that avatar URI. Any other type, or no entry, gives "".
	 */
	public final String getPhotoUrl(AppInfo app)
	{
		String url = "";
		if(apiBadges != null && apiBadges.indexOfKey(app.getId()) >= 0){
			JSONObject jsonObj = JSON.parseObject(apiBadges.get(app.getId()));
			if(jsonObj != null && jsonObj.containsKey("photo_type"))
			{
				if(jsonObj.getInteger("photo_type") == 0)
				{
					url = jsonObj.getString("photo");
				}
				else if(jsonObj.getInteger("photo_type") == 1)
				{
					this.context.getApplicationContext();
					IMClientApplication.getUserManager();
					url = OnlineUserCache.getUser(jsonObj.getString("open_id"), true).getAvatarUri(context, false);
				}
			}
		}
		return url;
	}
	
	/**
	 * True only when the app's JSON entry exists and its photo_type is 1.
	 */
	private boolean hasOpenIdPhoto(AppInfo app)
	{
		if(apiBadges != null && apiBadges.indexOfKey(app.getId()) >= 0){
			JSONObject jsonObj = JSON.parseObject(apiBadges.get(app.getId()));
			if(jsonObj != null && jsonObj.containsKey("photo_type") && jsonObj.getInteger("photo_type") == 1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same as the five-argument form with notification on.
	 */
	public final void setBadge(AppInfo app, String badge, String photoUrl, boolean isUrl)
	{
		setBadge(app, badge, photoUrl, isUrl, true);
	}
	/**
	 * badge must be non-null: a non-empty value is stored as plain text and an empty one removes
	 * the plain entry. The JSON entry is then merged, so keys not rewritten below, such as an old
	 * "photo", survive. Example: ("3", "u", true) yields badge "3", photo_type 0, photo "u".
	 */
	public final void setBadge(AppInfo app, String badge, String photoUrl, boolean isUrl, boolean isNotify)
	{
		if(badges == null) badges = new LongSparseArray<String>();
		if(badge.length() > 0) badges.put(app.getId(), badge);
		else if(badges.indexOfKey(app.getId()) >= 0) badges.remove(app.getId());
		
		if(apiBadges == null) apiBadges = new LongSparseArray<String>();
		JSONObject jsonObj = null;
		
		if(apiBadges.indexOfKey(app.getId()) >= 0)
		{
			jsonObj = JSON.parseObject(apiBadges.get(app.getId()));
		}
		else
		{
			jsonObj = new JSONObject();
		}
		
		// Written even when empty, so an empty badge also clears the JSON badge that getBadgeText
		// falls back to.
		jsonObj.put("badge", badge);
		
		if(photoUrl == null || photoUrl.length() == 0) {
			jsonObj.put("photo_type", -1);	
		} else { 
			if(isUrl) {
				jsonObj.put("photo_type", 0);
				jsonObj.put("photo", photoUrl);
			} else {
				jsonObj.put("photo_type", 1);
				jsonObj.put("open_id", photoUrl);
			}
		}
		apiBadges.put(app.getId(), jsonObj.toJSONString());
		// Only the aggregate callback fires here; onBadgeChanged is reserved for fetch results.
		if(isNotify && this.listener != null) this.listener.onBadgesChanged();
	}
	
	/**
	 * Sends the ids of apps, not subscriptions, as a JSON array string. The reply maps id strings
	 * to values, and each value becomes the new apiBadges entry; the whole map is swapped instead
	 * of merged.
	 */
	public final void fetchBadges()
	{
		HashMap<String, Object> args = new HashMap<String, Object>(1);
		JSONArray appIDs = new JSONArray();
		for(final AppInfo app : this.apps) appIDs.add(app.getId());
		args.put("AppIDs", appIDs.toJSONString());
		ApiHelper.getInstance().sendRequest("/api/App/GetBadges", args, true, false, new ApiHelper.ResultCallback() {
			@Override public boolean onResult(boolean isSuccess, int statusCode, JSONObject result) {
				if (isSuccess && result != null) {
					result.toString();
					Logger2.ignoreEvent();
					try {
						// The old map is kept only to diff it against the new one per app.
						LongSparseArray<String> oldApiBadges = AppManager.this.apiBadges;
						AppManager.this.apiBadges = new LongSparseArray<String>();
						for(final String appId : result.keySet()) AppManager.this.apiBadges.put(Long.parseLong(appId), result.getString(appId));
						// When nothing was stored before, as on a first fetch, no per-app events
						// fire, only onBadgesChanged below.
						if(oldApiBadges != null && oldApiBadges.size() > 0)
						{
							for(final AppInfo app : AppManager.this.apps){
								String oldVal = oldApiBadges.indexOfKey(app.getId()) >= 0 ? oldApiBadges.get(app.getId()) : "";
								String newVal = AppManager.this.apiBadges.indexOfKey(app.getId()) >= 0 ? AppManager.this.apiBadges.get(app.getId()) : "";
								if(!oldVal.equals(newVal) && AppManager.this.listener != null)
								{
									AppManager.this.listener.onBadgeChanged(app);
								}
							}
						}
						if (AppManager.this.listener != null) AppManager.this.listener.onBadgesChanged();
					}
					catch (JSONException ex) {
						ex.printStackTrace();
						return false;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Unlike the other fetches there is no force flag; the stored badgesVersion is sent as is, and
	 * -1 after load or isReady makes a mismatch likely.
	 */
	public final void fetchAppBadges()
	{
		HashMap<String, Object> args = new HashMap<String, Object>(1);
		args.put("Ver", this.badgesVersion);
		ApiHelper.getInstance().sendRequest("/api/User/GetAppBadges", args, true, false, new ApiHelper.ResultCallback() {
			@Override public boolean onResult(boolean isSuccess, int statusCode, JSONObject result) {
				if (isSuccess && result != null) {
					result.toString();
					Logger2.ignoreEvent();
					try {
						long newVersion = result.getLong("Ver");
						// An unchanged version leaves badges and listeners untouched.
						if(newVersion == AppManager.this.badgesVersion) return true;
						LongSparseArray<String> oldBadges = AppManager.this.badges;
						AppManager.this.badges = new LongSparseArray<String>();
						// A reply without "Badges" still clears the map and advances the version.
						if(result.containsKey("Badges")){
							JSONObject Badges = result.getJSONObject("Badges");
							for(final String appId : Badges.keySet()) AppManager.this.badges.put(Long.parseLong(appId), Badges.getString(appId));
						}
						if(oldBadges != null && oldBadges.size() > 0)
						{
							for(final AppInfo app : AppManager.this.apps){
								String oldVal = oldBadges.indexOfKey(app.getId()) >= 0 ? oldBadges.get(app.getId()) : "";
								String newVal = AppManager.this.badges.indexOfKey(app.getId()) >= 0 ? AppManager.this.badges.get(app.getId()) : "";
								if(!oldVal.equals(newVal) && AppManager.this.listener != null)
								{
									AppManager.this.listener.onBadgeChanged(app);
								}
							}
						}
						// Stored only after the map is rebuilt, so a JSONException leaves the old
						// version and the next refresh retries.
						AppManager.this.badgesVersion = newVersion;
						if (AppManager.this.listener != null) AppManager.this.listener.onBadgesChanged();
					}
					catch (JSONException ex) {
						ex.printStackTrace();
						return false;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Writes the same keys fromJson reads, with the enum types as their int values, so the two
	 * round-trip.
	 */
	public static String toJsonString(AppInfo app) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("ID", app.getId());
		jsonObj.put("Name", app.getName());
		jsonObj.put("Title", app.getTitle());
		jsonObj.put("IconVer", app.getIconVersion());
		jsonObj.put("AppType", app.getAppType().value());
		jsonObj.put("SystemType", app.getSystemType().value());
		jsonObj.put("Encrypted", app.isEncrypted());
		jsonObj.put("Config", app.getConfig());
		return jsonObj.toJSONString();
	}
	/**
	 * Title and Encrypted default to "" and false when absent. A JSONException during parsing
	 * makes the result null, so callers must check.
	 */
	public static AppInfo fromJson(JSONObject jsonObj) {
		AppInfo app = new AppInfo();
		try {
			app.setId(jsonObj.getLong("ID"));
			app.setName(jsonObj.getString("Name"));
			app.setTitle(jsonObj.containsKey("Title") ? jsonObj.getString("Title") : "");
			app.setIconVersion(jsonObj.getLong("IconVer"));
			app.setAppType(AppInfo.AppType.valueOf(jsonObj.getIntValue("AppType")));
			app.setSystemType(AppInfo.SystemType.valueOf(jsonObj.getIntValue("SystemType")));
			app.setEncrypted(jsonObj.containsKey("Encrypted") ? jsonObj.getBoolean("Encrypted") : false);
			app.setConfig(jsonObj.getString("Config"));
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			app = null;
		}
		return app;
	}
	
	/**
	 * The listener is told even when parsing failed and nothing was added.
	 */
	private void addSubscriptionFromJson(JSONObject appObj) {
		AppInfo app = fromJson(appObj);
		if (app != null) this.subscriptions.add(app);
		if (this.listener != null) this.listener.onAppsChanged();
	}
	
	/**
	 * -1 means unknown; any server version then differs, forcing a full reload.
	 */
	long appsVersion;
	long badgesVersion;
	long subscriptionsVersion;
	
	/**
	 * ignoreVersion resets the version to -1 before it is sent and is also passed on to
	 * sendRequest. Matching WEEX apps that are not ready start their zip download while the list
	 * is rebuilt.
	 */
	public final void fetchSubscriptions(boolean ignoreVersion) {
		if (ignoreVersion) this.subscriptionsVersion = -1;
		HashMap<String, Object> args = new HashMap<String, Object>(2);
		args.put("Ver", this.subscriptionsVersion);
		ApiHelper.getInstance().sendRequest("/api/User/GetSubscriptions", args, true, ignoreVersion, new ApiHelper.ResultCallback() {
			@Override public boolean onResult(boolean isSuccess, int statusCode, JSONObject result) {
				if (isSuccess && result != null) {
					result.toString();
					Logger2.ignoreEvent();
					// Paired with endBatch in the finally block, so the batch closes on the early
					// return and on errors too.
					RecentMessageManager.getInstance().beginBatch();
					try {
						long newVersion = result.getLong("Ver");
						// Returning before clear() keeps the current list when nothing changed.
						if(newVersion == AppManager.this.subscriptionsVersion) return true;
						// Version and listener change only when "Apps" is present; otherwise the
						// old version stays and a later refresh asks again.
						if(result.containsKey("Apps")){
							JSONArray apps = result.getJSONArray("Apps");
							AppManager.this.subscriptions.clear();
							for(int i = 0; i < apps.size(); i++) {
								AppInfo app = AppManager.fromJson(apps.getJSONObject(i));
								if(app != null) {
									AppManager.this.subscriptions.add(app);
								}
								
								if(app != null && app.getAppType() == AppInfo.AppType.WEEX && !app.isReady()) { app.downloadZip(null); }
							}
							AppManager.this.subscriptionsVersion = newVersion;
							if (AppManager.this.listener != null) AppManager.this.listener.onAppsChanged();
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						return false;
					} finally {
						RecentMessageManager.getInstance().endBatch();
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Works like fetchSubscriptions and also sends LocalVersion 2. After a new list is stored it
	 * calls fetchBadges, so API badges are requested for the new set of ids.
	 */
	public final void fetchApps(boolean ignoreVersion) {
		if (ignoreVersion) this.appsVersion = -1;
		HashMap<String, Object> args = new HashMap<String, Object>(2);
		args.put("Ver", this.appsVersion);
		args.put("LocalVersion", 2);
		ApiHelper.getInstance().sendRequest("/api/User/GetApps", args, true, ignoreVersion, new ApiHelper.ResultCallback() {
			@Override public boolean onResult(boolean isSuccess, int statusCode, JSONObject result) {
				if (isSuccess && result != null) {
					result.toString();
					Logger2.ignoreEvent();
					RecentMessageManager.getInstance().beginBatch();
					try {
						long newVersion = result.getLong("Ver");
						if (newVersion == AppManager.this.appsVersion) return true;
						if(result.containsKey("Apps")){
							JSONArray apps = result.getJSONArray("Apps");
							AppManager.this.apps.clear();
							for (int i = 0; i < apps.size(); i++) {
								AppInfo app = AppManager.fromJson(apps.getJSONObject(i));
								if(app != null) {
									AppManager.this.apps.add(app); 
								}
								
								// The app with id 197 gets its zip fetched whatever its type; WEEX
								// apps are handled on the next line.
								if(app != null && app.getId() == SYSTEM_APP_ID_NEW_FRIEND && !app.isReady()) { app.downloadZip(null); }
								if(app != null && app.getAppType() == AppInfo.AppType.WEEX && !app.isReady()) { app.downloadZip(null); }
							}
							AppManager.this.appsVersion = newVersion;
							
							if (AppManager.this.listener != null) AppManager.this.listener.onAppsChanged();
							
							fetchBadges();
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						return false;
					} finally {
						RecentMessageManager.getInstance().endBatch();
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Each counter is checked on its own, so one call can start up to three requests, and a
	 * changed apps version adds a fourth through fetchBadges.
	 */
	void refreshVersions(long appsVersion, long badgesVersion, long subscriptionsVersion) {
		if (this.appsVersion != appsVersion) this.fetchApps(false);
		if (this.subscriptionsVersion != subscriptionsVersion) this.fetchSubscriptions(false);
		if (this.badgesVersion != badgesVersion) this.fetchAppBadges();
	}

	/**
	 * Each file is written in its own try. If the apps or plain badges file fails, its version
	 * becomes -1 so the next refresh reloads it, while API badge and subscription failures keep
	 * their versions. It returns true even after errors.
	 */
	@Override
	public final boolean save(SharedPreferences p, Context context) {
		try {
			FileOutputStream fos = context.openFileOutput(getUserFileName(STATE_APPS_FILENAME), Context.MODE_PRIVATE);
			try {
				(new ObjectOutputStream(fos)).writeObject(this.apps);
				fos.flush();
			}
			finally {
				fos.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			this.appsVersion = -1;
		}
		try {
			FileOutputStream fos = context.openFileOutput(getUserFileName(STATE_BADGES_FILENAME), Context.MODE_PRIVATE);
			try {
				(new ObjectOutputStream(fos)).writeObject(this.badges);
				fos.flush();
			}
			finally {
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.badgesVersion = -1;
		}
		try {
			FileOutputStream fos = context.openFileOutput(getUserFileName(STATE_API_BADGES_FILENAME), Context.MODE_PRIVATE);
			try {
				(new ObjectOutputStream(fos)).writeObject(this.apiBadges);
				fos.flush();
			}
			finally {
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			FileOutputStream fos = context.openFileOutput(getUserFileName(STATE_SUBSCRIPTIONS_FILENAME), Context.MODE_PRIVATE);
			try {
				(new ObjectOutputStream(fos)).writeObject(this.subscriptions);
				fos.flush();
			}
			finally {
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Saved after the file writes, so a version reset by a failed write is what gets stored;
		// commit writes synchronously.
		SharedPreferences.Editor e = p.edit();
		e.putLong(STATE_APP_LIST_VERSION, this.appsVersion);
		e.putLong(STATE_SUBSCRIPTIONS_VERSION, this.subscriptionsVersion);
		e.putLong(STATE_APP_BADGES_VERSION, this.badgesVersion);
		e.putLong(STATE_APP_MOMENT_PUSH_APP_ID, this.getMomentPushAppId());
		e.commit();
		return true;
	}

	/**
	 * Example: user 42 gives "<md5 of loginUrl_apiUrl>_42_apps.bin", so each pair of servers and
	 * each user gets separate files.
	 */
	private final String getUserFileName(String filename) {
		String userUniqueKey = HashUtils.md5String(AppConfig.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl);
		return userUniqueKey + "_" + LoginSession.getInstance().userId + "_" + filename;
	}

	// Each state file is read from the server-keyed name first, then from the older name keyed by user id only.
	@Override
	public final boolean load(SharedPreferences p, Context context) {
		// Missing keys give -1, which makes the next refresh fetch everything.
		this.appsVersion = p.getLong(STATE_APP_LIST_VERSION, -1);
		this.badgesVersion = p.getLong(STATE_APP_BADGES_VERSION, -1);
		this.subscriptionsVersion = p.getLong(STATE_SUBSCRIPTIONS_VERSION, -1);
		// Pass 0 reads the server-keyed file, pass 1 the legacy "userId_name" file; break stops at
		// the first success. Versions are reset only when both fail, and then the badges version
		// too, since badges relate to the app list.
		for (int i = 0; i <= 1; i++) {
			try {
				FileInputStream fis = null;
				try {
					fis = i == 1 ? context.openFileInput(LoginSession.getInstance().userId + "_" + STATE_APPS_FILENAME) : context.openFileInput(getUserFileName(STATE_APPS_FILENAME));
					this.apps = (ArrayList<AppInfo>)(new ObjectInputStream(fis)).readObject();
				}
				finally {
					if (fis != null) fis.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Logger2.writeLog(context, "Apps loadState", ex.toString());
				if (i > 0) {
					this.appsVersion = -1;
					this.badgesVersion = -1;
				}
				continue;
			}
			break;
		}

		for (int i = 0; i <= 1; i++) {
			try {
				FileInputStream fis = null;
				try {
					fis = i == 1 ? context.openFileInput(LoginSession.getInstance().userId + "_" + STATE_BADGES_FILENAME) : context.openFileInput(getUserFileName(STATE_BADGES_FILENAME));
					this.badges = (LongSparseArray<String>)(new ObjectInputStream(fis)).readObject();
				}
				finally {
					if (fis != null) fis.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// After both attempts fail, null here is replaced below by an empty map with
				// badgesVersion -1.
				if (i > 0) this.badges = null;
				continue;
			}
			break;
		}
		
		for (int i = 0; i <= 1; i++) {
			try {
				FileInputStream fis = null;
				try {
					fis = i == 1 ? context.openFileInput(LoginSession.getInstance().userId + "_" + STATE_API_BADGES_FILENAME) : context.openFileInput(getUserFileName(STATE_API_BADGES_FILENAME));
					this.apiBadges = (LongSparseArray<String>)(new ObjectInputStream(fis)).readObject();
				}
				finally {
					if (fis != null) fis.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// No version is tied to API badges; fetchApps refreshes them through fetchBadges.
				if (i > 0) this.apiBadges = null;
				continue;
			}
			break;
		}
		
		for (int i = 0; i <= 1; i++) {
			try {
				FileInputStream fis = null;
				try {
					fis = i == 1 ? context.openFileInput(LoginSession.getInstance().userId + "_" + STATE_SUBSCRIPTIONS_FILENAME) : context.openFileInput(getUserFileName(STATE_SUBSCRIPTIONS_FILENAME));
					this.subscriptions = (ArrayList<AppInfo>)(new ObjectInputStream(fis)).readObject();
				}
				finally {
					if (fis != null) fis.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Logger2.writeLog(context, "subscriptions loadState", ex.toString());
				// Only a failure of both names forces subscriptions to reload.
				if (i > 0) this.subscriptionsVersion = -1;
				continue;
			}
			break;
		}
		
		// The null checks below ensure later code can iterate and index every collection without
		// null checks of its own.
		this.setMomentPushAppId(p.getLong(STATE_APP_MOMENT_PUSH_APP_ID, -1));
		if(this.badges == null) {
			this.badges = new LongSparseArray<String>();
			this.badgesVersion = -1;
		}
		if(this.apiBadges == null) {
			this.apiBadges = new LongSparseArray<String>();
		}
		if(this.apps == null) this.apps = new ArrayList<AppInfo>();
		if(this.subscriptions == null) this.subscriptions = new ArrayList<AppInfo>();
		return true;
	}
	@Override
	public final boolean isReady(SharedPreferences p, Context context) {
		this.appsVersion = -1;
		this.badgesVersion = -1;
		this.subscriptionsVersion = -1;
		return true;
	}
	/**
	 * Created at class load; the private constructor keeps other code from making a second
	 * instance.
	 */
	private static AppManager instance = new AppManager();
	private AppManager() {  }
}
