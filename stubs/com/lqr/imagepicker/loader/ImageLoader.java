/*
 * Stand-in for the image picker library's ImageLoader (com.lqr.imagepicker is not served): the
 * interface through which the picker has the app load its thumbnails.
 */
package com.lqr.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
