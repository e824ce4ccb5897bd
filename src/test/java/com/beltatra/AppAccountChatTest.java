package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AppAccountChatTest extends AppTestBase {

    /**
     * 技术周刊 (app 400) writes to 张伟; in its chat the key menu sends its event to the server (its
     * link menu: SubscriptionTest).
     */
    @Test
    public void keyMenuSendsEvent() {
        login("1001", "123456");
        im.postAppMessage(400, 10001, 0, "本周文章已更新");
        expect(10000, () -> find("技术周刊") != null);
        click("技术周刊");
        assertScreen(ChatActivity.class, 5000);
        expect(5000, () -> texts().contains("本周文章已更新"));
        click("最新一期");
        expect(5000, () -> !im.events().isEmpty());
        JSONObject event = im.events().get(0);
        assertEquals("latest", event.getString("Key"));
        assertEquals(400, event.getLongValue("AppID"));
        assertEquals(10001, event.getLongValue("UID"));
    }
}
