/*
 * Plain stand-in for the Xiaomi push SDK's service component PushMessageHandler: declared in the manifest and
 * switched off on Huawei devices; it does nothing.
 */
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushMessageHandler extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
