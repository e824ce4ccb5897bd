/*
 * Handles the result of loading a full-size image into one image-browser page: it shows the
 * bitmap, retries once from the thumbnail and source URLs, or shows a failure placeholder.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.ImageDownloader;

final class FullImageLoadListener implements ImageDownloader.BitmapLoadListener {
    final ImageBrowserActivity.PageHolder holder;

    FullImageLoadListener(final ImageBrowserActivity.PageHolder holder) {
        this.holder = holder;
    }

	@Override
	public final Bitmap provideBitmap(final String url) {
		return null;
	}

	@Override
	public final void onLoaded(final boolean success, final Bitmap bm) {
	    if (success && bm != null) {
	        // BitmapUtils decides from the width and height whether the view must switch to a
	        // software layer before the bitmap is shown.
	        if (BitmapUtils.needsSoftwareLayer(bm.getWidth(), bm.getHeight())) {
	            holder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        }
			holder.imageView.setImageBitmap(bm);
		} else {
	        // The single retry goes through FullImageRetryListener, which only reacts if the retry
	        // fails too. A source that is not retryable fails straight to the placeholder.
	        if (holder.item.getSource().retryable) {
	            ImageDownloader.getInstance().display(
	            		holder.item.getThumbnailUrl(),
	            		holder.item.getSource().getUrl(),
	                    holder.imageView, false, new FullImageRetryListener(this));
	        } else {
	            holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
	        }
	    }
        // The spinner hides and loaded becomes true even on failure or while the retry runs. This
        // also stops ThumbnailLoadListener from drawing a bitmap later.
        holder.loadingView.setVisibility(View.GONE);
        holder.loaded = true;
    }
}
