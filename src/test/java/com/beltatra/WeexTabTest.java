package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.MainActivity;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXModuleManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        JSONObject unread = call(tab.getInstanceId(), "getUnreadMessages", new JSONObject());
        assertEquals(1, unread.getIntValue("result"));
        assertEquals(1, unread.getIntValue("count"));
        JSONObject badge = new JSONObject();
        badge.put("badge", 3);
        assertEquals(1, call(tab.getInstanceId(), "setTabBarBadge", badge).getIntValue("result"));
        assertTrue(texts(), waitFor(2000, () -> texts().contains("textViewSelected: 工作台\ntab_button_badge: 3")));
    }

    /** The page calls the delegate module as the engine hands it on; the answer. */
    private JSONObject call(String instanceId, String action, JSONObject params) {
        List<Object> answers = new ArrayList<>();
        WXModuleManager.callModuleMethod(instanceId, "delegate", "call", new JSONArray(Arrays.asList(action, params, (JSCallback) answers::add)));
        waitFor(5000, () -> !answers.isEmpty());
        return answers.isEmpty() ? null : (JSONObject) answers.get(answers.size() - 1);
    }
}
