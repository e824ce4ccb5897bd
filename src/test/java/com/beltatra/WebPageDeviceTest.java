package com.beltatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.utils.HashUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertTrue;

/** The calls of an app's page that reach the device: contacts, files, photos and voice. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageDeviceTest extends AppTestBase {

    @Test
    public void picksContactsFilesAndPhotos() throws Exception {
        addToGallery("相册.jpg", Color.RED);
        File report = new File(app.getCacheDir(), "报告.txt");
        Files.write(report.toPath(), "季度报告".getBytes("UTF-8"));
        deviceApps.put(Intent.ACTION_GET_CONTENT, pick -> new Intent().setData(Uri.fromFile(report)));
        login("1001", "123456");
        click("应用");
        click("公告");
        assertScreen(XWalkViewActivity.class, 5000);
        assertTrue(waitFor(10000, () -> loadedUrl() != null));
        ShadowWebView page = web();

        int users = pageSend("selectUsers", "{\"maxCount\":1}");
        pickContact("李娜");
        String picked = pageAnswer(users);
        assertTrue(picked, picked.contains("李娜") && picked.contains(HashUtils.md5String("10002")));

        String file = pageAnswer(pageSend("uploadFile", "{}"));
        assertTrue(file, file.contains("\"result\":1") && file.contains("报告.txt") && file.contains(HashUtils.md5OfFile(report.getPath())));

        int photos = pageSend("chooseImage", "{\"maxCount\":1}");
        click(app.getString(R.string.change_image_from_lib));
        ViewGroup album = (ViewGroup) need("gridView_photo_picker_list");
        assertTrue(waitFor(5000, () -> album.getChildCount() == 1));
        album.getChildAt(0).findViewById(R.id.image).performClick();
        click("button_send");
        String sent = pageAnswer(photos);
        assertTrue(sent, sent.matches(".*\"result\":1.*\"md5\":\"[0-9a-f]{32}\".*"));

        // a voice message on the server (here the uploaded file) plays: first loading, then playing
        int voice = pageSend("playVoice", "{\"md5\":\"" + HashUtils.md5OfFile(report.getPath()) + "\",\"length\":2}");
        assertTrue(waitFor(10000, () -> page.getLastEvaluatedJavascript().startsWith("_Bridge.sendBack(" + voice + ",")
                && page.getLastEvaluatedJavascript().contains("\"state\":2")));

        // a voice the user records for the page is uploaded; the page gets its name
        int record = pageSend("recordVoice", "{}");
        click("button_record");
        pump(1500);
        click("button_record");
        click("button_done");
        String recorded = pageAnswer(record);
        assertTrue(recorded, recorded.contains("\"success\":true") && recorded.matches(".*\"file\":\"[0-9a-f]{32}\".*"));

        // with the server out of reach, the upload fails and the page is told so
        server.stop();
        int unsent = pageSend("recordVoice", "{}");
        click("button_record");
        pump(1500);
        click("button_record");
        click("button_done");
        String failed = pageAnswer(unsent);
        assertTrue(failed, failed.contains("\"success\":false"));
    }
}
