package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;
import java.util.Date;

/**
 * Reply to /api/user/UpdateBirthday. On success the current user takes the new value and the
 * session listener hears of it; the caller's callback gets the reply either way.
 */
public final class BirthdayUpdateCallback implements ApiHelper.ResultCallback {
    final LoginSession session;
    final Date birthday;
    final ApiHelper.ResultCallback callback;

    public BirthdayUpdateCallback(LoginSession session, Date birthday, ApiHelper.ResultCallback callback) {
        this.session = session;
        this.birthday = birthday;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        Contact user = session.getCurrentUser();
        if (success && user != null) {
            user.setBirthday(birthday);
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
