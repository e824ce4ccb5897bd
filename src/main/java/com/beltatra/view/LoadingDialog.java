/*
 * Instances come only from create, because the constructor is private; create builds the view and
 * turns off back-key cancel. AudioRecordDialog's Done path obtains its upload spinner this way.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kxh.vstyle.cn.R;

/**
 * A non-cancelable dialog showing a progress spinner and a message.
 */
public final class LoadingDialog extends Dialog {
    private TextView messageText;
    private ProgressBar spinner;

    private LoadingDialog(Context argContext, String message) {
        super(argContext, R.style.loading_dialog);
        LayoutInflater inflater = LayoutInflater.from(argContext);
        View v = inflater.inflate(R.layout.dialog_loading, null);
        // The content is the dialog_view container found inside the inflated layout, not the
        // inflated root itself.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);

        messageText = (TextView) v.findViewById(R.id.textView_loading);
        spinner = (ProgressBar) v.findViewById(R.id.progressBar);
        // With a null message, the layout's own default text is kept.
        if (message != null) {
            messageText.setText(message);
        }

        // Wrap-content sizing keeps the dialog as small as the spinner and message.
        setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final void setMessage(String message) {
        messageText.setText(message);
    }

    @SuppressWarnings("unused")
    private void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    public static LoadingDialog create(Context argContext, String message) {
        LoadingDialog dialog = new LoadingDialog(argContext, message);
        // Without this, the back key could close the dialog while the work it covers is still
        // running.
        dialog.setCancelable(false);
        return dialog;
    }
}
