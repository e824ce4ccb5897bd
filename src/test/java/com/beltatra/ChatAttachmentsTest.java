package com.beltatra;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.net.VoicePlayer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAttachmentsTest extends ChatTestBase {
    /** A face, a photo from the gallery, one from the camera, a voice message, a file and a card. */
    @Test
    public void sendsFacePhotosVoiceFileAndCard() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        addToGallery("相册.jpg", 0xffff0000);
        deviceApps.put("android.media.action.IMAGE_CAPTURE", intent -> {
            try (OutputStream out = app.getContentResolver().openOutputStream(intent.getParcelableExtra("output"))) {
                out.write(jpeg(0xff00ff00));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return new Intent();
        });
        File report = new File(app.getCacheDir(), "报告.txt");
        Files.write(report.toPath(), "季度报告".getBytes(StandardCharsets.UTF_8));
        deviceApps.put(Intent.ACTION_CHOOSER, intent -> new Intent().setData(Uri.fromFile(report)));
        openChatWithLina();

        click("button_face_input_mode");
        GridView faces = (GridView) ((ViewGroup) need("faces_pager")).getChildAt(0);
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        click("faces_send_button");
        more("照片");
        ViewGroup album = (ViewGroup) need("gridView_photo_picker_list");
        assertTrue(waitFor(5000, () -> album.getChildCount() == 1));
        album.getChildAt(0).findViewById(R.id.image).performClick();
        click("button_send");
        assertScreen(ChatActivity.class, 5000);
        more("拍照");
        received(3);
        click("button_switch_to_voice_mode");
        hold("button_voice_record", 1500);
        click("button_switch_to_keyboard_mode");
        // a tap on the voice row plays it, its icon animating until the voice ends
        expect(5000, () -> voiceRow(TextView.class) != null);
        click(voiceRow(TextView.class).getText().toString());
        assertTrue(VoicePlayer.getInstance().isPlaying());
        assertTrue(((AnimationDrawable) voiceRow(ImageView.class).getDrawable()).isRunning());
        expect(5000, () -> !VoicePlayer.getInstance().isPlaying() && !(voiceRow(ImageView.class).getDrawable() instanceof AnimationDrawable));
        more("文件");
        received(5);
        more("名片");
        click("联系人");
        click("王强");
        click("确定(1)");
        assertScreen(ChatActivity.class, 5000);

        List<JSONObject> got = received(6);
        List<String> images = new ArrayList<>();
        for (JSONObject m : got) {
            String content = m.getString("Content");
            switch (m.getIntValue("Type")) {
                case 0:
                    if (content.startsWith("[IMG:")) {
                        images.add(content.replaceAll("^\\[IMG:(\\w+).*", "$1"));
                    } else {
                        assertEquals("/:001", content);
                    }
                    break;
                case 100:
                    assertNotNull(lina.download(JSON.parseObject(content).getString("MD5")));
                    break;
                case 102:
                    assertEquals("报告.txt", JSON.parseObject(content).getString("file"));
                    assertArrayEquals(Files.readAllBytes(report.toPath()), lina.download(JSON.parseObject(content).getString("md5")));
                    break;
                case 105:
                    assertEquals(10003, JSON.parseObject(content).getLongValue("userId"));
                    break;
                default:
                    throw new AssertionError(m);
            }
        }
        assertEquals(2, images.size());
        for (String md5 : images) {
            assertNotNull(lina.download(md5));
            assertNotNull(lina.download(md5 + ".small"));
        }
    }

}
