package com.beltatra;

import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.SettingActivity;

import org.junit.Test;

public class LogoutTest extends AppTestBase {

    @Test
    public void returnsToLogin() {
        login("1001", "123456");
        click("我");
        click("设置");
        assertScreen(SettingActivity.class, 5000);
        click("text_quit_sign");
        click("确定");
        assertScreen(LoginActivity.class, 10000);
    }
}
