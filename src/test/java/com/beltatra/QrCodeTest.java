package com.beltatra;

import android.view.ViewGroup;

import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.QRCodeActivity;
import com.beltatra.utils.HashUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QrCodeTest extends AppTestBase {

    /** My QR code, saved to the gallery, then 项目群's; scanning that picture opens my friend page. */
    @Test
    public void showsSavesAndScansQrCodes() throws Exception {
        addToGallery("IMG_0001.jpg", 0);
        loginWithoutEnterpriseMode();
        click("我");
        click("image_view_qr_code");
        assertScreen(QRCodeActivity.class, 5000);
        expect(5000, () -> texts().contains("扫一扫，加为好友"));
        click("button_save_as_image");
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
        back();
        assertScreen(MainActivity.class, 5000);
        click("通讯录");
        click("项目群");
        assertScreen(ObjectInfoActivity.class, 5000);
        click("二维码");
        assertScreen(QRCodeActivity.class, 5000);
        expect(5000, () -> texts().contains("扫一扫，加入群组"));
        back();
        back();
        assertScreen(MainActivity.class, 5000);
        // the "+" menu's scanner reads the saved picture from the album
        click("imageButtonAdd");
        click("扫一扫");
        ViewGroup album = (ViewGroup) need("gridView_photo_picker_list");
        expect(5000, () -> album.getChildCount() == 2);
        album.getChildAt(1).findViewById(R.id.image).performClick();
        click("button_send");
        expect(10000, () -> webView() != null && webView().getUrl() != null && webView().getUrl().contains("197/verify.html?openid=" + HashUtils.md5String("10001")));
    }
}
