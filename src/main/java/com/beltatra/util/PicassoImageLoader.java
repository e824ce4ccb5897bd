package com.beltatra.util;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lqr.imagepicker.loader.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import kxh.vstyle.cn.R;

/**
 * ImagePicker
 */
public final class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {

        // RequestCreator fields are set directly. Each step repeats the precondition and message
        // of the matching builder call (placeholder, error, centerInside).
        RequestCreator creator = Picasso
                .with(activity)
                .load(Uri.fromFile(new File(path)));
        // placeholder
        if (!creator.setPlaceholder) {
            throw new IllegalStateException("Already explicitly declared as no placeholder.");
        }
        if (creator.placeholderDrawable != null) {
            throw new IllegalStateException("Placeholder image already set.");
        }
        // The same default image is used for both the placeholder and the error image.
        creator.placeholderResId = R.mipmap.default_image;
        // error image
        if (creator.errorDrawable != null) {
            throw new IllegalStateException("Error image already set.");
        }
        creator.errorResId = R.mipmap.default_image;
        RequestCreator resized = creator.resize(width, height);
        // center inside
        Request.Builder data = resized.data;
        if (data.centerCrop) {
            throw new IllegalStateException("Center inside can not be used after calling centerCrop");
        }
        // centerInside is set after resize, because Picasso needs a target size for it.
        data.centerInside = true;
        resized.into(imageView, null);
    }

    /**
     * Picasso keeps its own memory cache, so nothing is cleared here.
     */
    @Override
    public void clearMemoryCache() {
    }
}
