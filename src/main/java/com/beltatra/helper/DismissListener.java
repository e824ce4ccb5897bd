/*
 * Handles dismissal of the download progress dialog built in UpdateManager.startDownload. If a
 * download is still marked as running, it cancels it on the application's update manager and
 * detaches that manager's listener, so no further events reach the closed dialog. Under a forced
 * update it then reopens the update check, so the user cannot skip it.
 */
package com.beltatra.helper;

import android.app.Activity;
import android.content.DialogInterface;

import com.beltatra.app.IMClientApplication;

final class DismissListener implements DialogInterface.OnDismissListener {
    final UpdateManager updateManager;

    final IMClientApplication application;

    final Activity activity;

    DismissListener(UpdateManager manager, IMClientApplication app, Activity ownerActivity) {
        this.updateManager = manager;
        this.application = app;
        this.activity = ownerActivity;
    }

    public void onDismiss(DialogInterface dialog) {
        // Completion and failure both clear this flag before dismissing the dialog, so this branch
        // runs only when the user closes the dialog mid-download.
        if (this.updateManager.downloading) {
            UpdateManager appUpdateManager = IMClientApplication.getUpdateManager();
            appUpdateManager.cancelled = true;
            appUpdateManager.listener = null;
            this.updateManager.downloading = false;
            if (this.updateManager.isForceUpdate()) {
                // A manual check shows a loading dialog and reports failures with a toast.
                this.updateManager.checkUpdate(this.activity, true);
            }
        }
    }
}
