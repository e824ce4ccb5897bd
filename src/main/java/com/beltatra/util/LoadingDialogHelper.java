/*
 * Reference-counts requests for one shared loading dialog. showLoading creates the dialog lazily
 * and shows it on the first request, and each call increments showCount. hideLoading decrements
 * the count and dismisses the dialog when it reaches zero, so calls must come in matching pairs.
 */
package com.beltatra.util;

import android.app.Dialog;
import android.content.Context;

import com.beltatra.view.LoadingDialog;

import kxh.vstyle.cn.R;

/**
 * Loading 对话框帮助器
 */

public final class LoadingDialogHelper {

    public Dialog loadingDialog;
    public int showCount = 0;

    private void showLoading(Context context, String loadingMsg) {
        if (loadingDialog == null) {
            if (loadingMsg == null) {
                // The default message from resources is used only when the dialog is first
                // created; messages passed on later calls are ignored.
                loadingMsg = context.getString(R.string.please_waiting_process);
            }
            loadingDialog = LoadingDialog.create(context, loadingMsg);
        }

        // If the dialog was dismissed some other way, the count is reset so this call shows it
        // again.
        if (!loadingDialog.isShowing()) {
            showCount = 0;
        }
        if (showCount == 0) {
            loadingDialog.show();
        }
        ++showCount;
    }

    public final void hideLoading() {
        --showCount;
        if (showCount == 0) {
            loadingDialog.dismiss();
        }
    }
}
