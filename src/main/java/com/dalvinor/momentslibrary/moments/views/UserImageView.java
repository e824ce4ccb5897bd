/*
 * Circular avatar view that loads a user's photo through ImageLoader and falls back to a default
 * image. setUserImage stores the user and loads its photo URL at once when the view has a size;
 * otherwise it sets a flag that onLayout uses to retry. loadImage skips a URL that is already
 * current. When the URL is empty or the loader sets no drawable, it shows the default resource,
 * scaled and cut to a circle and kept in BitmapCache when showCircle is on and showCircleBySelf is
 * off. The marker headimage_default records that the default is shown for an empty URL.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.User;
import com.beltatra.utils.BitmapCache;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

/**
 * 显示用户头像的圆形ImageView
 */
public class UserImageView extends BaseCircleImageView {

    private User user;
    private boolean pendingUser;
    public UserImageView(Context context) {
        super(context);
    }

    public UserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 默认头像资源
     */
    private int defaultImageResId = R.drawable.headimage_default;
    /**
     * imageUrl must be non-null; the loader key is Md5Util.md5 of md5Value.
     */
    public final void loadImage(String imageUrl, String md5Value) {
        boolean fileNotFound = false;
        if (imageUrl.length() > 0) {
            // A URL equal to the current one does nothing and leaves fileNotFound false, so the
            // default is not redrawn either.
            if (!getCurrentUrl().equals(imageUrl)) {
                setCurrentUrl(imageUrl);
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                boolean setDrawable = ImageLoader.getInstance().display(imageUrl, Md5Util.md5(md5Value), this, false);

                // A false return from display means no drawable was set now, so the default is
                // shown.
                if (!setDrawable) {
                    fileNotFound = true;
                }
            }
        }else {
            fileNotFound = true;
        }

        // Skipped when the default for an empty URL is already showing.
        if (fileNotFound && !getCurrentUrl().equals("headimage_default")) {
            if (imageUrl.length() == 0) {
                // Cancels any pending load for this view, so a late result cannot replace the
                // default.
                ImageLoader.getInstance().cancelLoad(this);
            }
            /**
             * 使用默认图片。 先采用缓存机制，如果为null则使用默认图片
             * */
            int defaultId = defaultImageResId;
            if (showCircle && !showCircleBySelf) {
                int width = getViewWidth();
                int height = getViewHeight();
                // The cached circle is looked up by resource id, view width and round value.
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(defaultId,
                        width, getRound());
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else {
                    // 缓存中没有, 将默认图缩放到控件大小并裁成圆形后放入缓存
                    Drawable defaultDrawable = getResources().getDrawable(
                            defaultId);
                    if (defaultDrawable != null && defaultDrawable instanceof BitmapDrawable) {
                        Bitmap defaultBitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
                        if (defaultBitmap != null) {
                            int defaultWidth = defaultBitmap.getWidth();
                            int defaultHeight = defaultBitmap.getHeight();
                            // Scaling is per axis: a 120x120 default in a 90x60 view scales by
                            // 0.75 and 0.5.
                            if (defaultWidth != width
                                    || defaultHeight != height) {
                                float widthScale = ((float) width)
                                        / defaultWidth;
                                float heightScale = ((float) height)
                                        / defaultHeight;
                                Matrix matrix = new Matrix();
                                matrix.postScale(widthScale, heightScale);
                                defaultBitmap = Bitmap.createBitmap(
                                        defaultBitmap, 0, 0, defaultWidth,
                                        defaultHeight, matrix, true);
                            }
                            Bitmap circleBitmap = createCircleBitmap(defaultBitmap);
                            BitmapCache bitmapCache = BitmapCache.getInstance();
                            String cacheKey = BitmapCache.createKey(defaultId, 0,
                                    width, getRound());
                            if (circleBitmap != null) {
                                // The put happens under the hardCache lock, so it does not run at
                                // the same time as other code that holds that lock.
                                synchronized (bitmapCache.hardCache) {
                                    bitmapCache.hardCache.put(cacheKey, circleBitmap);
                                }
                            }
                            setImageBitmap(circleBitmap);
                        }
                    } else {
                        setImageResource(defaultId);
                    }
                }
            } else {
                setImageResource(defaultId);
            }
            // The marker is set only for an empty URL; after a failed load, the URL stays current,
            // so a repeat call with it returns early.
            if (imageUrl.length() == 0) {
                setCurrentUrl("headimage_default");
            }
        }
    }

    public int getDefaultImageResId() {
        return defaultImageResId;
    }

    public void setDefaultImageResId(int defaultImageResId) {
        // Zero is ignored and the previous resource is kept.
        if (defaultImageResId != 0) {
            this.defaultImageResId = defaultImageResId;
        }
    }

    /**
     * Enables circle drawing before loading; a null user or photo gives an empty URL, which leads
     * to the default image.
     */
    public void setUserImage(User sender) {
        useDefaultRound = false;
        setShowCircle(true);
        this.user = sender;
        // Before the first layout the size is 0, so the load waits for onLayout.
        if (getViewWidth() != 0 && getViewHeight() != 0) {
            String photoUrl = user != null && user.getPhoto() != null ? user.getPhoto() : "";
            loadImage(photoUrl, Md5Util.md5(photoUrl));
        }else {
            pendingUser = true;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingUser) {
            // The flag is cleared before the retry; if the size is still 0, setUserImage sets it
            // again for the next layout.
            pendingUser = false;
            setUserImage(user);
        }
    }
}
