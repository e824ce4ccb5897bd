package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.fragment.XWalkViewFragment;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXModuleManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's pages: the server's login link (a Weex page) and the register page sign the user in. */
public class WebSignInTest extends AppTestBase {

    @Test
    public void signsInFromTheLoginScreensPages() {
        // the app as built against this server, with its register button
        build().putString("LOGIN_SERVER_URL", server.url());
        build().putBoolean("SHOW_REG_USER_BUTTON", true);
        im.login.setLoginLink("企业登录", "local://index.js");
        launch();
        assertScreen(LoginActivity.class, 15000);
        click("企业登录");
        assertScreen(WeexActivity.class, 5000);
        List<Object> answers = new ArrayList<>();
        WXModuleManager.callModuleMethod(((WeexActivity) top()).getInstanceId(), "delegate", "call", new JSONArray(Arrays.asList(
                "login", JSON.parseObject("{\"id\":\"1001\",\"pass\":\"654321\"}"), (JSCallback) answers::add)));
        assertTrue(waitFor(15000, () -> !answers.isEmpty()));
        assertEquals(0, ((JSONObject) answers.get(0)).getIntValue("result"));
        // back on the login screen (past the message it shows for the failed login)
        for (int i = 0; i < 2 && top() instanceof WeexActivity; i++) {
            back();
        }
        assertScreen(LoginActivity.class, 5000);

        // the register page hands the new account back to the login screen, which signs in with it
        click("register_account");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null));
        assertEquals(server.url() + "/web/register", shadowOf(webView()).getLastLoadedUrl());
        ((XWalkViewFragment.JsBridge) shadowOf(webView()).getJavascriptInterface("WebViewJavascriptBridge"))
                .send("{\"name\":\"loginIM\",\"data\":{\"id\":\"1001\",\"pass\":\"123456\"}}", 1);
        assertScreen(MainActivity.class, 30000);
    }
}
