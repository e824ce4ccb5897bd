package com.beltatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.utils.HashUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calls of an app's page that reach the device: contacts, files, photos and voice. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageDeviceTest extends AppTestBase {

    @Test
    public void picksContactsFilesAndPhotos() throws Exception {
        File photo = new File(app.getCacheDir(), "相册.jpg");
        addToGallery(photo, Color.RED);
        File report = new File(app.getCacheDir(), "报告.txt");
        Files.write(report.toPath(), "季度报告".getBytes("UTF-8"));
        deviceApps.put(Intent.ACTION_GET_CONTENT, pick -> new Intent().setData(Uri.fromFile(report)));
        login("1001", "123456");
        click("应用");
        click("公告");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null));
        ShadowWebView page = shadowOf(webView());

        int users = send(page, "selectUsers", "{\"maxCount\":1}");
        pickContact("李娜");
        String picked = answer(page, users);
        assertTrue(picked, picked.contains("李娜") && picked.contains(HashUtils.md5String("10002")));

        String file = answer(page, send(page, "uploadFile", "{}"));
        assertTrue(file, file.contains("\"result\":1") && file.contains("报告.txt") && file.contains(HashUtils.md5OfFile(report.getPath())));

        int photos = send(page, "chooseImage", "{\"maxCount\":1}");
        click(app.getString(R.string.change_image_from_lib));
        ViewGroup album = (ViewGroup) need("gridView_photo_picker_list");
        assertTrue(waitFor(5000, () -> album.getChildCount() == 1));
        album.getChildAt(0).findViewById(R.id.image).performClick();
        click("button_send");
        String sent = answer(page, photos);
        assertTrue(sent, sent.matches(".*\"result\":1.*\"md5\":\"[0-9a-f]{32}\".*"));

        // a voice message on the server (here the uploaded file) plays: first loading, then playing
        int voice = send(page, "playVoice", "{\"md5\":\"" + HashUtils.md5OfFile(report.getPath()) + "\",\"length\":2}");
        assertTrue(waitFor(10000, () -> page.getLastEvaluatedJavascript().startsWith("_Bridge.sendBack(" + voice + ",")
                && page.getLastEvaluatedJavascript().contains("\"state\":2")));

        // a voice the user records for the page is uploaded; the page gets its name
        int record = send(page, "recordVoice", "{}");
        click("button_record");
        pump(1500);
        click("button_record");
        click("button_done");
        String recorded = answer(page, record);
        assertTrue(recorded, recorded.contains("\"success\":true") && recorded.matches(".*\"file\":\"[0-9a-f]{32}\".*"));
    }

    private int calls;

    /** A call as the page makes it; its id. */
    private int send(ShadowWebView page, String name, String data) {
        ((XWalkViewFragment.JsBridge) page.getJavascriptInterface("WebViewJavascriptBridge"))
                .send("{\"name\":\"" + name + "\",\"data\":" + data + "}", ++calls);
        pump(100);
        return calls;
    }

    /** The app's answer to the page's call with this id, "" when none comes. */
    private String answer(ShadowWebView page, int id) {
        String answer = "_Bridge.sendBack(" + id + ",";
        waitFor(10000, () -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().startsWith(answer));
        return page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().startsWith(answer) ? page.getLastEvaluatedJavascript() : "";
    }
}
