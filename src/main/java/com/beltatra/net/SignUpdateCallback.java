package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;

/**
 * Reply to /api/user/UpdateSign (the sign is kept as the user's status). On success the current
 * user takes the new value and the session listener hears of it; the caller's callback gets the
 * reply either way.
 */
public final class SignUpdateCallback implements ApiHelper.ResultCallback {
    final LoginSession session;
    final String sign;
    final ApiHelper.ResultCallback callback;

    public SignUpdateCallback(LoginSession session, String sign, ApiHelper.ResultCallback callback) {
        this.session = session;
        this.sign = sign;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        Contact user = session.getCurrentUser();
        if (success && user != null) {
            user.setStatus(sign);
            if (session.listener != null) {
                session.listener.onProfileUpdated();
            }
        }
        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }
}
