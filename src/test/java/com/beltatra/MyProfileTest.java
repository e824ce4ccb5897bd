package com.beltatra;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChangeMyInfoActivity;
import com.beltatra.activity.MainActivity;

import org.junit.Test;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

public class MyProfileTest extends AppTestBase {

    @Test
    public void changesMyProfile() {
        login("1001", "123456");
        click("我");
        click("张伟");
        assertScreen(ChangeMyInfoActivity.class, 5000);
        click("view_name");
        assertScreen(ChangeInformationActivity.class, 5000);
        type("edit_text_input", "张伟伟");
        click("button_action");
        assertScreen(ChangeMyInfoActivity.class, 5000);
        assertTrue(waitFor(5000, () -> "张伟伟".equals(im.user(10001).getString("DisplayName"))));
        click("view_sex");
        click("女");
        assertTrue(waitFor(5000, () -> im.user(10001).getIntValue("Sex") == 1));
        click("view_sign");
        type("edit_text_input", "天天向上");
        click("button_action");
        assertTrue(waitFor(5000, () -> "天天向上".equals(im.user(10001).getString("Sign"))));
        click("view_birthday");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1991, 2, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> "1991-03-03".equals(im.user(10001).getString("Birthday"))));
        assertTrue(texts(), waitFor(5000, () -> texts().contains("1991年03月03日")));
        click("button_back");
        assertScreen(MainActivity.class, 5000);
        assertTrue(texts(), waitFor(3000, () -> texts().contains("张伟伟")));
    }
}
