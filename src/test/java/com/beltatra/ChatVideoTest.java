package com.beltatra;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.utils.AppStorage;
import com.dalvinor.momentslibrary.moments.MomentsScreensTest;
import com.dalvinor.momentslibrary.video.CameraView;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MomentsScreensTest.BlankFrameEncoder.class)
public class ChatVideoTest extends ChatTestBase {

    /** A short video from the app's own recorder (a back camera giving blank frames) reaches 李娜. */
    @Test
    public void sendsShortVideo() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        openChatWithLina();
        more("小视频");
        take(true);
        assertScreen(ChatActivity.class, 5000);

        JSONObject video = received(1).get(0);
        assertEquals(107, video.getIntValue("Type"));
        String md5 = JSON.parseObject(video.getString("Content")).getString("md5");
        assertArrayEquals(Files.readAllBytes(AppStorage.getInstance().getVideoFile(md5).toPath()), lina.download(md5));
        assertNotNull(lina.download(md5 + ".small"));

        // A take that the camera gave no picture for goes without its first frame.
        click("小视频");
        take(false);
        assertScreen(ChatActivity.class, 5000);
        assertEquals(107, received(2).get(1).getIntValue("Type"));
    }

    /** Holds 拍摄 for about 2 s, with the camera's frames or none, and sends the take. */
    private void take(boolean frames) throws Exception {
        assertScreen(VideoRecorderActivity.class, 5000);
        CameraView camera = (CameraView) need("camera_view");
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.getHolder());
            callback.surfaceChanged(camera.getHolder(), 0, 480, 640);
        }
        assertTrue(waitFor(5000, () -> top().findViewById(R.id.layout_mask).getVisibility() == View.GONE));
        View start = need("button_start");
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        byte[] frame = new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
        for (long end = System.currentTimeMillis() + 1800; System.currentTimeMillis() < end; pump(200)) {
            if (frames) {
                camera.onPreviewFrame(frame.clone(), Camera.open());
            }
        }
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        click("button_send");
    }
}
