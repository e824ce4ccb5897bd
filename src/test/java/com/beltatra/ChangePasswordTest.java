package com.beltatra;

import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.MainActivity;

import com.beltatra.utils.HashUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ChangePasswordTest extends AppTestBase {

    @Test
    public void changesMyPassword() {
        login("1001", "123456");
        click("我");
        click("修改密码");
        assertScreen(ChangeInformationActivity.class, 5000);
        type("edit_old_pass", "123456");
        type("edit_new_pass", "654321");
        type("edit_confirm_pass", "654321");
        click("button_action");
        assertScreen(MainActivity.class, 5000);
        assertEquals(HashUtils.md5String("654321"), im.user(10001).getString("Password"));
        assertEquals(app.getString(kxh.vstyle.cn.R.string.change_password_success), ShadowToast.getTextOfLatestToast());
    }
}
