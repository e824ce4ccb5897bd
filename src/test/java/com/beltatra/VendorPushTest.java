package com.beltatra;

import android.os.Bundle;

import com.beltatra.net.ApiHelper;
import com.beltatra.receiver.HuaWeiPushReceiver;
import com.beltatra.receiver.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VendorPushTest extends AppTestBase {

    /**
     * The push channel can't be reached: 李娜's messages wait on the server until a vendor push
     * (Xiaomi's, then Huawei's, as their SDKs hand one to the app's receivers) wakes the app to sync.
     */
    @Test
    public void xiaomiAndHuaweiPushesWakeTheAppToSync() throws Exception {
        login("1001", "123456");
        assertTrue(waitFor(10000, () -> im.pushCounts(10001)[0] == 1));
        im.cutPush(10001, true);
        // the app syncs once on the drop, after what its login left in its request queue
        pump(1000);
        assertTrue(waitFor(20000, () -> ApiHelper.getInstance().pendingRequests.isEmpty()));
        Peer lina = new Peer(server.url(), "1002", "123456");
        lina.call("/api/Message/SendMessage", "Receiver", 10001, "Type", 0, "Content", "晚上吃什么", "UUID", "v1");
        pump(2000);
        assertFalse(texts().contains("晚上吃什么"));

        new MiPushMessageReceiver().onNotificationMessageArrived(app, new MiPushMessage());
        expect(10000, () -> texts().contains("晚上吃什么"));

        lina.call("/api/Message/SendMessage", "Receiver", 10001, "Type", 0, "Content", "七点见", "UUID", "v2");
        pump(2000);
        assertFalse(texts().contains("七点见"));
        new HuaWeiPushReceiver().onPushMsg(app, "{}".getBytes(StandardCharsets.UTF_8), new Bundle());
        expect(10000, () -> texts().contains("七点见"));
    }
}
