/*
 * Adapts Picasso to the image picker's ImageLoader interface, loading local files by path into
 * ImageViews.
 */
package com.beltatra.util;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lqr.imagepicker.loader.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;

import kxh.vstyle.cn.R;

/**
 * ImagePicker
 */
public final class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {

        // The path is wrapped as a file Uri, and the same default image serves as placeholder and
        // error image. The image is resized to the requested bounds with centerInside, which keeps
        // its aspect ratio, and no callback is passed.
        Picasso.with(activity)
                .load(Uri.fromFile(new File(path)))
                .placeholder(R.mipmap.default_image)
                .error(R.mipmap.default_image)
                .resize(width, height)
                .centerInside()
                .into(imageView, null);
    }

    @Override
    public void clearMemoryCache() {
    }
}
