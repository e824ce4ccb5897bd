/*
 * Listens to the one retry started by FullImageLoadListener and shows the failure placeholder on
 * the page if the retry also fails; on success it does nothing.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.ImageDownloader;

final class FullImageRetryListener implements ImageDownloader.BitmapLoadListener {
    final FullImageLoadListener outer;

    FullImageRetryListener(final FullImageLoadListener outer) {
        this.outer = outer;
    }

	@Override
	public final Bitmap provideBitmap(final String url) {
		// Returning null supplies no bitmap for the URL.
		return null;
	}

	@Override
	public final void onLoaded(final boolean success, final Bitmap bm) {
		if (!success) {
			outer.holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
		}
	}
}
