package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;

/**
 * Handles the GetLoginInfo reply sent after each authorization (its schema is in LoginSession).
 * A reply with the user applies the session and then reports the login info ready and the login
 * successful; anything else reports the login failed.
 */
public final class LoginInfoCallback implements ApiHelper.ResultCallback {
    final LoginSession session;

    public LoginInfoCallback(LoginSession session) {
        this.session = session;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        boolean ok = success && json != null && json.containsKey("User");
        if (ok) {
            session.applyLoginInfo(json, true);
            session.notifyReady = true;
        }
        if (session.listener != null) {
            if (ok) {
                session.listener.onLoginInfoReady();
            }
            session.listener.onLoginResult(ok);
        }
        return true;
    }
}
