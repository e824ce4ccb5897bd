/*
 * Image-load callback for AlertMessageView thumbnails that keeps its view but supplies no bitmap,
 * because getBitmap returns null, and ignores the load result.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.graphics.Bitmap;

import com.dalvinor.momentslibrary.utils.ImageLoader;

final class ImageLoadCallback implements ImageLoader.LoadCallback {
    private final AlertMessageView alertView;
    ImageLoadCallback(AlertMessageView alertView) {
        this.alertView = alertView;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void onLoaded(final boolean success, final Bitmap bitmap) {
    }
}
