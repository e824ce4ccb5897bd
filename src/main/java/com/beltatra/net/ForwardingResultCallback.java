package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;

/**
 * Hands a session request's reply (an app token, the moments token) on to the caller's callback
 * as it came.
 */
public final class ForwardingResultCallback implements ApiHelper.ResultCallback {
    final LoginSession session;
    final ApiHelper.ResultCallback callback;

    public ForwardingResultCallback(LoginSession session, ApiHelper.ResultCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        return callback == null || callback.onResult(success, statusCode, json);
    }
}
