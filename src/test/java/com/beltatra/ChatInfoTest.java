package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ChatInfoActivity;
import com.beltatra.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat info screen's jobs (one test: the app's statics keep one sign-in per process). */
public class ChatInfoTest extends ChatTestBase {

    /**
     * In 李娜's chat info 张伟 pins and mutes the chat (the recent chats show it first, marked) and
     * clears its history; adding 王强 makes a discussion, which he renames and then quits.
     */
    @Test
    public void pinsMutesClearsAddsRenamesAndQuits() throws Exception {
        openChatWithLina();
        click("image_view_more");
        assertScreen(ChatInfoActivity.class, 5000);
        click("switch_alway_on_top");
        click("switch_do_not_alert");
        click("清空聊天记录");
        click("确定");
        back();
        assertScreen(ChatActivity.class, 5000);
        expect(5000, () -> find("发来看看") == null);
        back();
        assertScreen(MainActivity.class, 5000);
        expect(5000, () -> find("image_always_on_top") != null && find("image_do_not_alert") != null);
        // the pinned chat stays first when another one gets a newer message
        Peer wang = new Peer(server.url(), "1003", "123456");
        wang.call("/api/Message/SendMessage", "UUID", "w1", "Type", 0, "Content", "在忙吗", "Receiver", 10001);
        expect(10000, () -> texts().contains("在忙吗"));
        assertTrue(texts(), texts().indexOf("李娜") < texts().indexOf("王强"));

        click("李娜");
        assertScreen(ChatActivity.class, 5000);
        click("image_view_more");
        click("添加成员");
        pickContact("王强");
        assertScreen(ChatInfoActivity.class, 5000);
        expect(10000, () -> texts().contains("新讨论组"));
        click("新讨论组");
        assertScreen(ChangeInformationActivity.class, 5000);
        type("edit_text_input", "周会");
        click("button_action");
        assertScreen(ChatInfoActivity.class, 5000);
        expect(10000, () -> texts().contains("周会"));
        // 王强 is in the discussion, under its new name; once 张伟 quits, he is no longer a member
        JSONObject discussion = wang.call("/api/Team/GetJoinTeams").getJSONArray("JoinTeams").getJSONObject(1).getJSONArray("JoinTeams").getJSONObject(0);
        assertEquals("周会", discussion.getString("Name"));
        click("退出讨论组");
        click("确定");
        assertScreen(MainActivity.class, 10000);
        expect(10000, () -> !wang.call("/api/Team/GetTeamMembers", "TeamID", discussion.getLongValue("ID")).toString().contains("10001"));
        assertTrue(wang.call("/api/Team/GetTeamMembers", "TeamID", discussion.getLongValue("ID")).toString().contains("10003"));
    }
}
