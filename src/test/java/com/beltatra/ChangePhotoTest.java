package com.beltatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Real bitmaps: the photo is decoded, cropped and encoded again. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePhotoTest extends AppTestBase {

    /** A photo picked from the gallery is cropped square and becomes my head image on the server. */
    @Test
    public void uploadsACroppedPhotoFromTheGallery() throws Exception {
        login("1001", "123456");
        addToGallery("IMG_0001.jpg", Color.BLUE);
        deviceApps.put(Intent.ACTION_PICK, pick -> new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        click("我");
        click("更换头像");
        click(app.getString(R.string.change_image_from_lib));
        assertScreen(CropImageActivity.class, 5000);
        pump(1000);
        click("btn_done");
        assertTrue(waitFor(15000, () -> im.user(10001).getString("Photo") != null));
        assertTrue(waitFor(5000, () -> app.getString(R.string.upload_headimage_file_success).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, outside.size());
    }
}
