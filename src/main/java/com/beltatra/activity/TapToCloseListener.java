package com.beltatra.activity;

import com.beltatra.photoView.PhotoViewAttacher;

/**
 * A single tap on a page closes the browser, but only while photoAttacher is null.
 */
final class TapToCloseListener implements PhotoViewAttacher.OnViewTapListener {
    final ImageBrowserActivity.ViewPagerAdapter this$1;

    TapToCloseListener(final ImageBrowserActivity.ViewPagerAdapter this$1) {
        this.this$1 = this$1;
    }

	@Override
	public final void onViewTap() {
		if (this$1.activity.photoAttacher == null) {
			this$1.activity.finish();
		}
	}
}
