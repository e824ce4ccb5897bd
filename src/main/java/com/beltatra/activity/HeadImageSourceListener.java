/*
 * Acts on the option picked in the head-image source dialog of an ObjectInfoActivity. It starts
 * either a gallery pick or a camera capture, and the result returns to that activity under request
 * code 199, 200 or 201.
 */
package com.beltatra.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.beltatra.utils.AppStorage;
import com.beltatra.utils.photo.PickerImageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class HeadImageSourceListener implements DialogInterface.OnClickListener {
	final ObjectInfoActivity activity;

	HeadImageSourceListener(final ObjectInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Option 0 picks from the gallery under code 200. If no app handles ACTION_PICK, the app's
		// own picker starts instead, limited to one image, under code 199.
		if (which == 0) {
			final Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			try {
				activity.startActivityForResult(intent,
						200);
			} catch (final ActivityNotFoundException e) {
				final Intent pickerIntent = new Intent(activity,
						PickerImageActivity.class);
				pickerIntent.putExtra("maxCount", 1);
				activity.startActivityForResult(pickerIntent,
						199);
			}
		} else if (which == 1) {
			// Option 1 names the capture file from the current time, down to the second.
			final SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss", Locale.US);
			final String time = formatter.format(new Date());
			final File cameraImageFile = AppStorage.getInstance()
					.getCameraImageFile(time, ".jpg");
			// The file URI is kept on the activity and also passed as EXTRA_OUTPUT. This makes the
			// camera write the full image to that file rather than return only a thumbnail.
			activity.cropUri = Uri.fromFile(cameraImageFile);
			final Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.cropUri);
			cameraIntent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			activity.startActivityForResult(cameraIntent,
					201);
		}
	}
}
