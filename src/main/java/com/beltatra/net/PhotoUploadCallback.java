/*
 * First step of a team photo change. Once the file upload started by TeamManager.uploadPhoto
 * succeeds, it registers the photo with /api/team/UploadPhoto: it fills the shared params map with
 * TeamID and the file's MD5, and chains PhotoUploadedCallback, which reads this object's fields. A
 * failed file upload is reported straight to the caller, and no register request is sent.
 */
package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;

import java.util.HashMap;

public final class PhotoUploadCallback implements ApiHelper.ResultCallback {
    final TeamManager owner;
    final ApiHelper.ResultCallback callback;
    final HashMap params;
    final Team team;
    final String md5;
    final String remotePath;

    public PhotoUploadCallback(TeamManager owner, ApiHelper.ResultCallback callback, HashMap params, Team team, String md5, String remotePath) {
        this.owner = owner;
        this.callback = callback;
        this.params = params;
        this.team = team;
        this.md5 = md5;
        this.remotePath = remotePath;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (!success) {
            if (callback != null) {
                callback.onResult(success, statusCode, json);
            }
            return true;
        }

        params.put("Data", "{}");
        params.put("TeamID", team.getId());
        params.put("MD5", md5);
        ApiHelper.getInstance()
                 .sendRequest("/api/team/UploadPhoto", params, true, false, new PhotoUploadedCallback(this));

        return true;
    }

}
