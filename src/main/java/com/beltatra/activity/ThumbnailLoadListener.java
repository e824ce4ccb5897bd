/*
 * Shows a page's thumbnail while its full-size image is still loading.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.ImageDownloader;

final class ThumbnailLoadListener implements ImageDownloader.BitmapLoadListener {
    final ImageBrowserActivity.PageHolder holder;

    ThumbnailLoadListener(final ImageBrowserActivity.PageHolder holder) {
        this.holder = holder;
    }

	@Override
	public final Bitmap provideBitmap(final String url) {
		return null;
	}

	@Override
	public final void onLoaded(final boolean success, final Bitmap bm) {
		// Skipped once the full-image listener has set loaded, so a late thumbnail never
		// overwrites the full image or the failure placeholder.
		if (success && !holder.loaded) {
			holder.imageView.setImageBitmap(bm);
		}
	}
}
