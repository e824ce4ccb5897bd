package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;

import kxh.vstyle.cn.R;

/**
 * Reply to /api/user/ChangePassword. Result 0 means the old password was wrong. On a change the
 * session listener gets the new password (MD5 hex); on a failure the caller gets the reason under
 * TeamManager.RESULT_TAG.
 */
public final class ChangePasswordRequest implements ApiHelper.ResultCallback {
    final LoginSession session;
    final String newPassword;
    final ApiHelper.ResultCallback callback;

    public ChangePasswordRequest(LoginSession session, String newPassword, ApiHelper.ResultCallback callback) {
        this.session = session;
        this.newPassword = newPassword;
        this.callback = callback;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        if (success && json.containsKey("Result") && json.getIntValue("Result") == 0) {
            success = false;
            json.put(TeamManager.RESULT_TAG, session.context.getString(R.string.change_password_old_wrong));
        } else if (success) {
            if (session.listener != null) {
                session.listener.onPasswordChanged(newPassword);
            }
        } else {
            json.put(TeamManager.RESULT_TAG, session.context.getString(R.string.change_password_fail));
        }
        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }
}
