/*
 * Weex textarea that, when focusOnShow is true, takes focus and opens the soft keyboard once its
 * view exists. This happens on the first finished layout, or right away if the prop arrives after
 * that layout.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.Textarea;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class WXTextAreaComponent extends Textarea {
	/**
	 * Set on the first onFinishLayout, so later layouts never refocus the field.
	 */
	private boolean layoutDone = false;
	private boolean focusOnShow = false;
	/**
	 * Fetched at construction; HideKeyboardRunnable in this package reads it too.
	 */
	final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	public WXTextAreaComponent(WXSDKInstance instance, WXDomObject node, WXVContainer parent, boolean lazy) {
		super(instance, node, parent, lazy);
	}

	/**
	 * Posts the show request 16 ms later rather than now; returns false without posting when there
	 * is no host view.
	 */
	private boolean showKeyboard() {
		if (getHostView() == null) {
			return false;
		}

		getHostView().postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(getHostView(), InputMethodManager.SHOW_IMPLICIT);
			}
		}, 16);

		return true;
	}

	@Override
	protected void onFinishLayout() {
		super.onFinishLayout();
		if (!layoutDone) {
			layoutDone = true;
			if (focusOnShow) {

				EditText editInput = getHostView();

				editInput.setFocusable(true);
				editInput.requestFocus();
				editInput.setFocusableInTouchMode(true);

				showKeyboard();
			}
		}
	}

	/**
	 * Before the first layout this only records the flag for onFinishLayout; passing false never
	 * clears existing focus.
	 */
	@WXComponentProp(name = "focusOnShow")
	public void setFocusOnShow(boolean focusOnShow) {
		this.focusOnShow = focusOnShow;

		if (layoutDone) {
			if (focusOnShow) {
				EditText editInput = getHostView();

				editInput.setFocusable(true);
				editInput.requestFocus();
				editInput.setFocusableInTouchMode(true);

				showKeyboard();
			}
		}
	}
}
