/*
 * Shows a full-width bottom reply box with an EditText and OK and Cancel buttons. It forces the
 * soft keyboard open on create. Each exit path (either button or the first back press) hides the
 * keyboard before dismissing. The optional button listeners run before the dialog closes, while
 * inputText still holds the typed text.
 */
package com.beltatra.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import kxh.vstyle.cn.R;

public final class ReplyDialog extends Dialog implements View.OnClickListener {

    public ReplyDialog(Context context) {
        // Must be an Activity, because onCreate casts it to inflate the layout.
        super(context, R.style.bottomDialog);
        this.context = context;
    }

    View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private View.OnClickListener getOkListener() {
        return okListener;
    }
    private void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }
    private View.OnClickListener getCancelListener() {
        return cancelListener;
    }
    private void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_reply, null);
        setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputText = (EditText) view.findViewById(R.id.editText);
        okButton = (Button) view.findViewById(R.id.button_ok);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Forces the keyboard open for the reply field when the dialog is created.
        InputMethodManager inputManager = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(inputText, InputMethodManager.SHOW_FORCED);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back event acts, because repeats are skipped. Returning false
                // lets the default back handling run too.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    hideKeyboardAndDismiss();
                }
                return false;
            }
        });
    }

    /**
     * The keyboard is hidden using the field's window token while the window is still attached,
     * before dismiss removes it.
     */
    private void hideKeyboardAndDismiss() {
        InputMethodManager inputManager = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        dismiss();
    }

    @Override
    protected final void onStart() {
        super.onStart();
    }

    private Button cancelButton;
    private Button okButton;
    EditText inputText;
    private Context context;

    private String getInputText() {
        // Returns an empty string rather than null when the field has no text.
        return inputText.getText() == null ? "" : inputText.getText().toString();
    }

    @Override
    public final void onClick(View v) {
        // The listener runs first, so it can still read inputText before the dialog and keyboard
        // close.
        if (v == cancelButton) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
            hideKeyboardAndDismiss();
        }

        if (v == okButton) {
            if (okListener != null) {
                okListener.onClick(v);
            }
            hideKeyboardAndDismiss();
        }
    }
}
