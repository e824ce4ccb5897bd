/*
 * Asks for one line of text under a title in a password-masked field. OK dismisses the dialog and
 * passes the text to InputListener; Cancel only dismisses. The keyboard is forced open when the
 * dialog is created.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public final class InputDialog extends Dialog implements View.OnClickListener {
    public interface InputListener {
        void onSubmit(String text);
    }

    private InputListener callback;
    private boolean passwordMode;
    private EditText inputField;
    private Button okButton;
    private Button cancelButton;
    private Context context;
    private String title;
    private TextView titleText;

    public InputDialog(Context argContext, String title, InputListener callback) {
        super(argContext, R.style.testVoiceDialog);
        this.context = argContext;
        this.title = title;
        // Only the constructor sets this flag, and it is always true, so onCreate always masks the
        // input.
        this.passwordMode = true;
        this.callback = callback;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        titleText = (TextView) findViewById(R.id.text_input_title);
        titleText.setText(title);
        inputField = (EditText) findViewById(R.id.edit_input);
        if (passwordMode) {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Focuses the field and forces the soft keyboard open as soon as the dialog is built.
        focusInput(inputField);
    }

    @Override
    public final void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        }

        if (v == okButton) {
            // Dismissing first is harmless, because the text is read afterwards from the field,
            // which is still referenced.
            dismiss();
            if (callback != null) {
                callback.onSubmit(inputField.getText().toString());
            }
        }
    }

    /**
     * Calls both showSoftInput and toggleSoftInput with SHOW_FORCED, so the keyboard stays up
     * until it is explicitly hidden.
     */
    private static void focusInput(EditText v) {
        v.setFocusable(true);
        v.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
