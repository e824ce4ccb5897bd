package com.beltatra;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.CallActivity;
import com.beltatra.activity.ChatActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Calls from a chat: an audio call the other user declines, a video call answered and hung up by the app's. */
public class CallTest extends CallTestBase {

    /**
     * 张伟 calls 李娜 by audio from their chat; her client joins and declines. Then he calls her by
     * video; her client joins, pre-connects and accepts; he hangs up.
     */
    @Test
    public void audioCallDeclinedThenVideoCallAnsweredAndHungUp() throws Exception {
        openChatWithLina();
        more("语音通话");
        assertScreen(CallActivity.class, 5000);
        // a voice call has no camera to turn or video to scale
        assertNull(find("button_switch_camera"));
        assertNull(find("button_switch_scaling"));
        JSONObject[] call = new JSONObject[1];
        assertTrue(waitFor(15000, () -> (call[0] = lina.lastMessage(CALL)) != null));
        JSONObject audio = JSON.parseObject(call[0].getString("Content"));
        assertEquals("audio", audio.getString("type"));
        Room declined = new Room(audio.getString("roomInfo"), "10002_1");
        hear(declined, "register");
        declined.send("hangup", "");
        assertScreen(ChatActivity.class, 10000);

        // the chat's input panel is still open
        click("视频通话");
        assertScreen(CallActivity.class, 5000);
        long audioId = call[0].getLongValue("ID");
        assertTrue(waitFor(15000, () -> (call[0] = lina.lastMessage(CALL)) != null && call[0].getLongValue("ID") != audioId));
        JSONObject content = JSON.parseObject(call[0].getString("Content"));
        assertEquals("video", content.getString("type"));
        Room room = new Room(content.getString("roomInfo"), "10002_1");
        hear(room, "register");
        room.sendTo("10001_1", "custom", "message", "preConnect");
        // an offer without its sdp is dropped, and the one after it is answered
        room.sendTo("10001_1", "signalling", "signalling", "{\"type\":\"offer\"}");
        room.sendTo("10001_1", "signalling", "signalling", "{\"type\":\"offer\",\"sdp\":\"v=0\\r\\n\"}");
        assertEquals("answer", JSON.parseObject(data(hear(room, "signalling")).getString("signalling")).getString("type"));
        room.sendTo("10001_1", "custom", "message", "accept");
        assertTrue(waitFor(5000, () -> ((TextView) need("text_status")).getText().toString().matches("\\d\\d:\\d\\d")));
        click("button_hangup");
        assertTrue(waitFor(5000, () -> !(top() instanceof CallActivity)));
        hear(room, "hangup");
        assertTrue(waitFor(10000, () -> "hangup".equals(status(lina, call[0].getLongValue("ID")))));
    }
}
