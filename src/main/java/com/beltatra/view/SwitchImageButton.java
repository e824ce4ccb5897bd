/*
 * Shows one of two image resources according to an off/on status, swapping the drawable each time
 * setStatus or toggleStatus runs. The images must be set before setStatus, which applies the
 * resource only at that moment; status is null until first set, and toggling from null yields on.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class SwitchImageButton extends AppCompatImageButton {

	public enum SwitchStatus {
		off, on
	}

	private SwitchStatus status;
	private int onImageRes;
	private int offImageRes;

	public SwitchImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SwitchImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchImageButton(Context context) {
		super(context);
	}

	public void setOffImage(int resId) {
		offImageRes = resId;
	}

	public void setOnImage(int resId) {
		onImageRes = resId;
	}

	private int getOffImage() {
		return offImageRes;
	}

	private int getOnImage() {
		return onImageRes;
	}

	public void setStatus(SwitchStatus s) {
		this.status = s;
		// An unset resource id stays 0 here and is passed to setImageResource as is.
		setImageResource(s == SwitchStatus.on ? onImageRes : offImageRes);
	}

	public SwitchStatus getStatus() {
		return status;
	}

	public final void toggleStatus() {
		setStatus(status == SwitchStatus.on ? SwitchStatus.off : SwitchStatus.on);
	}
}
