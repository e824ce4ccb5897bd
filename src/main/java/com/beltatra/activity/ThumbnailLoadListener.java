package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.ImageDownloader;

/**
 * Shows the early bitmap only while the page is not yet loaded, so a late result never replaces
 * the final image.
 */
final class ThumbnailLoadListener implements ImageDownloader.BitmapLoadListener {
    final ImageBrowserActivity.PageHolder this$2;

    ThumbnailLoadListener(final ImageBrowserActivity.PageHolder this$2) {
        this.this$2 = this$2;
    }

	@Override
	public final Bitmap provideBitmap(final String url) {
		return null;
	}

	@Override
	public final void onLoaded(final boolean success, final Bitmap bm) {
		if (success && !this$2.loaded) {
			this$2.imageView.setImageBitmap(bm);
		}
	}
}
