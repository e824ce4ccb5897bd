package com.dalvinor.momentslibrary.moments.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Applies a /user/get_info_by_open_id reply: when its ver differs from the config's, the entry is
 * cached and saved, and the callback hears of it.
 */
public final class UserInfoResponseHandler implements MomentsApi.ResultCallback {
    final MomentsConfig config;
    final MomentsConfig.Callback callback;

    public UserInfoResponseHandler(MomentsConfig config, MomentsConfig.Callback callback) {
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onFinish(final boolean b) {
    }

    @Override
    public final void onSuccess(final JSONObject jsonObject, final boolean b) {
        if (jsonObject.getLong("ver") != config.configVersion) {
            final MomentsConfig.ConfigUser configUser = config.new ConfigUser(jsonObject);
            config.userInfos.put(configUser.getUser().openId, configUser);
            config.saveConfig();
            if (callback != null) {
                callback.onUserInfo(configUser);
            }
        }
    }
}
