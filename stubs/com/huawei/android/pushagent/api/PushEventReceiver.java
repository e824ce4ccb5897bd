/*
 * Plain stand-in for the Huawei push SDK's event receiver base
 * (com.huawei.android.pushagent.api.PushEventReceiver) that the app's receiver extends.
 */
package com.huawei.android.pushagent.api;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends PushReceiver {
}
