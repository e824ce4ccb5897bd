package com.beltatra;

import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class RecentChatsTest extends ChatTestBase {

    /**
     * The recent chats put the newest first; a long press pins a chat on top, whatever comes
     * after, and another long press deletes a chat from the list.
     */
    @Test
    public void sortsPinsAndDeletes() throws Exception {
        lina = new Peer(server.url(), "1002", "123456");
        Peer wang = new Peer(server.url(), "1003", "123456");
        login("1001", "123456");
        lina.call("/api/Message/SendMessage", "UUID", "r1", "Type", 0, "Content", "周报发了", "Receiver", 10001);
        expect(15000, () -> texts().contains("周报发了"));
        wang.call("/api/Message/SendMessage", "UUID", "r2", "Type", 0, "Content", "收到", "Receiver", 10001);
        expect(10000, () -> texts().contains("收到"));
        assertTrue(texts(), texts().indexOf("王强") < texts().indexOf("李娜"));

        longPress("李娜");
        click("置顶聊天");
        expect(5000, () -> texts().indexOf("李娜") < texts().indexOf("王强") && find("image_always_on_top") != null);
        wang.call("/api/Message/SendMessage", "UUID", "r3", "Type", 0, "Content", "在吗", "Receiver", 10001);
        expect(10000, () -> texts().contains("在吗"));
        assertTrue(texts(), texts().indexOf("李娜") < texts().indexOf("王强"));

        longPress("王强");
        click("删除会话");
        expect(5000, () -> !texts().contains("王强") && texts().contains("李娜"));

        // the moments app's chat opens the moments, and nothing over them
        im.postAppMessage(302, 10001, 0, "同事圈有新动态");
        expect(10000, () -> texts().contains("同事圈有新动态"));
        click("同事圈有新动态");
        pump(500);
        assertTrue(String.valueOf(top()), top() instanceof MomentsActivity);
    }
}
