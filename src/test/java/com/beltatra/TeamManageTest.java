package com.beltatra;

import com.beltatra.activity.ChatInfoActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.net.TeamManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/** 张伟 manages the members of his group 项目群 (200), then disbands it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamManageTest extends AppTestBase {

    @Test
    public void ownerManagesMembersAndDisbandsWithPassword() {
        loginWithoutEnterpriseMode();
        click("通讯录");
        click("项目群");
        assertScreen(ObjectInfoActivity.class, 5000);
        scrollTo("全部成员");
        click("全部成员");
        assertScreen(TeamMemberActivity.class, 5000);
        // 赵敏: admin on and off, gagged and not, then out of the group
        manage("设为管理员");
        expect(10000, () -> team("admins").contains(10004L) && texts().contains("firstText: 赵敏管理员"));
        manage("取消管理员");
        expect(10000, () -> !team("admins").contains(10004L) && texts().contains("firstText: 赵敏\n"));
        manage("禁言");
        expect(10000, () -> team("gagged").contains(10004L) && TeamManager.getTeam(200L, false).getGagList().contains(10004L));
        manage("解除禁言");
        expect(10000, () -> !team("gagged").contains(10004L) && !TeamManager.getTeam(200L, false).getGagList().contains(10004L));
        manage("移出群组");
        click("确定");
        expect(10000, () -> !team("members").contains(10004L) && !texts().contains("赵敏"));
        // disbanding asks the owner's password: a wrong one is refused
        top().onBackPressed();
        assertScreen(ObjectInfoActivity.class, 5000);
        click("聊天信息");
        assertScreen(ChatInfoActivity.class, 5000);
        disband("654321");
        expect(10000, () -> "密码错误，解散失败".equals(ShadowToast.getTextOfLatestToast()));
        disband("123456");
        assertScreen(MainActivity.class, 10000);
        expect(10000, () -> !this.<java.util.Map<Long, ?>>serverState("teams").containsKey(200L));
    }

    private void manage(String action) {
        longPress(find("赵敏管理员") != null ? "赵敏管理员" : "赵敏");
        click(action);
    }

    private void disband(String password) {
        scrollTo("解散群组");
        click("解散群组");
        type("edit_input", password);
        click("button_ok");
    }

    /** A collection field of 200 on the server. */
    private Collection<Long> team(String field) {
        return serverTeam(200, field);
    }
}
