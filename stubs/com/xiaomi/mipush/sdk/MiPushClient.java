/*
 * Plain stand-in for the Xiaomi push SDK's client (com.xiaomi.mipush.sdk.MiPushClient), which no
 * registry serves. A device without the Xiaomi push service: registering sends nothing and no
 * registration result ever arrives; there are no SDK notifications to clear.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void clearNotification(Context context) {
    }
}
