package com.beltatra;

import com.beltatra.net.ContactManager;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    /** 1001 (UID 10001) has the friends 10002 and 10003, the org team 研发部 and the group 200. */
    @Test
    public void reachesMainWithTabsAndSyncsContactsAndTeams() {
        login("1001", "123456");
        ContactManager contacts = ContactManager.getInstance();
        assertTrue(waitFor(15000, () -> contacts.friendsGroup.getUsers().contains(10002L)
                && contacts.customGroups.size() == 1 && contacts.customGroups.get(0).getUsers().contains(10003L)
                && contacts.getDefaultTeams().getTeams().contains(200L)
                && contacts.getUserTeams(10003L).contains(100L)));
        String texts = texts();
        for (String tab : new String[]{"消息", "通讯录", "应用", "我"}) {
            assertTrue(texts, texts.contains(tab));
        }
        click("通讯录");
        // the contacts tab opens the organisation, 演示公司: its centres
        assertTrue(waitFor(15000, () -> texts().contains("研发中心") && texts().contains("市场中心")));
    }
}
