/*
 * Plain stand-in for the old WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory), a
 * sign-in and share service. It answers as a device without WeChat: not installed, nothing
 * registered, no request sent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
