package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;

import com.beltatra.activity.FileActivity;
import com.beltatra.activity.LocalFilesActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.util.DeviceUtils;
import com.beltatra.utils.AppStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** A phone's screen, tall enough for the whole me tab. */
@Config(qualifiers = "w360dp-h640dp")
public class MyFilesAndAboutTest extends AppTestBase {

    @Test
    public void listsMyFilesAndTellsAbout() throws Exception {
        login("1001", "123456");
        File received = new File(AppStorage.getInstance().getReceiveDir(), "周报.txt");
        Files.write(received.toPath(), "本周工作".getBytes("UTF-8"));
        click("我");
        click("我的文件");
        assertScreen(LocalFilesActivity.class, 5000);
        click("周报.txt");
        assertScreen(FileActivity.class, 5000);
        // sent on to 王强, picked from the contacts
        click("发送给朋友");
        pickContact("王强");
        assertScreen(ChatActivity.class, 10000);
        Peer wang = new Peer(server.url(), "1003", "123456");
        assertTrue(waitFor(10000, () -> wang.lastMessage(102) != null
                && "周报.txt".equals(JSON.parseObject(wang.lastMessage(102).getString("Content")).getString("file"))));
        back();
        back();
        back();
        assertScreen(MainActivity.class, 5000);
        click("关于");
        assertScreen(ObjectInfoActivity.class, 5000);
        assertTrue(texts(), texts().contains(DeviceUtils.getAppName(app) + " 1.0.0"));
    }
}
