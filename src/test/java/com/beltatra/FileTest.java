package com.beltatra;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.views.RoundProgressBar;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.FileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileTest extends AppTestBase {
    private static final int FILE = 102;

    /**
     * 李娜 sends 张伟 a file: he opens it from the chat, downloads it with progress, opens and shares
     * it, and sends it on to 王强.
     */
    @Test
    public void receivedFileIsDownloadedOpenedSharedAndSentOn() throws Exception {
        // the device's text viewer, which opens text files before the app's own share screen does
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextViewer");
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        text.setPriority(1);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
        login("1001", "123456");
        Peer lina = new Peer(server.url(), "1002", "123456");
        byte[] report = "本周完成：文件收发\n".getBytes(StandardCharsets.UTF_8);
        String md5 = lina.upload(report);
        JSONObject content = new JSONObject();
        content.put("md5", md5);
        content.put("size", report.length);
        content.put("file", "周报.txt");
        lina.call("/api/Message/SendMessage", "Receiver", 10001, "Type", FILE, "Content", content.toJSONString(), "UUID", "f1");
        click("李娜");
        assertScreen(ChatActivity.class, 10000);
        click("周报.txt");
        assertScreen(FileActivity.class, 5000);
        click("下载文件");
        assertTrue(waitFor(10000, () -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(100, ((RoundProgressBar) top().findViewById(R.id.progress_file_download)).getProgress());
        click("打开文件");
        Intent view = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File local = new File(view.getData().getPath());
        assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).startsWith("本周完成"));
        click("button_share");
        Intent share = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(local), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click("发送给朋友");
        pickContact("王强");
        assertScreen(ChatActivity.class, 5000);
        Peer wang = new Peer(server.url(), "1003", "123456");
        JSONObject[] sent = new JSONObject[1];
        assertTrue(waitFor(10000, () -> (sent[0] = wang.lastMessage(FILE)) != null));
        JSONObject forwarded = JSON.parseObject(sent[0].getString("Content"));
        assertEquals(md5, forwarded.getString("md5"));
        assertEquals("周报.txt", forwarded.getString("file"));
    }
}
