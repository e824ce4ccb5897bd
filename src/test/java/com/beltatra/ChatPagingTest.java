package com.beltatra;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.beltatra.activity.ChatActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatPagingTest extends ChatTestBase {

    /** A long chat opens on its latest page; dragging down at its top brings the older pages from the local database. */
    @Test
    public void scrollsBackThroughOlderMessages() throws Exception {
        lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        for (int i = 1; i <= 30; i++) {
            lina.call("/api/Message/SendMessage", "UUID", "h" + i, "Type", 0, "Content", "第" + i + "条", "Receiver", 10001);
        }
        expect(15000, () -> find("第30条") != null);
        click("第30条");
        assertScreen(ChatActivity.class, 5000);
        ListView list = (ListView) need("list_view_chat");
        assertTrue(texts(), waitFor(5000, () -> texts().contains("第30条")));
        assertFalse(list.getCount() > 20);
        // each drag scrolls a screen back; at the top row the next page loads
        for (int drag = 0; drag < 15 && !texts().contains("第1条"); drag++) {
            dragDown(list);
        }
        assertTrue(texts(), texts().contains("第1条"));
    }

    /** A finger drags the list down, towards its start, and lets go. */
    private void dragDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= list.getHeight() - 10; y += 20) {
            pump(10);
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, list.getHeight() - 10, 0));
        pump(300);
    }
}
