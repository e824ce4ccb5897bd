package com.beltatra;

import com.beltatra.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class WrongPasswordTest extends AppTestBase {

    @Test
    public void showsLoginErrorAndStays() {
        launch();
        assertScreen(LoginActivity.class, 15000);
        type("editLoginID", loginId("1001"));
        type("editPass", "654321");
        click("buttonLogin");
        assertTrue(waitFor(15000, () -> texts().contains("账号或密码错误")));
        click("确定");
        pump(1000);
        assertTrue(top() instanceof LoginActivity);
        assertTrue(texts().contains("登录"));
    }
}
