package com.beltatra;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** The manifest's build (ENTERPRISE_MODE): the contacts tab is the organisation's tree. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OrgStructureTest extends AppTestBase {

    @Test
    public void walksTheOrganisationAndStartsADiscussionFromThePicker() {
        login("1001", "123456");
        click("通讯录");
        // my organisation 研发部: its manager, then its branch 开发组 with two engineers
        expect(15000, () -> texts().contains("开发组") && texts().contains("张伟"));
        click("开发组");
        expect(5000, () -> texts().contains("李娜") && texts().contains("王强") && !texts().contains("张伟"));
        click("李娜");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(10000, () -> texts().contains("部门") && texts().contains("text_field_value: 开发组"));
        top().onBackPressed();
        // a discussion with two of them, picked from the organisation in the "+" menu's user picker
        click("imageButtonAdd");
        click("发起讨论");
        assertScreen(UserPickerActivity.class, 5000);
        click("我的组织");
        click("开发组");
        click("李娜");
        click("王强");
        click("button_confirm");
        // the picker's list and the picker close (both confirm), and the new discussion's chat opens
        assertScreen(ChatActivity.class, 10000);
        java.util.Map<Long, ?> teams = serverState("teams");
        assertTrue(teams.values().stream().anyMatch(t -> ReflectionHelpers.getField(t, "members")
                .equals(java.util.Arrays.asList(10001L, 10002L, 10003L))));
    }
}
