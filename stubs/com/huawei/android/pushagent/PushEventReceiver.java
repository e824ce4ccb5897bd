/*
 * Plain stand-in for the Huawei push SDK's receiver component PushEventReceiver: declared in the manifest and
 * switched off where Xiaomi push is used; it does nothing.
 */
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
