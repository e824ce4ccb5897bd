package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserChatTest extends AppTestBase {

    /** 1001 opens 李娜 (1002) from the contacts and sends a text; 李娜's client hears of it and fetches it. */
    @Test
    public void sendsTextToContact() throws Exception {
        Peer lina = new Peer(server.url(), "1002", "123456");
        lina.connectPush(im.pushPort());
        login("1001", "123456");
        click("通讯录");
        // the contacts fill once the organisation has loaded
        expect(15000, () -> find("研发中心") != null);
        click("研发中心");
        click("研发部");
        click("开发组");
        click("李娜");
        click("发消息");
        assertScreen(ChatActivity.class, 5000);
        type("editText_chat_input", "你好，李娜");
        click("button_send_text");
        assertTrue(waitFor(10000, () -> {
            Message2 stored = MessageDao.getInstance().getLatestMessage(Message2.SessionType.USER_MESSAGE, 10002);
            return stored != null && stored.sent && "你好，李娜".equals(stored.content);
        }));
        assertTrue(texts(), texts().contains("你好，李娜"));
        assertTrue(waitFor(5000, () -> lina.pushed.contains("8:{\"P\":0,\"Data\":\"{}\"}")));
        JSONObject got = lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").getJSONObject(0);
        assertEquals("你好，李娜", got.getString("Content"));
        assertEquals(10001, got.getLongValue("Sender"));
        // back in the chat, the message's 未读 stands beside its bubble
        back();
        click("李娜");
        click("发消息");
        android.graphics.Rect unread = new android.graphics.Rect(), bubble = new android.graphics.Rect();
        need("未读").getGlobalVisibleRect(unread);
        need("chat_message_bubble").getGlobalVisibleRect(bubble);
        assertEquals(bubble.left, unread.right);
    }
}
