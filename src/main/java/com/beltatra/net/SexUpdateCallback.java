package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;

/**
 * Reply to /api/user/UpdateSex. On success the current user takes the new value and the session
 * listener hears of it; the caller's callback gets the reply either way.
 */
public final class SexUpdateCallback implements ApiHelper.ResultCallback {
    final LoginSession session;
    final Contact.Gender sex;
    final ApiHelper.ResultCallback callback;

    public SexUpdateCallback(LoginSession session, Contact.Gender sex, ApiHelper.ResultCallback callback) {
        this.session = session;
        this.sex = sex;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        Contact user = session.getCurrentUser();
        if (success && user != null) {
            user.setSex(sex);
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
