/*
 * Plain stand-in for the Xiaomi push SDK's receiver component PingReceiver: declared in the manifest and
 * switched off on Huawei devices; it does nothing.
 */
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
