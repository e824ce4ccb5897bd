/*
 * An EditText that tells a listener when the back key arrives, before the input method handles it.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextEx extends EditText {

	private OnKeycodeBackListener keycodeBackListener;

	public OnKeycodeBackListener getOnKeycodeBackListener() {
		return keycodeBackListener;
	}

	public void setOnKeycodeBackListener(OnKeycodeBackListener keycodeBackListener) {
		this.keycodeBackListener = keycodeBackListener;
	}

	public EditTextEx(Context context) {
		super(context);
	}

	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnKeycodeBackListener {
		public void onKeycodeBack();
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Fires on every back key event, both down and up, and never consumes it: super still
		// handles the event afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (keycodeBackListener != null) {
				keycodeBackListener.onKeycodeBack();
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
