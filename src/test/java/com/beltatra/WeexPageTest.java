package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.PopupWebViewActivity;
import com.beltatra.activity.TransparentWebViewActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.db.UserCache;
import com.beltatra.utils.HashUtils;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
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
import static org.robolectric.Shadows.shadowOf;

/** A Weex app's page asks the app, through its delegate, to open the app's screens and pages. */
public class WeexPageTest extends AppTestBase {

    @Test
    public void opensTheAppsScreensAndPages() {
        login("1001", "123456");
        click("应用");
        click("待办");
        assertScreen(WeexActivity.class, 5000);
        WeexActivity page = (WeexActivity) top();
        String lina = HashUtils.md5String("10002");
        // the contacts the login brought are stored
        assertTrue(waitFor(15000, () -> UserCache.getInstance().queryUserByOpenId(lina) != null));

        assertEquals(1, call(page, "openChat", "{\"openId\":\"" + lina + "\"}").getIntValue("result"));
        assertScreen(ChatActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("李娜")));
        back();
        assertEquals(1, call(page, "showUser", "{\"openId\":\"" + lina + "\"}").getIntValue("result"));
        assertScreen(ObjectInfoActivity.class, 5000);
        back();
        call(page, "showTeamMembers", "{\"teamId\":100}");
        // once the team's members are fetched
        assertScreen(AddressBookContainerActivity.class, 15000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("开发组")));
        back();
        // the app's own screens by their addresses
        call(page, "openUrl", "{\"url\":\"contacts://\"}");
        assertScreen(AddressBookContainerActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("李娜")));
        back();
        call(page, "openUrl", "{\"url\":\"changepass://\"}");
        assertScreen(ChangeInformationActivity.class, 5000);
        back();
        assertScreen(WeexActivity.class, 5000);

        // a page of the app's own weex.zip
        call(page, "openUrl", "{\"url\":\"local://index.js\"}");
        assertTrue(waitFor(5000, () -> top() != page && top() instanceof WeexActivity));
        String bundle = WeexRenderer.getBundleUrl(((WeexActivity) top()).getInstanceId());
        assertTrue(bundle, bundle != null && bundle.startsWith("file:///") && new File(bundle.substring(7)).isFile());
        back();
        assertTrue(waitFor(5000, () -> top() == page));

        // a web page answers the Weex page when it closes
        List<Object> closed = new ArrayList<>();
        WXModuleManager.callModuleMethod(page.getInstanceId(), "delegate", "call",
                new JSONArray(Arrays.asList("openUrl", JSON.parseObject("{\"url\":\"" + server.url() + "/news.html\"}"), (JSCallback) closed::add)));
        assertScreen(XWalkViewActivity.class, 5000);
        back();
        assertTrue(waitFor(5000, () -> top() == page));
        assertEquals(1, ((JSONObject) closed.get(0)).getIntValue("result"));

        call(page, "popupUrl", "{\"url\":\"" + server.url() + "/popup.html\",\"width\":600,\"height\":400}");
        assertScreen(TransparentWebViewActivity.class, 5000);
        assertTrue(stack.stream().anyMatch(s -> s.controller.get() instanceof PopupWebViewActivity));
        assertTrue(waitFor(5000, () -> webView() != null && (server.url() + "/popup.html").equals(shadowOf(webView()).getLastLoadedUrl())));
        back();
        assertTrue(waitFor(5000, () -> top() == page));

        call(page, "openMainUI", "{\"url\":\"" + server.url() + "/welcome.html\"}");
        assertScreen(XWalkViewActivity.class, 5000);
        assertEquals(server.url() + "/welcome.html", top().getIntent().getStringExtra("webViewUrl"));
        back();
        assertScreen(MainActivity.class, 5000);
    }

    /** The page calls the delegate module as the engine hands it on; the answer (null: none). */
    private JSONObject call(WeexActivity page, String action, String params) {
        List<Object> answers = new ArrayList<>();
        WXModuleManager.callModuleMethod(page.getInstanceId(), "delegate", "call",
                new JSONArray(Arrays.asList(action, JSON.parseObject(params), (JSCallback) answers::add)));
        waitFor(1000, () -> !answers.isEmpty());
        return answers.isEmpty() ? new JSONObject() : (JSONObject) answers.get(answers.size() - 1);
    }
}
