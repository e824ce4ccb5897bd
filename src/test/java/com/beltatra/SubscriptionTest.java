package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.XWalkViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A subscription the user follows: its chat from the messages, its menu's page, which is sent on to a friend. */
public class SubscriptionTest extends AppTestBase {

    @Test
    public void opensASubscriptionsPageAndSendsItToAFriend() throws Exception {
        im.postAppMessage(400, 10001, 0, "本期技术周刊");
        Peer lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        expect(15000, () -> texts().contains("技术周刊"));
        click("技术周刊");
        assertScreen(ChatActivity.class, 5000);
        expect(10000, () -> texts().contains("本期技术周刊"));
        click("往期");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> "https://weekly.example.com/history.html".equals(loadedUrl())));
        click("image_view_more");
        click("发送给朋友");
        pickContact("李娜");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(10000, () -> lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").size() == 1));
        JSONObject got = lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").getJSONObject(0);
        assertEquals(111, got.getIntValue("Type"));
        assertTrue(got.getString("Content"), got.getString("Content").contains("技术周刊"));
    }
}
