package com.beltatra;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.net.VoicePlayer;
import com.beltatra.utils.AppStorage;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivedAttachmentsTest extends ChatTestBase {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /**
     * 李娜 sends two photos and a voice message: the chat downloads and shows them; a tap on the
     * voice plays it, a tap on the blue photo browses the chat's photos from it, and a swipe goes
     * back to the red one. A video of hers that cannot be downloaded is told as such when tapped.
     */
    @Test
    public void showsReceivedPhotosAndVoice() throws Exception {
        lina = new Peer(server.url(), "1002", "123456");
        login("1001", "123456");
        String red = sendPhoto(RED, "p1"), blue = sendPhoto(BLUE, "p2");
        byte[] speex = new byte[80 + 3 * 50 * 20];
        System.arraycopy("Speex   ".getBytes(StandardCharsets.US_ASCII), 0, speex, 0, 8);
        String voice = lina.upload(speex);
        lina.call("/api/Message/SendMessage", "UUID", "v1", "Type", 100, "Receiver", 10001, "Content", "{\"MD5\":\"" + voice + "\",\"LEN\":3}");
        expect(15000, () -> find("[语音]") != null);
        click("[语音]");
        assertScreen(ChatActivity.class, 5000);
        assertTrue(waitFor(5000, () -> texts().contains("3\"") && AppStorage.getInstance().hasVoiceFile(voice)));
        click("3\"");
        assertTrue(VoicePlayer.getInstance().isPlaying());
        assertTrue(((AnimationDrawable) voiceRow(ImageView.class).getDrawable()).isRunning());
        assertTrue(waitFor(5000, () -> AppStorage.getInstance().hasImage(red) && AppStorage.getInstance().hasImage(blue)
                && showing(need("list_view_chat"), RED) != null && showing(need("list_view_chat"), BLUE) != null));

        for (View v = showing(need("list_view_chat"), BLUE); v != null; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
        }
        assertScreen(ImageBrowserActivity.class, 5000);
        ViewPager pager = (ViewPager) need("pager_image_browser");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        expect(10000, () -> showing(pager, BLUE) != null && showing(pager, RED) != null);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        for (int x = 60; x < pager.getWidth() - 20; x += 40) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + pager.getWidth() / 4, MotionEvent.ACTION_UP, pager.getWidth() - 20, 100, 0));
        expect(5000, () -> pager.getCurrentItem() == 0);

        // a video whose file the server no longer has: a tap on it says that it cannot be downloaded
        back();
        assertScreen(ChatActivity.class, 5000);
        lina.call("/api/Message/SendMessage", "UUID", "m1", "Type", 107, "Receiver", 10001,
                "Content", "{\"md5\":\"0123456789abcdef0123456789abcdef\",\"size\":2048}");
        expect(15000, () -> find("image_view_video") != null);
        click("image_view_video");
        assertTrue(waitFor(10000, () -> "无法下载视频文件".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** 李娜 uploads a photo of one colour and sends it as the app does; its MD5. */
    private String sendPhoto(int color, String uuid) throws Exception {
        byte[] photo = jpeg(color);
        String md5 = lina.upload(photo);
        lina.call("/api/Message/SendMessage", "UUID", uuid, "Type", 0, "Receiver", 10001,
                "Content", "[IMG:" + md5 + "?info={\"len\":" + photo.length + ",\"size\":\"{300,200}\",\"type\":\".jpg\"}]");
        return md5;
    }

    /** The image on the view that shows the photo of this colour, or null. */
    private static ImageView showing(View view, int color) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            if (Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                    + Math.abs(Color.blue(pixel) - Color.blue(color)) < 150) {
                return (ImageView) view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = showing(((ViewGroup) view).getChildAt(i), color);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
