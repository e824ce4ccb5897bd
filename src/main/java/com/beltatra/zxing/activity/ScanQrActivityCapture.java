package com.beltatra.zxing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AppLauncher;
import com.beltatra.net.MessageSoundPlayer;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.photo.PickerImageActivity;
import com.beltatra.zxing.QrDecoder;

import java.util.List;

import kxh.vstyle.cn.R;

/**
 * Scans a QR code. The camera is a device this build has none of, so the code is read from a
 * picture the user picks; what it says is then opened or shown.
 */
public class ScanQrActivityCapture extends Activity {
    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, PickerImageActivity.class);
            intent.putExtra("maxCount", 1);
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> paths = resultCode == RESULT_OK && data != null ? (List<String>) data.getSerializableExtra("photoPickerList") : null;
        if (paths == null || paths.isEmpty()) {
            finish();
            return;
        }
        Bitmap bitmap = BitmapUtils.loadBitmapSafely(paths.get(0), this);
        String text = bitmap != null ? QrDecoder.decode(bitmap) : null;
        if (text == null) {
            Toast.makeText(this, getString(R.string.qr_code_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        MessageSoundPlayer.getInstance().play(getApplicationContext(), MessageSoundPlayer.SoundType.FOUND_QR_CODE);
        handleResult(this, text, true);
    }

    /**
     * The app's own codes carry the page to open as {"Url": ...} in their "d" parameter; other web
     * addresses open as they are, and any other text is shown. With finish the activity closes
     * once the result is handled.
     */
    public static void handleResult(final Activity activity, String text, final boolean finish) {
        String url = null;
        Uri uri = Uri.parse(text);
        String data = uri.isHierarchical() ? uri.getQueryParameter("d") : null;
        if (data != null) {
            try {
                JSONObject json = JSON.parseObject(data);
                url = json != null ? json.getString("Url") : null;
            } catch (Exception e) {
                url = null;
            }
        }
        if (url == null && (text.startsWith("http://") || text.startsWith("https://"))) {
            url = text;
        }
        if (url != null) {
            AppLauncher.openApp(activity, null, url, null, null, true);
            if (finish) {
                activity.finish();
            }
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_scan_qr_name))
                .setMessage(text).setPositiveButton(activity.getString(R.string.button_ok), null).create();
        if (finish) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    activity.finish();
                }
            });
        }
        dialog.show();
    }
}
