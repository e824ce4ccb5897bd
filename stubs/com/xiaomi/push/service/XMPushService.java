/*
 * Plain stand-in for the Xiaomi push SDK's push service component (XMPushService): declared in
 * the manifest and switched off on Huawei devices; it does nothing.
 */
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
