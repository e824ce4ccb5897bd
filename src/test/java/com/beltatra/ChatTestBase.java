package com.beltatra;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.view.ListChatVoiceView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The chat jobs' common start: 张伟 (1001) signed in, 李娜 (1002) on the other side. */
public abstract class ChatTestBase extends AppTestBase {
    protected Peer lina;

    /** 李娜 writes first; 张伟 opens her chat from the recent chats. */
    protected void openChatWithLina() throws Exception {
        lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        lina.call("/api/Message/SendMessage", "UUID", "a0", "Type", 0, "Content", "发来看看", "Receiver", 10001);
        expect(15000, () -> find("发来看看") != null);
        click("发来看看");
        assertScreen(ChatActivity.class, 5000);
    }

    /** What 张伟 has sent 李娜, once there are count messages. */
    protected List<JSONObject> received(int count) {
        List<JSONObject> got = new ArrayList<>();
        waitFor(15000, () -> {
            got.clear();
            for (Object m : lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages")) {
                if (((JSONObject) m).getLongValue("Sender") == 10001) {
                    got.add((JSONObject) m);
                }
            }
            return got.size() >= count;
        });
        assertEquals(String.valueOf(got), count, got.size());
        return got;
    }

    /** The length (a TextView) or the icon (an ImageView) of the chat's voice row, or null. */
    protected <T extends View> T voiceRow(Class<T> part) {
        return voiceRow(need("list_view_chat"), part);
    }

    private static <T extends View> T voiceRow(View view, Class<T> part) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            T found = view instanceof ListChatVoiceView ? part.isInstance(child) ? part.cast(child) : null : voiceRow(child, part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The "more" panel's input type: its button shows once the send button has faded out (the input is empty). */
    protected void more(String inputType) {
        expect(5000, () -> find("button_send_text") == null);
        click("button_more_input_type");
        click(inputType);
    }
}
