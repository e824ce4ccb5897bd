/*
 * Opens the avatar of the user shown in an ObjectInfoActivity, or else the team photo, in
 * ImageBrowserActivity. It builds one-element lists of the remote URL and the local thumbnail path
 * and passes them as extras, with 0 as the starting index.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.view.View;

import com.beltatra.utils.AppStorage;

import java.util.ArrayList;

final class PhotoPreviewClickListener implements View.OnClickListener {
	final ObjectInfoActivity activity;

	PhotoPreviewClickListener(final ObjectInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (activity.teamInfo != null || activity.userInfo != null) {
			final ArrayList<String> thumbsLocalFile = new ArrayList<String>();
			final ArrayList<String> imagesUrl = new ArrayList<String>();
			// The user wins when both are set. A null or empty photo URL ends the tap without
			// opening anything.
			if (activity.userInfo != null) {
				String photoUrl = activity.userInfo.getAvatarUri(activity, false);
				if (photoUrl == null || photoUrl.length() == 0) {
					return;
				}
				imagesUrl.add(photoUrl);
				// The two lists stay index-aligned with one entry each, which the default index of
				// 0 depends on.
				thumbsLocalFile.add(AppStorage.getInstance().getImagePath(
						activity.userInfo.getAvatar(activity.getApplicationContext()), false));
			} else if (activity.teamInfo != null) {
				String photoUrl = activity.teamInfo.getPhotoURL();
				if (photoUrl == null || photoUrl.length() == 0) {
					return;
				}
				imagesUrl.add(photoUrl);
				thumbsLocalFile.add(AppStorage.getInstance().getImagePath(activity.teamInfo.getPhoto(), false));
			}
			final Intent preview = new Intent(activity, ImageBrowserActivity.class);
			preview.putStringArrayListExtra("imageBrowserImagesUrl", imagesUrl);
			preview.putStringArrayListExtra("imageBrowserThumbsLocalFile", thumbsLocalFile);
			preview.putExtra("imageBrowserDefaultIndex", 0);
			activity.startActivity(preview);
		}
	}
}
