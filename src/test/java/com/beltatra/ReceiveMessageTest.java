package com.beltatra;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;

import org.junit.Test;

import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiveMessageTest extends AppTestBase {

    /**
     * 李娜 writes while the main screen shows: the recent chats show it with its unread count; once
     * the app is in the background her next message is notified; opening the chat clears the count,
     * and the user's other client (a PC) learns from the server that it was read.
     */
    @Test
    public void showsCountsNotifiesAndReads() throws Exception {
        Peer lina = new Peer(server.url(), "1002", "123456");
        Peer pc = new Peer(server.url(), "1001", "123456");
        login("1001", "123456");
        lina.call("/api/Message/SendMessage", "UUID", "m1", "Type", 0, "Content", "在吗？", "Receiver", 10001);
        assertTrue(waitFor(10000, () -> find("在吗？") != null));
        assertTrue(texts(), texts().contains("list_item_badge: 1"));

        back();
        pump(100);
        lina.call("/api/Message/SendMessage", "UUID", "m2", "Type", 0, "Content", "有空回电话", "Receiver", 10001);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(waitFor(10000, () -> notifications.size() == 1));
        Notification notification = notifications.getAllNotifications().get(0);
        assertTrue(String.valueOf(notification.extras), String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)).startsWith("李娜"));

        launch();
        assertScreen(MainActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("list_item_badge: 2")));
        click("有空回电话");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(5000, () -> texts().contains("在吗？") && texts().contains("有空回电话")));
        assertTrue(waitFor(5000, () -> pc.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONObject("UnReadMinIDs").isEmpty()));
        click("button_back");
        assertScreen(MainActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> !texts().contains("list_item_badge") && texts().contains("有空回电话")));
    }
}
