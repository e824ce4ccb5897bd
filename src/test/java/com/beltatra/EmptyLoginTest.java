package com.beltatra;

import com.beltatra.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EmptyLoginTest extends AppTestBase {

    /** The screen asks for what is missing and sends nothing: no loading dialog, no result. */
    @Test
    public void refusesEmptyIdOrPassword() {
        launch();
        assertScreen(LoginActivity.class, 15000);
        type("editPass", "123456");
        click("buttonLogin");
        assertTrue(texts().contains("请输入账号"));
        click("确定");
        type("editLoginID", loginId("1001"));
        type("editPass", "");
        click("buttonLogin");
        assertTrue(texts().contains("请输入密码"));
        // the dialog takes every touch while it shows: the button under it can't be tapped
        assertThrows(AssertionError.class, () -> click("buttonLogin"));
        assertEquals(1, texts().split("message: 请输入密码").length - 1);
        click("确定");
        assertFalse(texts().contains("message:"));
        pump(2000);
        assertTrue(top() instanceof LoginActivity);
        assertFalse(texts().contains("登录失败"));
    }
}
