/*
 * Hides the soft keyboard from textArea's window when run; textArea must be assigned before this
 * is posted.
 */
package com.dalvinor.jinweexlib.component;

import com.taobao.weex.ui.view.WXEditText;

class HideKeyboardRunnable implements Runnable {
	WXTextAreaComponent textArea;
	@Override
	public void run() {
		textArea.inputMethodManager.hideSoftInputFromWindow(textArea.getHostView().getWindowToken(), 0);
	}
}
