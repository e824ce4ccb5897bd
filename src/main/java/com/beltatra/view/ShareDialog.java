/*
 * Previews a share with a title, a summary and an image loaded from link, plus a comment field. OK
 * dismisses the dialog and passes the typed comment to ShareListener; Cancel only dismisses.
 * Unlike InputDialog, onCreate does not focus the field or open the keyboard.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public final class ShareDialog extends Dialog implements View.OnClickListener {
    public interface ShareListener {
        void onSubmit(String text);
    }

    private ShareListener callback;
    private EditText inputField;
    private Button okButton;
    private Button cancelButton;
    private Context context;
    private String title;
    private String link, summary;
    private TextView titleText;
    private TextView summaryText;
    private URLImageView linkImage;

    /**
     * The arguments come in the order title, summary, link, and each is kept until onCreate binds
     * it to its view.
     */
    public ShareDialog(Context argContext, String title, String summary, String link, ShareListener callback) {
        super(argContext, R.style.testVoiceDialog);
        this.context = argContext;
        this.title = title;
        this.link = link;
        this.summary = summary;
        this.callback = callback;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        titleText = (TextView) findViewById(R.id.text_view_title);
        summaryText = (TextView) findViewById(R.id.text_view_summary);
        linkImage = (URLImageView) findViewById(R.id.image_link);
        titleText.setText(title);
        summaryText.setText(summary);
        // Centre-crop fills the image view without distortion, trimming any overflow.
        linkImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // link is used as the image source URL for the preview.
        linkImage.setImageUrl(link);
        inputField = (EditText) findViewById(R.id.edit_input);
        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

    }

    @Override
    public final void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        }

        if (v == okButton) {
            // Dismissing first is harmless, because the comment is read afterwards from the field,
            // which is still referenced.
            dismiss();
            if (callback != null) {
                callback.onSubmit(inputField.getText().toString());
            }
        }
    }

    private static void focusInput(EditText v) {
        v.setFocusable(true);
        v.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
