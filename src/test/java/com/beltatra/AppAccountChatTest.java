package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.XWalkViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppAccountChatTest extends AppTestBase {

    /**
     * 技术周刊 (app 400) writes to 张伟; its chat shows the app's menus: a key menu sends its event
     * to the server, a link menu opens the app's page.
     */
    @Test
    public void menusSendEventsAndOpenLinks() {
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
        click("往期");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null));
        assertTrue(shadowOf(webView()).getLastLoadedUrl(), shadowOf(webView()).getLastLoadedUrl().endsWith("/archive.html"));
    }
}
