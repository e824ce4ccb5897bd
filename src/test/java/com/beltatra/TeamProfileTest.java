package com.beltatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.TeamMemberActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.soundcloud.android.crop.CropImageActivity;

import java.util.List;

/** The group 项目群 (200) that 张伟 owns, from the groups page of the address book. */
@SuppressWarnings("unchecked")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamProfileTest extends AppTestBase {

    @Test
    public void ownerInvitesRenamesChangesPhotoAndSetsAddress() throws Exception {
        addToGallery("IMG_0001.jpg", Color.GREEN);
        // the device is at Tiananmen
        deviceAt(39.9087, 116.3975);
        deviceApps.put(Intent.ACTION_PICK, pick -> new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        loginWithoutEnterpriseMode();
        click("通讯录");
        click("项目群");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(10000, () -> texts().contains("3人"));
        // the members
        click("全部成员");
        assertScreen(TeamMemberActivity.class, 5000);
        expect(5000, () -> texts().contains("李娜") && texts().contains("赵敏"));
        top().onBackPressed();
        assertScreen(ObjectInfoActivity.class, 5000);
        // invite 王强 from the contacts
        scrollTo("添加成员");
        click("添加成员");
        // (at a user's pace: the app fetches a team's members at most once in 3 s)
        Thread.sleep(3000);
        pickContact("王强");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(10000, () -> ((List<Long>) team("members")).contains(10003L) && "邀请已发送".equals(ShadowToast.getTextOfLatestToast()));
        expect(10000, () -> texts().contains("4人"));
        // rename
        click("修改群名称");
        type("edit_text_input", "新项目群");
        click("完成");
        // (the name heads the card, scrolled above the screen)
        expect(10000, () -> "新项目群".equals(team("name"))
                && "新项目群".equals(((android.widget.TextView) top().findViewById(kxh.vstyle.cn.R.id.text_user_name)).getText().toString()));
        // a new photo, from the gallery, cropped
        scrollTo("更换群头像");
        click("更换群头像");
        click("从相册选择");
        assertScreen(CropImageActivity.class, 5000);
        expect(10000, () -> ReflectionHelpers.getField(top(), "cropView") != null);
        click("btn_done");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(15000, () -> ((String) team("photo")).endsWith(".jpg"));
        // the address, picked on the map
        click("点击设置位置");
        assertScreen(BaiduMapActivity.class, 5000);
        click("故宫博物院");
        click("button_send");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(10000, () -> ((String) team("address")).contains("故宫博物院") && texts().contains("故宫博物院"));
    }

    /** A field of 200 on the server. */
    private Object team(String field) {
        return serverTeam(200, field);
    }
}
