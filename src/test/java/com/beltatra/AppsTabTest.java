package com.beltatra;

import com.beltatra.activity.MainActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

public class AppsTabTest extends AppTestBase {

    /** The apps tab lists the server's apps with their badges, as the server sets and clears them; each opens in its own kind of screen. */
    @Test
    public void listsAppsWithBadgesAndOpensThem() throws Exception {
        login("1001", "123456");
        click("应用");
        assertTrue(texts(), waitFor(10000, () -> texts().contains("同事圈") && texts().contains("扫一扫")));
        assertTrue(texts(), texts().contains("list_item_badge_right: 1\nfirstText: 公告"));
        im.setBadge(10001, 300, "5");
        assertTrue(texts(), waitFor(10000, () -> texts().contains("list_item_badge_right: 5\nfirstText: 公告")));
        im.setBadge(10001, 300, "");
        assertTrue(texts(), waitFor(10000, () -> texts().contains("firstText: 公告")
                && !texts().matches("(?s).*list_item_badge_right: [^\n]*\nfirstText: 公告.*")));

        click("公告");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> loadedUrl() != null));
        String page = loadedUrl();
        assertTrue(page, page.startsWith("file://") && page.endsWith("/index.html"));
        assertTrue(new String(Files.readAllBytes(new File(page.substring(7)).toPath()), "UTF-8").contains("公司公告"));
        assertTrue(texts(), texts().contains("text_title: 公告"));
        back();
        assertScreen(MainActivity.class, 5000);

        click("待办");
        assertScreen(WeexActivity.class, 5000);
        String bundle = top().getIntent().getStringExtra("bundleUrl");
        assertTrue(bundle, bundle.startsWith("file://") && bundle.endsWith("/index.js") && new File(bundle.substring(7)).exists());
        back();
        assertScreen(MainActivity.class, 5000);

        click("扫一扫");
        assertScreen(ScanQrActivityCapture.class, 5000);
    }
}
