package com.beltatra;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.LoginActivity;
import com.beltatra.utils.AppStorage;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A Weex app's page asks the app, through its delegate, for what it knows and does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeexCallsTest extends AppTestBase {

    @Test
    public void answersThePagesCalls() throws Exception {
        login("1001", "123456");
        click("应用");
        click("待办");
        assertScreen(WeexActivity.class, 5000);
        WeexActivity page = (WeexActivity) top();

        Files.write(new File(AppStorage.getInstance().getImageDir(), "cached.jpg").toPath(), new byte[4096]);
        JSONObject size = weexCall(page.getInstanceId(), "getCacheSize", "{}");
        assertEquals(1, size.getIntValue("result"));
        assertTrue(size.toString(), size.getLongValue("size") >= 4096);
        assertEquals(1, weexCall(page.getInstanceId(), "clearCache", "{}").getIntValue("result"));
        assertEquals(0, weexCall(page.getInstanceId(), "getCacheSize", "{}").getLongValue("size"));
        // a page's callback takes one answer only, so each call answers once, with its result
        List<Object> sized = weexSend(page.getInstanceId(), "getCacheSize", "{}");
        List<Object> cleared = weexSend(page.getInstanceId(), "clearCache", "{}");
        assertTrue(waitFor(10000, () -> !sized.isEmpty() && !cleared.isEmpty()));
        assertEquals(1, sized.size());
        assertEquals(1, cleared.size());

        JSONObject login = weexCall(page.getInstanceId(), "tryLogin", "{\"appId\":301}");
        assertEquals(login.toString(), 1, login.getIntValue("result"));
        assertEquals("张伟", login.getString("name"));
        assertEquals(10001, login.getLongValue("UID"));
        assertFalse(weexCall(page.getInstanceId(), "isWeixinInstalled", "{}").getBooleanValue("install"));
        assertEquals(app.getPackageName(), weexCall(page.getInstanceId(), "getAppBundle", "{}").getString("bundle"));
        assertEquals(1, weexCall(page.getInstanceId(), "clearNotify", "{}").getIntValue("result"));

        // the page's share menu sends its link, with a word, to a contact
        Peer lina = new Peer(server.url(), "1002", "123456");
        List<Object> shared = weexSend(page.getInstanceId(), "openShare", "{\"title\":\"本周待办\",\"desc\":\"三件事\",\"image\":\"\",\"link\":\"" + server.url() + "/todo.html\"}");
        click("发送给朋友");
        assertEquals(1, ((JSONObject) shared.get(0)).getIntValue("result"));
        pickContact("李娜");
        type("edit_input", "请看看");
        click("button_ok");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(10000, () -> lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").size() == 2));
        JSONArray got = lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages");
        assertTrue(got.toString(), got.getJSONObject(0).getString("Content").contains("本周待办") && got.getJSONObject(0).getString("Content").contains("/todo.html"));
        assertEquals("请看看", got.getJSONObject(1).getString("Content"));
        back();
        assertTrue(waitFor(5000, () -> top() == page));

        // the page changes my photo: one from the gallery, cropped and uploaded
        addToGallery("IMG_0002.jpg", 0);
        deviceApps.put(Intent.ACTION_PICK, pick -> new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        List<Object> avatar = weexSend(page.getInstanceId(), "changeAvatar", "{}");
        click(app.getString(R.string.change_image_from_lib));
        assertScreen(CropImageActivity.class, 5000);
        pump(1000);
        click("btn_done");
        assertTrue(waitFor(15000, () -> !avatar.isEmpty()));
        assertEquals(1, ((JSONObject) avatar.get(0)).getIntValue("result"));
        assertTrue(im.user(10001).getString("Photo") != null);
        assertTrue(waitFor(5000, () -> top() == page));

        assertEquals(1, weexCall(page.getInstanceId(), "quitLogin", "{}").getIntValue("result"));
        assertScreen(LoginActivity.class, 10000);
    }
}
