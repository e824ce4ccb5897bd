/*
 * Shows a web page as a popup in two steps. The static show call launches this activity with the
 * URL and window size. Once started, this activity waits 250 ms and then launches
 * TransparentWebViewActivity with the same extras for a result. When that child returns, this
 * activity finishes with no transition. A weak static reference to the live instance lets show
 * refuse a second popup while one exists.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.beltatra.utils.DelayedTask;

import java.lang.ref.WeakReference;

public class PopupWebViewActivity extends BaseFragmentActivity {
	private static WeakReference<PopupWebViewActivity> currentInstance;

	public static boolean show(final Context context, final String url, final int windowWidth, final int windowHeight) {
		// Returns false without launching while an instance is alive. onCreate sets the reference
		// and onDestroy clears it.
		if (currentInstance != null && currentInstance.get() != null) {
			return false;
		}
		final Intent intent = new Intent(context, PopupWebViewActivity.class);
		final Bundle bundle = new Bundle();
		// A null or empty URL is left out of the bundle, so the child is later handed a null URL.
		if (url != null && url.length() > 0) {
			bundle.putString("webViewUrl", url);
		}
		bundle.putInt("webViewWidth", windowWidth);
		bundle.putInt("webViewHeight", windowHeight);
		intent.putExtras(bundle);
		// The context must be an Activity, because the transition call after this casts it.
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.fade_short, R.anim.hold_short);
		return true;
	}

	@Override
	protected final void setupIntentFilter(final IntentFilter intentFilter) {
	}

	@Override
	protected final void handleBroadcast(final Intent intent) {
	}

	@Override
	protected final void onDelayExpired() {
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code and any result close the popup, so the child returning is what ends it.
		finish();
		overridePendingTransition(-1, -1);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_web_view);
		currentInstance = new WeakReference<PopupWebViewActivity>(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentInstance = null;
	}

	/**
	 * Keeps the child from being relaunched on every onStart, such as when the child itself
	 * returns. Only a new instance resets it.
	 */
	private boolean started2 = false;

	@Override
	protected void onStart() {
		super.onStart();
		if (!started2) {
			started2 = true;
			new DelayedTask() {
				@Override
				protected final void onDelayExpired() {
					final Intent intent = new Intent(PopupWebViewActivity.this, TransparentWebViewActivity.class);
					final Bundle bundle = new Bundle();
					bundle.putString("webViewUrl", getIntent().getStringExtra("webViewUrl"));
					bundle.putInt("webViewWidth", getIntent().getIntExtra("webViewWidth", 0));
					bundle.putInt("webViewHeight", getIntent().getIntExtra("webViewHeight", 0));
					intent.putExtras(bundle);
					startActivityForResult(intent, 999);
					overridePendingTransition(-1, -1);
				}
			}.schedule(250);
		}
	}
}
