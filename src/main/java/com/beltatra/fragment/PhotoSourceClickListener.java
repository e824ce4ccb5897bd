/*
 * Acts on the choice made in a two-item photo source dialog opened through the JsBridge. Index 0
 * opens PickerImageActivity, forwarding an optional maxCount from the options JSON. Index 1 starts
 * the system camera to write a JPEG into a file named by the current time. Both paths dismiss the
 * dialog first, then launch through the fragment's activity with startActivityForResult, under
 * request codes 1003 and 1004.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.photo.PickerImageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class PhotoSourceClickListener implements DialogInterface.OnClickListener {
    final WebViewBaseFragment.JsBridge outer;
    final JSONObject options;

    PhotoSourceClickListener(WebViewBaseFragment.JsBridge bridge, JSONObject options) {
        outer = bridge;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only indices 0 and 1 launch anything; any other value, such as a dialog button constant,
        // just dismisses the dialog.
        if (which == 0) {
            Intent intent = new Intent(outer.outer.getActivity().getBaseContext(), PickerImageActivity.class);
            // maxCount is added only when the key exists; if reading it throws a JSONException,
            // the trace is printed and the picker starts without the extra.
            if (options != null && options.containsKey("maxCount")) {
                try {
                    intent.putExtra("maxCount", options.getIntValue("maxCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            outer.outer.getActivity().startActivityForResult(intent, 1003);
        } else if (which == 1) {
            // Locale.US keeps the digits ASCII whatever the device locale is; two captures within
            // the same second get the same file name.
            String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
            File file = AppStorage.getInstance().getCameraImageFile(fileName, ".jpg");
            // Stored on the fragment. The capture intent writes the photo to this URI through the
            // EXTRA_OUTPUT extra.
            outer.outer.cameraUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outer.outer.cameraUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            outer.outer.getActivity().startActivityForResult(intent, 1004);
        }
    }
}
