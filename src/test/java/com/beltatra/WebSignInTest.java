package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        List<Object> answers = weexSend(((WeexActivity) top()).getInstanceId(), "login", "{\"id\":\"1001\",\"pass\":\"654321\"}");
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
        assertTrue(waitFor(10000, () -> loadedUrl() != null));
        assertEquals(server.url() + "/web/register", loadedUrl());
        pageSend("loginIM", "{\"id\":\"1001\",\"pass\":\"123456\"}");
        assertScreen(MainActivity.class, 30000);
    }
}
