/*
 * A WebView that reports each vertical scroll change to one optional callback, as a signed
 * difference between the new and old top positions.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

	public interface OnScrollChangedCallback {
		/**
		 * delta is positive when the top offset grows, for example from 100 to 140 gives 40, and
		 * negative when it shrinks.
		 */
		void onScrolled(int delta);
	}

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ObservableWebView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first, so the callback sees the view already updated.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedCallback != null){
			onScrollChangedCallback.onScrolled(t - oldt);
		}
	}

	private OnScrollChangedCallback onScrollChangedCallback;

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return onScrollChangedCallback;
	}

	/**
	 * Holds a single callback; setting a new one replaces the old one, and null stops the reports.
	 */
	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		this.onScrollChangedCallback = onScrollChangedCallback;
	}
}
