package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.FullScreenMessageActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs on a message in the chat (one test: the app's statics keep one sign-in per process). */
public class ChatMessageMenuTest extends ChatTestBase {
    private static final int CANCELED = 109;

    /**
     * 李娜's long text opens full screen on a double tap; a long press forwards it to 王强, picked
     * from the contacts; a long press on a text 张伟 sent recalls it, for 李娜 too.
     */
    @Test
    public void opensFullScreenForwardsAndRecalls() throws Exception {
        lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        StringBuilder text = new StringBuilder("会议纪要：");
        for (int i = 1; i <= 12; i++) {
            text.append("第").append(i).append("项已完成，");
        }
        String minutes = text.toString();
        lina.call("/api/Message/SendMessage", "UUID", "l1", "Type", 0, "Content", minutes, "Receiver", 10001);
        expect(10000, () -> find("李娜") != null);
        click("李娜");
        assertScreen(ChatActivity.class, 5000);

        click(minutes);
        pump(50);
        click(minutes);
        assertScreen(FullScreenMessageActivity.class, 5000);
        assertTrue(texts(), texts().contains(minutes));
        click(minutes);
        assertScreen(ChatActivity.class, 5000);

        longPress(minutes);
        click("转发");
        pickContact("王强");
        assertScreen(ChatActivity.class, 5000);
        Peer wang = new Peer(server.url(), "1003", "123456");
        JSONObject[] got = new JSONObject[1];
        assertTrue(waitFor(10000, () -> (got[0] = wang.lastMessage(0)) != null));
        assertEquals(minutes, got[0].getString("Content"));
        assertEquals(10001, got[0].getLongValue("Sender"));

        type("editText_chat_input", "说错了");
        click("button_send_text");
        received(1);
        expect(5000, () -> texts().contains("未读"));
        longPress("说错了");
        click("撤回");
        expect(10000, () -> find("说错了") == null && texts().contains("撤回了一条消息"));
        assertTrue(waitFor(5000, () -> (got[0] = lina.lastMessage(CANCELED)) != null));
        assertEquals(10001, got[0].getLongValue("Sender"));
    }
}
