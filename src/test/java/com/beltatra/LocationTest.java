package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.activity.ChatActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocationTest extends ChatTestBase {
    private static final int MAP = 103;

    /**
     * 张伟, at 天安门 by his phone's fix, sends 李娜 a place: the server names the places around
     * him; he picks 故宫博物院, sends it, and opens it again from the chat.
     */
    @Test
    public void picksANearbyPlaceSendsItAndOpensIt() throws Exception {
        deviceAt(39.9087, 116.3975);
        openChatWithLina();
        more("位置");
        assertScreen(BaiduMapActivity.class, 5000);
        click("故宫博物院");
        click("button_send");
        assertScreen(ChatActivity.class, 5000);
        JSONObject[] sent = new JSONObject[1];
        assertTrue(waitFor(10000, () -> (sent[0] = lina.lastMessage(MAP)) != null));
        JSONObject place = JSON.parseObject(sent[0].getString("Content"));
        assertEquals("故宫博物院", place.getString("address"));
        assertEquals(39.9163, place.getDoubleValue("baidu_lat"), 1e-6);
        click("故宫博物院");
        assertScreen(BaiduMapActivity.class, 5000);
        assertTrue(texts(), texts().contains("故宫博物院") && texts().contains("导航到这里"));
    }
}
