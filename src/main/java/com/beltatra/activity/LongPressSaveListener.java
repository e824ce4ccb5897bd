package com.beltatra.activity;

import android.view.View;

/**
 * A long press acts as a tap on the save button. Returning true consumes it.
 */
final class LongPressSaveListener implements View.OnLongClickListener {
    final ImageBrowserActivity.ViewPagerAdapter this$1;

    LongPressSaveListener(final ImageBrowserActivity.ViewPagerAdapter this$1) {
        this.this$1 = this$1;
    }

	@Override
	public final boolean onLongClick(final View v) {
		this$1.activity.saveButton.callOnClick();
		return true;
	}
}
