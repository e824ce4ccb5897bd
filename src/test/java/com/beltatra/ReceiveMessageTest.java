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
     * 李娜 writes while the main screen shows: the recent chats show it with its unread count;
     * opening the chat clears the count, and the user's other client (a PC) learns from the server
     * that it was read. Once the chat was left and the app is in the background, her next
     * messages are notified, counting up; and while her chat is open with the app in the
     * background, 王强's message is notified.
     */
    @Test
    public void showsCountsNotifiesAndReads() throws Exception {
        Peer lina = new Peer(server.url(), "1002", "123456");
        Peer pc = new Peer(server.url(), "1001", "123456");
        login("1001", "123456");
        lina.call("/api/Message/SendMessage", "UUID", "m1", "Type", 0, "Content", "在吗？", "Receiver", 10001);
        assertTrue(waitFor(10000, () -> find("在吗？") != null));
        assertTrue(texts(), texts().contains("list_item_badge: 1"));
        click("在吗？");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(5000, () -> pc.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONObject("UnReadMinIDs").isEmpty()));
        click("button_back");
        assertScreen(MainActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> !texts().contains("list_item_badge") && texts().contains("在吗？")));

        back();
        pump(100);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        lina.call("/api/Message/SendMessage", "UUID", "m2", "Type", 0, "Content", "有空回电话", "Receiver", 10001);
        assertTrue(waitFor(10000, () -> title(notifications).equals("李娜(1条消息)")));
        lina.call("/api/Message/SendMessage", "UUID", "m3", "Type", 0, "Content", "急事", "Receiver", 10001);
        assertTrue(title(notifications), waitFor(10000, () -> title(notifications).equals("李娜(2条消息)")));

        launch();
        assertScreen(MainActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("list_item_badge: 2")));
        click("急事");
        assertScreen(ChatActivity.class, 5000);
        // the home key, with her chat on the screen
        top().moveTaskToBack(true);
        pump(100);
        new Peer(server.url(), "1003", "123456").call("/api/Message/SendMessage", "UUID", "w1", "Type", 0, "Content", "开会了", "Receiver", 10001);
        assertTrue(title(notifications), waitFor(10000, () -> title(notifications).equals("王强(1条消息)")));
    }

    private static String title(ShadowNotificationManager notifications) {
        return notifications.size() == 0 ? "" : String.valueOf(notifications.getAllNotifications().get(0).extras.get(Notification.EXTRA_TITLE));
    }
}
