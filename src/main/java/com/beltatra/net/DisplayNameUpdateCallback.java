package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;

/**
 * Reply to /api/user/UpdateDisplayName. On success the current user takes the new value and the
 * session listener hears of it; the caller's callback gets the reply either way.
 */
public final class DisplayNameUpdateCallback implements ApiHelper.ResultCallback {
    final LoginSession session;
    final String displayName;
    final ApiHelper.ResultCallback callback;

    public DisplayNameUpdateCallback(LoginSession session, String displayName, ApiHelper.ResultCallback callback) {
        this.session = session;
        this.displayName = displayName;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        Contact user = session.getCurrentUser();
        if (success && user != null) {
            user.setRealName(displayName);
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
