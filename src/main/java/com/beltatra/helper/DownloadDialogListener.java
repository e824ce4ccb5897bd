/*
 * Passes download events, which UpdateManager's handler delivers on its looper thread, on to the
 * progress dialog. Progress moves the bar, while completion or failure clear the downloading flag
 * and close the dialog. The flag is cleared before dismiss because the dialog's DismissListener
 * treats a flag that is still set as a user cancel.
 */
package com.beltatra.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;

import kxh.vstyle.cn.R;

final class DownloadDialogListener implements UpdateManager.DownloadListener{

    final UpdateManager updateManager;

    final ProgressDialog dialog;

    final Activity activity;

    final IMClientApplication application;

    DownloadDialogListener(UpdateManager manager, ProgressDialog progressDialog, Activity ownerActivity, IMClientApplication app)
    {
        this.updateManager = manager;
        this.dialog = progressDialog;
        this.activity = ownerActivity;
        this.application = app;
    }

    public void onProgress(int percent)
    {
        // startDownload sets the dialog maximum to 100, so the percent value maps directly onto
        // the bar.
        this.dialog.setProgress(percent);
    }

    public void onDownloadFailed()
    {
        this.updateManager.downloading = false;
        this.dialog.dismiss();
        Toast.makeText(this.activity, this.application.getString(R.string.download_update_apk_fail), Toast.LENGTH_LONG).show();
        // A failed forced update reopens the check, which keeps the user blocked until an update
        // downloads.
        if (this.updateManager.isForceUpdate())
            this.updateManager.checkUpdate(this.activity, true);
    }

    public void onDownloadComplete()
    {
        // The flag is cleared first so the dismiss that follows is not taken as a cancellation.
        this.updateManager.downloading = false;
        this.dialog.dismiss();
    }
}
