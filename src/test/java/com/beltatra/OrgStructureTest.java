package com.beltatra;

import android.view.View;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.moments.MomentsScreensTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The manifest's build (ENTERPRISE_MODE): the contacts tab is the whole organisation's tree. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OrgStructureTest extends AppTestBase {

    @Test
    public void walksTheOrganisationAndStartsADiscussionFromThePicker() throws Exception {
        String lina = moments.token(HashUtils.md5String("10002"), "李娜");
        MomentsScreensTest.post(moments, lina, "周末去爬山", "[]");
        MomentsScreensTest.post(moments, lina, "晚上吃什么", "[]");
        login("1001", "123456");
        click("通讯录");
        // the whole of 演示公司: its centres, then their departments; 研发部's manager and its branch 开发组
        expect(15000, () -> texts().contains("研发中心") && texts().contains("市场中心"));
        click("市场中心");
        click("市场部");
        // the up row reads as such, with no group's count
        expect(5000, () -> texts().contains("赵敏") && !texts().contains("online_count"));
        click("返回上一级");
        click("返回上一级");
        click("研发中心");
        click("研发部");
        expect(5000, () -> texts().contains("开发组") && texts().contains("张伟"));
        click("开发组");
        expect(5000, () -> texts().contains("李娜") && texts().contains("王强") && !texts().contains("张伟"));
        click("李娜");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(10000, () -> texts().contains("部门") && texts().contains("text_field_value: 开发组"));
        // a field row carries no QR mark (only the 二维码 row shows it)
        View department = need("开发组");
        while (department.findViewById(kxh.vstyle.cn.R.id.image_view_qr_code) == null) {
            department = (View) department.getParent();
        }
        assertFalse(visible(department.findViewById(kxh.vstyle.cn.R.id.image_view_qr_code)));
        // her employee number shows on its 工号 row
        scrollTo("1002");
        // her moments, on the timeline tab's page
        click("动态");
        expect(5000, () -> (moments.baseUrl() + "/timeline.html?type=other&openid=" + HashUtils.md5String("10002")).equals(loadedUrl()));
        try (Scanner page = new Scanner(new URL(loadedUrl()).openStream(), "UTF-8").useDelimiter("\\A")) {
            String html = page.next();
            assertTrue(html, html.matches("(?s).*<b>李娜</b>.*晚上吃什么.*周末去爬山.*"));
        }
        top().onBackPressed();
        // a discussion with two of them, picked from the organisation in the "+" menu's user picker
        click("imageButtonAdd");
        click("发起讨论");
        assertScreen(UserPickerActivity.class, 5000);
        need("我的组织");
        click("全部组织");
        expect(5000, () -> texts().contains("演示公司"));
        click("研发中心");
        click("研发部");
        click("开发组");
        click("李娜");
        click("王强");
        click("button_confirm");
        // the picker's list and the picker close (both confirm), and the new discussion's chat opens
        assertScreen(ChatActivity.class, 10000);
        java.util.Map<Long, ?> teams = serverState("teams");
        assertTrue(teams.values().stream().anyMatch(t -> ReflectionHelpers.getField(t, "members")
                .equals(java.util.Arrays.asList(10001L, 10002L, 10003L))));
        // renamed in its chat info, the discussion's chat shows the new name on return
        click("image_view_more");
        click("text_team_name_field");
        type("edit_text_input", "周会");
        click("button_action");
        expect(10000, () -> texts().contains("text_team_name_value: 周会"));
        back();
        assertScreen(ChatActivity.class, 5000);
        assertTrue(texts(), texts().contains("text_title: 周会"));
    }
}
