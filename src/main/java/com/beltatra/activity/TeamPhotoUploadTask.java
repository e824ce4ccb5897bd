/*
 * Uploads a new team photo in two stages. In the background it compresses the bitmap to a file and
 * names the file by a hash of its content. Back on the UI thread, it queues an MD5-keyed upload
 * for the team shown in ObjectInfoActivity. doInBackground fills fileMd5 and localPath and
 * onPostExecute reads them, which relies on AsyncTask running the two in that order. The upload
 * result reaches TeamPhotoUploadResultCallback, which reaches the activity through this task.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Team;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.TeamManager;
import com.beltatra.net.PhotoUploadCallback;
import com.beltatra.util.BinaryEncoder;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

final class TeamPhotoUploadTask extends AsyncTask<Object, Void, Object> {
	final ObjectInfoActivity activity;
	private String fileMd5;
	private String localPath;
	final Bitmap bitmap;

	TeamPhotoUploadTask(final ObjectInfoActivity activity, final Bitmap bitmap) {
		super();
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return saveAndHashImage();
	}

	// 然后执行Post
	@Override
	protected final void onPostExecute(final Object result) {
		// A null field means the save stage failed, so the user is told and progress is hidden
		// instead of uploading.
		if (fileMd5 == null || localPath == null) {
			Toast.makeText(activity, activity.getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();
			activity.hideProgress();
		} else {
			activity.getApplication();
			final TeamManager tManager = IMClientApplication.getTeamManager();
			final Team team = activity.teamInfo;
			final TeamPhotoUploadResultCallback callback = new TeamPhotoUploadResultCallback(this);
			final HashMap params = new HashMap(2);
			// The remote path uses the hex MD5 itself, so team 42 gives teams/42/photos/<md5>.jpg.
			final String remotePath = "teams/" + team.getId() + "/photos/" + fileMd5 + ".jpg";
			ApiHelper.getInstance().addUpload("", fileMd5, null, remotePath, null, localPath, null,
					ApiHelper.UploadType.MD5, new PhotoUploadCallback(tManager, callback, params, team, fileMd5, remotePath));
		}
	}

	private Integer saveAndHashImage() {
		// Writes to a fresh file first, because the final name depends on the hash of the bytes
		// written.
		final File tempFile = AppStorage.getInstance().newImageFile();
		FileOutputStream fop;
		try {
			fop = new FileOutputStream(tempFile);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			// Returning here leaves fileMd5 and localPath null, which onPostExecute reports as a
			// failure.
			return null;
		}
		// Flush and close failures are only logged, so hashing still runs on whatever was written.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fop);
		try {
			fop.flush();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		try {
			fop.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// 用保存后文件的md5重新计算保存的文件名，并把文件重命名
		fileMd5 = HashUtils.md5OfFile(tempFile.getPath());
		// The local name is the MD5 of a re-encoding of the hash bytes. It therefore differs from
		// the remote name, which uses the hex hash directly.
		final String fileMd52 = new String(BinaryEncoder.encode(HashUtils.parseHex(fileMd5)));
		final File imageFile = AppStorage.getInstance().getImageFile(
				HashUtils.md5String(fileMd52) + ".jpg");
		tempFile.renameTo(imageFile);
		localPath = imageFile.getAbsolutePath();
		return null;
	}

	private void uploadImage() {
		if (fileMd5 == null || localPath == null) {
			Toast.makeText(activity, activity.getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();
			activity.hideProgress();
		} else {
			activity.getApplication();
			final TeamManager tManager = IMClientApplication.getTeamManager();
			final Team team = activity.teamInfo;
			final TeamPhotoUploadResultCallback callback = new TeamPhotoUploadResultCallback(this);
			final HashMap params = new HashMap(2);
			final String remotePath = "teams/" + team.getId() + "/photos/" + fileMd5 + ".jpg";
			ApiHelper.getInstance().addUpload("", fileMd5, null, remotePath, null, localPath, null,
					ApiHelper.UploadType.MD5, new PhotoUploadCallback(tManager, callback, params, team, fileMd5, remotePath));
		}
	}
}
