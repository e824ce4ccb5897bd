package com.beltatra.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Reads the login server's GET /api/getConfigs reply, {"LoginLinkTitle": "...", "LoginLinkUrl":
 * "..."}, the link the login screen offers; either missing gives empty strings.
 */
public final class ConfigResponseHandler extends TextHttpResponseHandler {
    final LoginSession session;
    final LoginSession.ConfigCallback callback;

    public ConfigResponseHandler(LoginSession session, LoginSession.ConfigCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        JSONObject json;
        try {
            json = JSON.parseObject(responseString);
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            callback.onLoginLinkResult(false, null, null);
            return;
        }
        callback.onLoginLinkResult(true, json.containsKey("LoginLinkTitle") ? json.getString("LoginLinkTitle") : "",
                json.containsKey("LoginLinkUrl") ? json.getString("LoginLinkUrl") : "");
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onLoginLinkResult(false, null, null);
    }
}
