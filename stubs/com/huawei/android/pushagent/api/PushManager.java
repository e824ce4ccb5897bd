/*
 * Plain stand-in for the Huawei push SDK's entry point (com.huawei.android.pushagent.api.PushManager).
 * A device without the Huawei push service: a token request goes nowhere and no token arrives.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {

    public enum PushFeature {
        LOCATION_BASED_MESSAGE
    }

    public static void requestToken(Context context) {
    }

    public static void enableFeature(Context context, PushFeature feature, boolean enabled) {
    }
}
