/*
 * Closes the image browser on a tap, but only while the activity's photoAttacher is null;
 * otherwise the tap is ignored.
 */
package com.beltatra.activity;

import com.beltatra.photoView.PhotoViewAttacher;

final class TapToCloseListener implements PhotoViewAttacher.OnViewTapListener {
    final ImageBrowserActivity.ViewPagerAdapter adapter;

    TapToCloseListener(final ImageBrowserActivity.ViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

	@Override
	public final void onViewTap() {
		if (adapter.activity.photoAttacher == null) {
			adapter.activity.finish();
		}
	}
}
