/*
 * Plain stand-in for the Huawei push SDK's service component (PushService): declared in the
 * manifest and switched off where Xiaomi push is used; it does nothing.
 */
package com.huawei.android.pushagent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
