package com.beltatra;

import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushChannelTest extends AppTestBase {

    /**
     * The push channel signs in with the session, tells of 李娜's message (then that he read it on
     * his PC), her team message and an app's message (each read on his PC too) so each is fetched or
     * marked at once, shows her coming online and her new discussion, keeps alive with heartbeats as
     * the minutes pass, and comes back after the network drops it.
     */
    @Test
    public void signsInFetchesOnEachEventKeepsAliveAndReconnects() throws Exception {
        ShadowAlarmManager.setAutoSchedule(true);
        login("1001", "123456");
        assertTrue(waitFor(10000, () -> im.pushCounts(10001)[0] == 1));
        Peer lina = new Peer(server.url(), "1002", "123456");
        lina.call("/api/Message/SendMessage", "Receiver", 10001, "Type", 0, "Content", "早上好", "UUID", "p1");
        assertTrue(waitFor(10000, () -> texts().contains("早上好")));
        // read on his PC: the unread mark here goes too
        expect(5000, () -> find("list_item_badge") != null);
        Peer pc = new Peer(server.url(), "1001", "123456");
        pump(2000);
        pc.call("/api/Message/ClearUnreadMessages", "Sender", 10002);
        expect(10000, () -> find("list_item_badge") == null);
        lina.call("/api/Message/SendTeamMessage", "TeamID", 200, "Type", 0, "Content", "十点开会", "UUID", "p2");
        assertTrue(waitFor(10000, () -> texts().contains("十点开会") && find("list_item_badge") != null));
        pump(2000); // the sync that the message set off ends first: only the read mark clears the badge
        pc.call("/api/Message/ClearTeamMessages", "TeamID", 200);
        expect(10000, () -> find("list_item_badge") == null);
        im.postAppMessage(300, 10001, 0, "新公告已发布");
        assertTrue(waitFor(10000, () -> texts().contains("新公告已发布") && find("list_item_badge") != null));
        pump(2000);
        pc.call("/api/Message/ClearUnreadAppMessages", "AppID", 300);
        expect(10000, () -> find("list_item_badge") == null);
        // 李娜 comes online, then starts a discussion with her: both show without a restart
        assertFalse(OnlineUserCache.loadUser(10002L, true, true).isOnline());
        lina.connectPush(im.pushPort());
        expect(10000, () -> OnlineUserCache.loadUser(10002L, true, true).isOnline());
        long team = lina.call("/api/Team/CreateDiscussion", "Name", "周末聚餐", "Users", 10001).getLongValue("ID");
        expect(10000, () -> TeamManager.isJoinedTeam(TeamManager.getTeam(team, true)));

        advanceClock(61000);
        assertTrue(waitFor(5000, () -> im.pushCounts(10001)[1] >= 1));
        pump(1000); // the answer is read before the next alarm, else it counts as a timeout
        advanceClock(61000);
        assertTrue(waitFor(5000, () -> im.pushCounts(10001)[1] >= 2));
        assertEquals(1, im.pushCounts(10001)[0]);

        im.cutPush(10001, false);
        assertTrue(waitFor(10000, () -> im.pushCounts(10001)[0] == 2));
        lina.call("/api/Message/SendMessage", "Receiver", 10001, "Type", 0, "Content", "还在吗", "UUID", "p3");
        assertTrue(waitFor(10000, () -> texts().contains("还在吗")));
    }
}
