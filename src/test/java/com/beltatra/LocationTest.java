package com.beltatra;

import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.activity.ChatActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTestBase {
    private static final int MAP = 103;

    /**
     * 张伟, at 天安门 by his phone's fix, sends 李娜 a place: the server names the places around
     * him; he picks 故宫博物院, sends it, and opens it again from the chat.
     */
    @Test
    public void picksANearbyPlaceSendsItAndOpensIt() throws Exception {
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9087);
        here.setLongitude(116.3975);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        login("1001", "123456");
        Peer lina = new Peer(server.url(), "1002", "123456");
        lina.call("/api/Message/SendMessage", "Receiver", 10001, "Type", 0, "Content", "你在哪", "UUID", "l1");
        click("李娜");
        assertScreen(ChatActivity.class, 10000);
        click("button_more_input_type");
        click("位置");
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
