/*
 * Logs a user in by posting credentials and device details to "/api/Authorize" on a chosen server,
 * keeps the returned uid, token and server URL in public fields, and reports an AuthorizeResult to
 * every registered listener. One eager singleton holds this state, and save/load copy it to and
 * from SharedPreferences. login moves the call onto the main looper when the caller's thread has
 * none, then requestLogin builds the form and handles the reply. A reply with Result -2 on a
 * normal attempt starts one more attempt against the server-supplied TargetUrl. Renewals
 * (firstLogin false) are limited to one request at a time by the requesting flag, while first
 * logins skip that guard and clear the login caches.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.AppConfig;
import com.beltatra.util.InstallationId;
import com.beltatra.utils.Logger2;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public final class AuthorizeManager implements StatePersistence {

	/**
	 * Each listener is called in list order from dispatchResult, inside the HTTP handler's
	 * callback, so it runs on the thread that handler reports on.
	 */
	public interface AuthorizeListener {
		void onResult(final AuthorizeResult result);
	}

	/**
	 * Non-negative and small negative codes come from the server's "Result" field; SERVER_ERROR
	 * and NETWORK_ERROR are assigned locally when no usable reply arrives.
	 */
	public static enum AuthorizeResult {
		NETWORK_ERROR(-101),
		SERVER_ERROR(-100),
		SERVER_EXPIRED(-5),
		SESSION_ALREADY_EXISTS(-3),
		DISABLED(-1),
		VALID_FAIL(0),
		VALID_SUCCESS(1);

		private int value;

		private AuthorizeResult(int value) {
			this.value = value;
		}
		public final int value() {
			return value;
		}
		/**
		 * Overloads the enum's built-in valueOf(String) with the numeric code; any code without a
		 * constant, such as -2 or 7, maps to VALID_FAIL.
		 */
		public static AuthorizeResult valueOf(final int presenceType) {

			switch (presenceType){
				case 1:
					return VALID_SUCCESS;
				case 0:
					return VALID_FAIL;
				case -1:
					return DISABLED;
				case -3:
					return SESSION_ALREADY_EXISTS;
				case -5:
					return SERVER_EXPIRED;
				case -100:
					return SERVER_ERROR;
				case -101:
					return NETWORK_ERROR;
				default:
					return VALID_FAIL;

			}
		}
	}

	
	/**
	 * Preference keys used by both save and load, so renaming one leaves earlier stored values
	 * unread.
	 */
	private static final String STATE_UID = "Authorize_UID";
	private static final String STATE_TOKEN_ID = "Authorize_TokenID";
	private static final String STATE_TOKEN_KEY = "Authorize_TokenKey";
	private static final String STATE_SERVER_URL = "Authorize_ServerURL";
	private static final String STATE_DEBUG_MODE = "Authorize_DebugMode";
	private static final String STATE_DEBUG_SERVER = "Authorize_DebugServer";

	private Context context;

	/**
	 * Not synchronized; a listener must not add or remove entries while onResult runs, because the
	 * for-each loop in dispatchResult would then throw ConcurrentModificationException.
	 */
	public List<AuthorizeListener> listeners = new ArrayList<AuthorizeListener>();
	/**
	 * Set only for renewals and cleared at the start of both response callbacks, so a second
	 * renewal arriving while one is in flight is dropped silently.
	 */
	private boolean requesting = false;
	
	public boolean firstLogin;
	public long uid;
	public String tokenId;
	public long tokenKey;
	public String serverUrl;
	public boolean debugMode;
	public String debugServer;

	/**
	 * Credentials of the most recent attempt, set before the request is sent; save does not
	 * persist them.
	 */
	public String password = "";
	public String loginId = "";

	private static AuthorizeManager INSTANCE = new AuthorizeManager();
	
	private AuthorizeManager() {
	}

	public static AuthorizeManager getInstance() {
		return INSTANCE;
	}
	
	@Override
	public boolean save(final SharedPreferences pref, final Context context) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(STATE_UID, uid);

		editor.putString(STATE_TOKEN_ID, tokenId);
		editor.putLong(STATE_TOKEN_KEY, tokenKey);
		editor.putString(STATE_SERVER_URL, serverUrl);
		editor.putBoolean(STATE_DEBUG_MODE, debugMode);
		editor.putString(STATE_DEBUG_SERVER, debugServer);

		editor.commit();
		return true;
	}

	@Override
	public boolean load(final SharedPreferences pref, final Context context) {
		// Any exception while reading the first four keys, for example a key stored with another
		// type, makes load return false and may leave some fields already overwritten.
		try {
			// Missing keys give uid 0, tokenId "", tokenKey 0 and serverUrl "".
			uid = pref.getLong(STATE_UID, 0);
			tokenId = pref.getString(STATE_TOKEN_ID, "");
			tokenKey = pref.getLong(STATE_TOKEN_KEY, 0);
			serverUrl = pref.getString(STATE_SERVER_URL, "");
		} catch (Exception e) {
			Logger2.writeLog(context, "Authorize loadState", e.toString());
			e.printStackTrace();
			return false;
		}

		// The debug settings are read in their own block, so a bad entry there leaves the earlier
		// values in place and load still returns true.
		try{
			debugMode = pref.getBoolean(STATE_DEBUG_MODE, false);
			debugServer = pref.getString(STATE_DEBUG_SERVER, "");
		}catch (Exception err) {

		}

		return true;
	}

	/**
	 * Created on the first requestLogin and reused afterwards; until then cancelRequests does
	 * nothing.
	 */
	private AsyncHttpClient httpClient = null;

	public final void login(final Context context, final String id, final String password, final boolean firstLogin) {
		// A null myLooper means the calling thread has no message loop, so the request is posted
		// to the main thread instead of being started here.
		if (Looper.myLooper() == null) {
			// asked from a response's background task: the response handler needs the main looper
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					requestLogin(context, null, id, password, firstLogin);
				}
			});
			return;
		}
		requestLogin(context, null, id, password, firstLogin);
	}

	/**
	 * targetUrl_ is null for a normal attempt and non-null only for the redirect retry.
	 */
	private void requestLogin(final Context context, final String targetUrl_, final String userId, final String password, final boolean firstLogin) {
		this.firstLogin = firstLogin;
		
		if(!this.firstLogin){
			if(requesting){
				return;
			}
			
			requesting = true;
		}
		
		
		// Only a first login clears and resets both login caches; renewals keep them.
		if(firstLogin){
			LoginStateCache.clear();
			LoginStateCache.reset();
			LoginDataCache.clear();
			LoginDataCache.reset();
		}
		
		
		new StringBuilder("Login ").append(targetUrl_).append(" ").append(userId).append(" ").append(password).append(" firstLogin:")
				.append(firstLogin);

		Logger2.ignoreTrace();

		// If the package lookup fails, version and bundle are sent as empty strings.
		String version = "";
		String bundle = "";
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pkgInfo.versionName;
			bundle = pkgInfo.packageName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final String serverBase;
		// Chooses the base URL in this order: the redirect URL, then debugServer when debugMode is
		// set, then the configured login server; the path is appended as is, so a base ending in
		// "/" yields a double slash.
		if (targetUrl_ == null) {
			if(debugMode) {
				serverBase = debugServer;
			}else {
				serverBase = AppConfig.getLoginServerUrl(context);
			}
		} else {
			serverBase = targetUrl_;
		}
		final String targetUrl = serverBase + "/api/Authorize";
	
		this.loginId = userId; 
        this.password = password;
      
		RequestParams params = new RequestParams();
		
		params.add("ID", userId);
		params.add("Password", password);
		params.add("ClientType", "1");
		params.add("GUID", InstallationId.getInstallationId(context));
		params.add("Version", version);
		params.add("device", Build.MODEL + ",SDK=" + Build.VERSION.SDK_INT);
		params.add("bundle", bundle);

		// Renew=1 is the only field that tells the server a renewal from a first login.
		if (!firstLogin) {
			params.add("Renew", "1");
		}

		if(httpClient == null){
			httpClient = ApiHelper.createClient(context);
		}
		httpClient.post(targetUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                requesting = false;

				Logger2.ignoreTrace();

				// An HTTP error such as 503 maps to SERVER_ERROR; a failure below 400, including
				// one with no HTTP status, maps to NETWORK_ERROR.
				dispatchResult(statusCode >= 400 ? AuthorizeResult.SERVER_ERROR : AuthorizeResult.NETWORK_ERROR);
			}


			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
                requesting = false;

				// A 2xx reply other than 200, or one with no body, is reported as SERVER_ERROR.
				if (statusCode == 200 && responseString != null) {
					Logger2.ignoreEvent();

					try {
						final JSONObject robj = JSON.parseObject(responseString);
						if (robj != null) {
							// getIntValue yields 0 when "Result" is missing, which ends in the
							// valueOf branch as VALID_FAIL.
							final int result = robj.getIntValue("Result");
							if (result == 1) {
								// UID and TokenKey are unboxed from Long, so a success reply must
								// contain both; the JSONException handler does not cover a missing
								// value.
								uid = robj.getLong("UID");
								tokenId = robj.getString("TokenID");
								tokenKey = robj.getLong("TokenKey");
								serverUrl = robj.getString("ServerUrl");
								dispatchResult(AuthorizeResult.VALID_SUCCESS);
							} else if (result == -2 && targetUrl_ == null) {
								// 服务器要求改用另一个地址登录
								String newServerUrl = robj.getString("TargetUrl");
								// The retry passes a non-null targetUrl_, so a second -2 is not
								// redirected again: valueOf(-2) gives VALID_FAIL. For a renewal,
								// requesting was cleared above and is set again by this call.
								// Listeners hear nothing about the first attempt.
								requestLogin(context, newServerUrl, userId, password, firstLogin);
							}else if(result == -3){
								dispatchResult(AuthorizeResult.SESSION_ALREADY_EXISTS);
							}else{// login fail
								dispatchResult(AuthorizeResult.valueOf(result));
							}
						}else{
							dispatchResult(AuthorizeResult.SERVER_ERROR);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						dispatchResult(AuthorizeResult.SERVER_ERROR);
					}
				} else {
					dispatchResult(AuthorizeResult.SERVER_ERROR);
				}
			}
		});
	}

	private void dispatchResult(final AuthorizeResult result){
		for (final AuthorizeListener listener : listeners) {
			listener.onResult(result);
		}
	}

	/**
	 * Skips a listener that is already in the list, so each one is notified once per result.
	 */
	private void addListener(final AuthorizeListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private void removeListener(final AuthorizeListener listener) {
		if(listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	
	public final void cancelRequests() {
		if (httpClient != null) {
			// Passing true lets requests already in progress be interrupted, not only queued ones.
			httpClient.cancelAllRequests(true);
		}
	}

	private long getUid() {
		return uid;
	}


	private long getTokenKey() {
		return tokenKey;
	}

	private String getTokenId() {
		return tokenId;
	}

	private String getServerUrl() {
		return serverUrl;
	}

	private String getLoginId() {
		return loginId;
	}


	private String getPassword() {
		return password;
	}

	@Override
	public boolean isReady(final SharedPreferences pref, final Context context) {
		// Always reports ready; load needs no earlier setup.
		return true;
	}

	private boolean isDebugMode() {
		return debugMode;
	}

	private void setDebugMode(final boolean enabled) {
		this.debugMode = enabled;
	}

	private String getDebugServer() {
		return this.debugServer;
	}

	private void setDebugServer(final String server) {
		this.debugServer = server;
	}

	private boolean isFirstLogin() {
		return firstLogin;
	}
	
	private void resetFirstLogin() {
		this.firstLogin = false;
	}

}
