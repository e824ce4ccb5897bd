package com.beltatra;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChangeMyInfoActivity;
import com.beltatra.activity.MainActivity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltatra.activity.FileActivity;
import com.beltatra.activity.LocalFilesActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.SettingActivity;
import com.beltatra.activity.TextSizeSetActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.AppSettings;
import com.beltatra.util.DeviceUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
