package com.beltatra.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.ImageDownloader;

final class FullImageLoadListener implements ImageDownloader.BitmapLoadListener {
    final ImageBrowserActivity.PageHolder this$2;

    FullImageLoadListener(final ImageBrowserActivity.PageHolder this$2) {
        this.this$2 = this$2;
    }

	@Override
	public final Bitmap provideBitmap(final String url) {
		return null;
	}

	/**
	 * Result of the page's main image load. Large bitmaps switch the view to a software layer when
	 * needsSoftwareLayer says so for their size.
	 */
	@Override
	public final void onLoaded(final boolean success, final Bitmap bm) {
	    if (success && bm != null) {
	        if (BitmapUtils.needsSoftwareLayer(bm.getWidth(), bm.getHeight())) {
	            this$2.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        }
			this$2.imageView.setImageBitmap(bm);
		} else {
	        // Retryable sources get exactly one more attempt using the thumbnail and source URLs.
	        // Other sources show the fail placeholder.
	        if (this$2.item.getSource().retryable) {
	            ImageDownloader.getInstance().display(
	            		this$2.item.getThumbnailUrl(),
	            		this$2.item.getSource().getUrl(),
	                    this$2.imageView, false, new FullImageRetryListener(this));
	        } else {
	            this$2.imageView.setImageResource(R.drawable.photo_placeholder_fail);
	        }
	    }
        // The spinner hides and loaded becomes true even on failure or while the retry runs. This
        // also stops ThumbnailLoadListener from drawing a bitmap later.
        this$2.loadingView.setVisibility(View.GONE);
        this$2.loaded = true;
    }
}
