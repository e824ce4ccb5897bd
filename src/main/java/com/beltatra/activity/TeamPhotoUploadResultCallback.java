/*
 * Finishes a team photo upload started by TeamPhotoUploadTask. It hides the activity's progress,
 * toasts success or failure, and refreshes the activity's info in both cases. It always returns
 * true.
 */
package com.beltatra.activity;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.net.ApiHelper;

final class TeamPhotoUploadResultCallback implements ApiHelper.ResultCallback {
	final TeamPhotoUploadTask task;

	TeamPhotoUploadResultCallback(final TeamPhotoUploadTask task) {
		this.task = task;
	}

	@Override
	public final boolean onResult(final boolean result, final int errorCode, final JSONObject jsonResult) {
		task.activity.hideProgress();
		if (result) {
			Toast.makeText(task.activity, task.activity.getString(R.string.upload_headimage_file_success), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(task.activity, task.activity.getString(R.string.upload_headimage_file_fail), Toast.LENGTH_SHORT)
					.show();
		}
		task.activity.refreshInfo();
		return true;
	}
}
