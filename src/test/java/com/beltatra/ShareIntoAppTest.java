package com.beltatra;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.moments.MomentsScreensTest;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareIntoAppTest extends AppTestBase {

    /**
     * Other apps share a text, a link and a photo; each time the user chooses 李娜 and it reaches
     * her: the text as it is, the link with its page's title, summary and image, the photo as an image.
     * The link goes to the moments too, from the picker's 同事圈 entry.
     */
    @Test
    public void sharesTextLinksAndPhotosToAChat() throws Exception {
        addToGallery("合影.jpg", 0);
        Peer lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "明天上午十点开会"));
        JSONObject got = sendToLina(lina, 1);
        assertEquals("明天上午十点开会", got.getString("Content"));
        assertEquals(10001, got.getLongValue("Sender"));

        shareLink();
        String link = sendToLina(lina, 2).getString("Content");
        assertTrue(link, link.contains("https://news.example.com/a/12.html") && link.contains("年会通知")
                && link.contains("周五晚七点") && link.contains(server.url() + "/logo.png"));

        receive(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        String image = sendToLina(lina, 3).getString("Content");
        assertTrue(image, image.startsWith("[IMG:"));
        assertNotNull(lina.download(image.replaceAll("^\\[IMG:(\\w+).*", "$1")));

        // the link again, to the moments: the picker's 同事圈 entry
        shareLink();
        assertScreen(UserPickerActivity.class, 5000);
        click("同事圈");
        assertScreen(MomentAddActivity.class, 5000);
        // no location yet: the row's prompt, with nothing to delete
        need("所在位置");
        assertNull(find("button_location_delete"));
        // a chosen tag shows as chosen
        click("工作");
        assertEquals(android.graphics.Color.WHITE, ((android.widget.TextView) need("工作")).getCurrentTextColor());
        type("editText", "推荐一读");
        shadowOf(top()).clickMenuItem(R.id.menu_publish_moment);
        String reader = moments.token(HashUtils.md5String("10002"), "李娜");
        assertTrue(waitFor(10000, () -> MomentsScreensTest.call(moments, reader, "/news/timeline", "max_cursor_id", "0").getJSONArray("news_list").size() == 1));
        JSONObject moment = MomentsScreensTest.call(moments, reader, "/news/timeline", "max_cursor_id", "0").getJSONArray("news_list").getJSONObject(0);
        assertTrue(moment.toJSONString(), moment.getString("content").equals("推荐一读")
                && moment.getString("attachment").contains("https://news.example.com/a/12.html"));
    }

    /** Another app shares a link; the app loads its page for the title, summary and image. */
    private void shareLink() {
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "好文 https://news.example.com/a/12.html"));
        assertTrue(texts(), waitFor(5000, () -> loadedUrl() != null));
        ShadowWebView page = web();
        assertEquals("https://news.example.com/a/12.html", page.getLastLoadedUrl());
        page.getWebChromeClient().onReceivedTitle(webView(), "年会通知");
        page.getWebViewClient().onPageFinished(webView(), page.getLastLoadedUrl());
        pump(100);
        // the engine answers the page's html, then its text
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body><h3>年会通知</h3><img src=\\\"" + server.url() + "/logo.png\\\"><p>周五晚七点</p></body></html>\"");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"年会通知\\n周五晚七点\"");
    }

    /** Chooses 李娜 in the picker the share opened; the n-th message she gets. */
    private JSONObject sendToLina(Peer lina, int n) {
        pickContact("李娜");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(15000, () -> lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").size() == n));
        return lina.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages").getJSONObject(n - 1);
    }
}
