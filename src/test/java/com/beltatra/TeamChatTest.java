package com.beltatra;

import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.TeamMemberActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TeamChatTest extends AppTestBase {

    /**
     * 李娜 writes in the group 项目群 (team 200); 1001 opens it from the recent chats and answers
     * her with an @-mention picked from the member list, which her client receives.
     */
    @Test
    public void answersWithMention() throws Exception {
        Peer lina = new Peer(server.url(), "1002", "123456");
        lina.connectPush(im.pushPort());
        login("1001", "123456");
        lina.call("/api/Message/SendTeamMessage", "UUID", "t1", "Type", 0, "Content", "大家好", "TeamID", 200, "At", "[]");
        expect(10000, () -> texts().contains("大家好"));
        click("项目群");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(5000, () -> texts().contains("大家好")));
        ((TextView) need("editText_chat_input")).append("@");
        assertScreen(TeamMemberActivity.class, 5000);
        click("李娜管理员");
        assertScreen(ChatActivity.class, 5000);
        ((TextView) need("editText_chat_input")).append("明天开会");
        click("button_send_text");
        assertTrue(waitFor(10000, () -> lina.pushed.contains("8:{\"P\":10,\"Data\":\"{\\\"TeamID\\\":200}\"}")));
        JSONArray got = lina.call("/api/Message/GetTeamMessages", "TeamID", 200, "MaxID", 0).getJSONArray("Messages");
        JSONObject answer = got.getJSONObject(got.size() - 1);
        assertEquals("@李娜 明天开会", answer.getString("Content"));
        assertTrue(answer.getString("At"), answer.getString("At").contains("10002"));
        assertTrue(texts(), texts().contains("@李娜 明天开会"));
    }
}
