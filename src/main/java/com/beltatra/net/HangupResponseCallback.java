/*
 * Receives the hangup request's response and ignores it, returning true whatever the outcome.
 */
package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;

final class HangupResponseCallback implements ApiHelper.ResultCallback {
    final HangupCallback outer;

    HangupResponseCallback(HangupCallback callback) {
        this.outer = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject result) {
        return true;
    }
}
