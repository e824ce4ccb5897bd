/*
 * Makes a long press on an image page act like tapping the browser's save button, and consumes the
 * press by returning true.
 */
package com.beltatra.activity;

import android.view.View;

final class LongPressSaveListener implements View.OnLongClickListener {
    final ImageBrowserActivity.ViewPagerAdapter adapter;

    LongPressSaveListener(final ImageBrowserActivity.ViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

	@Override
	public final boolean onLongClick(final View v) {
		adapter.activity.saveButton.callOnClick();
		return true;
	}
}
