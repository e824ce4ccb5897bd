package com.beltatra;

import android.app.Activity;

import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.XWalkViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** An app's page in the app's web container, and the calls the page makes through its bridge. */
public class WebPageTest extends AppTestBase {

    @Test
    public void loadsTitlesAndAnswersThePagesCalls() {
        login("1001", "123456");
        click("应用");
        click("公告");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> loadedUrl() != null));
        web().getWebViewClient().onPageFinished(webView(), web().getLastLoadedUrl());
        web().getWebChromeClient().onReceivedTitle(webView(), "本周公告");
        pump(100);
        assertTrue(texts(), texts().contains("text_title: 本周公告"));

        String login = call("tryLogin", "{}");
        assertTrue(login, login.contains("\"name\":\"张伟\"") && login.contains("\"UID\":10001") && login.contains("\"Token\""));
        pageSend("setMobileWindowTitle", "{\"title\":\"公告详情\"}");
        assertTrue(texts(), texts().contains("text_title: 公告详情"));
        call("setStorage", "{\"key\":\"draft\",\"value\":\"周五团建\"}");
        assertTrue(call("getStorage", "{\"key\":\"draft\"}").contains("周五团建"));
        assertTrue(call("createQR", "{\"url\":\"http://example.com/a\",\"size\":120}").matches(".*\"result\":\"[A-Za-z0-9+/=\\\\n]{40,}\".*"));
        pageSend("showLoading", "{\"text\":\"加载中\"}");
        assertTrue(texts(), texts().contains("加载中"));
        pageSend("hideLoading", "{}");
        assertTrue(!texts().contains("加载中"));
        pageSend("addMobileWindowButton", "{\"text\":\"提交\"}");
        click("提交");
        assertTrue(lastScript(), lastScript().contains("\"text\":\"提交\""));
        pageSend("showUserInfo", "{\"openid\":\"" + com.beltatra.utils.HashUtils.md5String("10002") + "\"}");
        assertScreen(ObjectInfoActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("李娜")));
        back();
        assertScreen(XWalkViewActivity.class, 5000);

        // a child window opens on a page of the app's own package, and answers when it closes
        Activity parent = top();
        int opened = pageSend("openMobileWindow", "{\"url\":\"detail.html?id=3\",\"title\":\"详情\"}");
        assertTrue(waitFor(5000, () -> top() != parent && top() instanceof XWalkViewActivity));
        assertTrue(waitFor(5000, () -> loadedUrl() != null));
        assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().matches("file://.*/300/detail.html\\?id=3"));
        assertTrue(texts(), texts().contains("text_title: 详情"));
        pageSend("closeMobileWindow", "\"已读\"");
        assertTrue(waitFor(5000, () -> top() == parent));
        assertTrue(lastScript(), lastScript().startsWith("_Bridge.sendBack(" + opened + ",") && lastScript().contains("\"result\":\"已读\""));
        // a page that starts under a clear title bar: the bar's content fades out
        pageSend("setNavigationStyle", "{\"color\":16711680,\"startAlpha\":0,\"stopAlpha\":1,\"alphaHeight\":100}");
        assertTrue(texts(), !texts().contains("text_title:"));
        back();
        assertScreen(MainActivity.class, 5000);
    }

    /** A call as the page makes it; the script the app answers with ("" for none). */
    private String call(String name, String data) {
        return pageAnswer(pageSend(name, data));
    }

    private String lastScript() {
        return web().getLastEvaluatedJavascript();
    }
}
