package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.MainActivity;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.jinweexlib.embed.WeexRenderer;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Weex page of the app's own weex.zip as a tab of the main screen, calling the app's delegate. */
public class WeexTabTest extends AppTestBase {

    @Test
    public void showsTheLocalPageWhichSetsItsBadge() {
        im.setTabs(JSON.parseArray("[{\"Type\":\"message\",\"Name\":\"消息\"},{\"Type\":\"weex\",\"Name\":\"工作台\",\"Url\":\"local://index.js\"},"
                + "{\"Type\":\"app\",\"Name\":\"应用\"},{\"Type\":\"me\",\"Name\":\"我\"}]"));
        im.postAppMessage(400, 10001, 0, "本期技术周刊");
        MainActivity main = login("1001", "123456");
        click("工作台");
        WeexFragment tab = (WeexFragment) main.fragments.get(1);
        assertTrue(waitFor(5000, () -> WeexRenderer.getBundleUrl(tab.getInstanceId()) != null));
        String bundle = WeexRenderer.getBundleUrl(tab.getInstanceId());
        assertTrue(bundle, bundle.startsWith("file:///") && new File(bundle.substring(7)).isFile());

        assertTrue(waitFor(10000, () -> texts().contains("textViewUnSelected: 消息\ntab_button_badge: 1")));
        JSONObject unread = weexCall(tab.getInstanceId(), "getUnreadMessages", "{}");
        assertEquals(1, unread.getIntValue("result"));
        assertEquals(1, unread.getIntValue("count"));
        assertEquals(1, weexCall(tab.getInstanceId(), "setTabBarBadge", "{\"badge\":3}").getIntValue("result"));
        assertTrue(texts(), waitFor(2000, () -> texts().contains("textViewSelected: 工作台\ntab_button_badge: 3")));
    }
}
