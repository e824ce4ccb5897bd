package com.beltatra;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageShareTest extends AppTestBase {

    /** A web page's share menu sends the page as a link to a chosen contact. */
    @Test
    public void sendsThePageToAFriend() throws Exception {
        Peer lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        click("应用");
        click("待办");
        assertScreen(WeexActivity.class, 5000);
        // the Weex app's page opens a web page, as its engine hands the call on
        weexSend(((WeexActivity) top()).getInstanceId(), "openUrl", "{\"url\":\"" + server.url() + "/news.html\"}");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> web() != null && web().getLastLoadedUrl() != null));
        ShadowWebView page = web();
        page.getWebViewClient().onPageFinished(webView(), page.getLastLoadedUrl());
        click("image_view_more");
        click("发送给朋友");
        // the engine answers the page's html, then its text
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body><h3>公司公告</h3><img src=\\\"logo.png\\\"><p>暂无公告</p></body></html>\"");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"公司公告\\n暂无公告\"");
        pickContact("李娜");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(10000, () -> lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").size() == 1));
        JSONObject got = lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").getJSONObject(0);
        assertEquals(10001, got.getLongValue("Sender"));
        assertTrue(got.getString("Content"), got.getString("Content").contains(server.url() + "/news.html")
                && got.getString("Content").contains("公司公告") && got.getString("Content").contains(server.url() + "/logo.png"));

        // the page is shared to the moments too, with a word, and shows there
        back();
        assertScreen(XWalkViewActivity.class, 5000);
        click("image_view_more");
        click("同事圈");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body><h3>公司公告</h3><p>暂无公告</p></body></html>\"");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"公司公告\\n暂无公告\"");
        assertScreen(MomentAddActivity.class, 5000);
        type("editText", "请大家看看");
        shadowOf(top()).clickMenuItem(R.id.menu_publish_moment);
        assertScreen(XWalkViewActivity.class, 10000);
        back();
        back();
        click("同事圈");
        assertScreen(MomentsActivity.class, 5000);
        expect(10000, () -> texts().contains("请大家看看") && texts().contains(server.url() + "/news.html"));
    }
}
