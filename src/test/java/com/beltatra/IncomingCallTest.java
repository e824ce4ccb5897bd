package com.beltatra;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.CallActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Calls to the app's user: declined, answered, a third user answered busy, hung up by the caller. */
public class IncomingCallTest extends CallTestBase {

    /**
     * 张伟 calls 李娜 (the app) by audio: the call screen rings and she declines; he calls again and
     * she answers; 王强's call meanwhile is answered busy; then 张伟 hangs up.
     */
    @Test
    public void incomingAudioCallIsDeclinedAnsweredAndBusyForAnother() throws Exception {
        login("1002", "123456");
        Peer zhang = new Peer(server.url(), "1001", "123456");
        Room first = dial(zhang, 10002);
        assertScreen(CallActivity.class, 15000);
        assertTrue(texts(), texts().contains("张伟") && texts().contains("来电"));
        click("button_hangup");
        assertTrue(waitFor(5000, () -> !(top() instanceof CallActivity)));
        hear(first, "hangup");
        assertTrue(waitFor(10000, () -> "hangup".equals(status(zhang, first.myMid))));

        Room room = dial(zhang, 10002);
        assertScreen(CallActivity.class, 15000);
        JSONObject offer = data(hear(room, "signalling"));
        assertEquals("offer", JSON.parseObject(offer.getString("signalling")).getString("type"));
        assertEquals("preConnect", data(hear(room, "custom")).getString("message"));
        room.sendTo("10002_1", "custom", "message", "preConnect");
        room.sendTo("10002_1", "signalling", "signalling", "{\"type\":\"answer\",\"sdp\":\"v=0\\r\\n\"}");
        pump(1000); // the app takes the relay's frames in first
        click("button_answering");
        assertEquals("accept", data(hear(room, "custom")).getString("message"));
        assertTrue(waitFor(5000, () -> ((TextView) need("text_status")).getText().toString().matches("\\d\\d:\\d\\d")));
        assertTrue(waitFor(10000, () -> "call".equals(status(zhang, room.myMid))));

        Peer wang = new Peer(server.url(), "1003", "123456");
        Room busy = dial(wang, 10002);
        assertTrue(waitFor(15000, () -> "busy".equals(status(wang, busy.myMid))));

        room.send("hangup", "");
        assertTrue(waitFor(10000, () -> !(top() instanceof CallActivity)));
    }
}
