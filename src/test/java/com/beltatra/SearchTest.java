package com.beltatra;

import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.SearchActivity;
import com.beltatra.net.TeamManager;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class SearchTest extends AppTestBase {

    /** From the recent chats' search bar: users by name, initials or pinyin, teams, apps; a user's and a team's result open. */
    @Test
    public void findsUsersTeamsAndAppsAndOpensAResult() {
        login("1001", "123456");
        // the groups and their members are synced
        expect(15000, () -> TeamManager.getTeam(200L, false) != null && TeamManager.getTeam(200L, false).getMemberList().contains(10002L));
        click("搜索");
        assertScreen(SearchActivity.class, 5000);
        type("edit_text_search", "项目");
        expect(5000, () -> texts().contains("项目群"));
        type("edit_text_search", "公告");
        expect(5000, () -> texts().contains("公告") && !texts().contains("项目群"));
        // initials and pinyin as the app writes them, in lower case; an organisation team by name
        type("edit_text_search", "wq");
        expect(5000, () -> texts().contains("王强") && !texts().contains("张伟"));
        type("edit_text_search", "zw");
        expect(5000, () -> texts().contains("张伟") && !texts().contains("王强"));
        type("edit_text_search", "wangq");
        expect(5000, () -> texts().contains("王强"));
        type("edit_text_search", "研发");
        expect(5000, () -> texts().contains("研发部"));
        type("edit_text_search", "ln");
        expect(5000, () -> texts().contains("李娜"));
        assertFalse(texts(), texts().contains("王强"));
        click("李娜");
        assertScreen(ObjectInfoActivity.class, 5000);
        scrollTo("13800000002");
        // a team's row opens its page (项目群 is a group, not a discussion in the chat team list)
        back();
        click("搜索");
        type("edit_text_search", "项目");
        click("项目群");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(5000, () -> texts().contains("text_title: 群组信息") && texts().contains("text_field_value: 200"));
    }
}
