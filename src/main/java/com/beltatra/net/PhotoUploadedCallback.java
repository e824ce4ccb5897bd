/*
 * Second step of a team photo change: on a successful register reply it sets the team's photo to
 * the MD5 followed by .jpg (an MD5 of abc gives abc.jpg). It then forwards the reply to the caller
 * held by the parent PhotoUploadCallback.
 */
package com.beltatra.net;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.utils.Logger2;

final class PhotoUploadedCallback implements ApiHelper.ResultCallback {
    final PhotoUploadCallback parent;

    PhotoUploadedCallback(PhotoUploadCallback parent) {
        this.parent = parent;
    }

    @Override
    public final boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (success) {
            new StringBuilder().append(parent.remotePath);
            Logger2.ignoreTrace();
            parent.team.setPhoto(parent.md5 + ".jpg");
        }
        if (parent.callback != null) {
            parent.callback.onResult(success, statusCode, json);
        }
        return true;
    }
}
