/*
 * An XWalkView that notifies one optional callback whenever its scroll position changes, without
 * passing any offsets. The listener must read the positions itself if it needs them.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.xwalk.core.XWalkView;

public class ObservableXWalkView extends XWalkView {

	public interface OnScrollChangedCallback {
		void onScrolled();
	}

	public ObservableXWalkView(Context context) {
		super(context);
	}

	public ObservableXWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Forwards the activity to the XWalkView constructor that accepts one.
	 */
	public ObservableXWalkView(Context context, Activity activity) {
		super(context, activity);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base handling runs before the callback is notified.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedCallback != null){
			onScrollChangedCallback.onScrolled();
		}
	}

	private OnScrollChangedCallback onScrollChangedCallback;

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return onScrollChangedCallback;
	}

	/**
	 * Holds one callback at a time, and null turns the notification off.
	 */
	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		this.onScrollChangedCallback = onScrollChangedCallback;
	}
}
