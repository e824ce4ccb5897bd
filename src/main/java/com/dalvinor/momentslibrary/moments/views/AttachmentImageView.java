/*
 * Shows one image attachment by loading its small-image URL through ImageLoader, with delayed
 * retries and a short fade-in once a load succeeds. setImage resolves the URL and, when it differs
 * from the URL already shown, resets the view and schedules retryTimer; the timer's run calls
 * reload, which starts the load unless that URL is already shown or already loading. currentUrl
 * holds the URL whose load succeeded and loadingUrl the one in flight, and the load callbacks move
 * the URL from one to the other. In single-image mode applyImageSize resizes both image views to
 * the picture's aspect ratio, while add mode switches to a fixed square size and shows the close
 * button.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.utils.DebouncedTask;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.util.Timer;
import java.util.TimerTask;

public class AttachmentImageView extends RelativeLayout {

    private ImageView closeButton, backImageView, imageView;
    private boolean addMode, singleImageMode;

    private ImageAttachment image;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * currentUrl is set only after a load succeeds, while loadingUrl is set when a load starts and
     * cleared to "" when its callback fires.
     */
    private String currentUrl, loadingUrl;

    private ListItemEvent listItemEvent;

    /**
     * Turns a null URL into "" so that the equals and equalsIgnoreCase checks in setImage and
     * reload can call methods on the result without a null check.
     */
    public String getCurrentUrl() {
        if (currentUrl == null) {
            currentUrl = "";
        }
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public AttachmentImageView(final Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_moments_attachment_image, this, true);

        backImageView = (ImageView) findViewById(R.id.image_view_back);
        imageView = (ImageView) findViewById(R.id.image_view);
        closeButton = (ImageView) findViewById(R.id.image_button);
        closeButton.setVisibility(View.GONE);
    }

    public void setOnClickCloseButtonListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setSingleImageMode(boolean singleImageMode) {
        this.singleImageMode = singleImageMode;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise the same LayoutParams object, sized from
     * attachment_add_size or attachment_image_size, is applied to both the front and back image
     * views.
     */
    public void setAddMode(boolean addMode) {
        if (this.addMode != addMode) {
            this.addMode = addMode;
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = getResources().getDimensionPixelOffset(addMode ? R.dimen.attachment_add_size : R.dimen.attachment_image_size);
            params.height = params.width;
            imageView.setLayoutParams(params);
            backImageView.setLayoutParams(params);
            closeButton.setVisibility(addMode ? View.VISIBLE : View.GONE);
        }
    }

    public ImageAttachment getImage() {
        return this.image;
    }

    /**
     * A null image cancels the pending load and retry but leaves the current bitmap and currentUrl
     * in place. An image with no file clears the view to transparent.
     */
    public void setImage(final ImageAttachment image) {
        if (image == null) {
            ImageLoader.getInstance().cancelLoad(this.imageView);
            retryTimer.cancel();
            this.image = null;
        } else {
            this.image = image;
            if (image.file == null) {
                this.imageView.setImageResource(android.R.color.transparent);
                setCurrentUrl("");
                loadingUrl = "";

                ImageLoader.getInstance().cancelLoad(this.imageView);
            } else {

                // Sizes the view from the known dimensions before any bitmap arrives, so the tile
                // does not jump once the load finishes.
                if (singleImageMode && image.width > 0 && image.height > 0) {
                    applyImageSize(image.width, image.height);
                }

                String url = MomentsApi.getInstance().getSmallImageUrl(image.file);

                // Only a changed URL restarts loading. The reset of retryCount here is the only
                // place the retry budget is refilled.
                if (!getCurrentUrl().equals(url)) {
                    getClass().getName();
                    Logger2.shutdown();
                    setCurrentUrl("");
                    loadingUrl = "";
                    retryCount = 0;

                    this.imageView.setImageResource(R.color.transparent);
                    ImageLoader.getInstance().cancelLoad(this.imageView);
                    retryTimer.cancel();
                    // The reload is delayed by 500 ms when the listener's onItemClick() returns
                    // true, and by 100 ms otherwise.
                    retryTimer.schedule(listItemEvent != null && listItemEvent.onItemClick() ? 500 : 100);
                }
            }
        }
    }

    /**
     * Every schedule call in this class comes right after cancel(), so only the latest scheduled
     * reload remains pending.
     */
    private DebouncedTask retryTimer = new DebouncedTask() {

        @Override
        protected void run() {
            reload();
        }
    };

    private int retryCount = 0;

    /**
     * For message 1, any Timer and TimerTask still held are cancelled and dropped before
     * reloading, so they cannot fire another reload later.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (timerTask != null) {
                        timerTask.cancel();
                        timerTask = null;
                    }
                    reload();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Requires image and image.file to be non-null, because the URL is built from image.file with
     * no check. When the listener's onItemLongClick() returns false, reload clears currentUrl and
     * stops, so a later reload can start the load again.
     */
    public void reload() {
        if (listItemEvent != null && !listItemEvent.onItemLongClick()) {
            setCurrentUrl("");
            return;
        }

        final String url = MomentsApi.getInstance().getSmallImageUrl(image.file);

        if (url != null && url.equalsIgnoreCase(getCurrentUrl())) {
            return;
        }

        // Clearing currentUrl here means a URL that differs from the one shown is treated as not
        // loaded until its callback sets it again.
        setCurrentUrl("");

        // If this URL is already in flight, its callback will finish the job, so no second load is
        // started.
        if (loadingUrl != null && loadingUrl.equalsIgnoreCase(url)) {
            return;
        }

        loadingUrl = url;
        if (singleImageMode) {
            if (image.width > 0 && image.height > 0) {
                applyImageSize(image.width, image.height);
            }

            ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
            imageView.clearAnimation();
            final ImageAttachment target = image;
            // In single-image mode no target view is passed, so the callback sets the bitmap
            // itself and can resize the view to the bitmap first.
            ImageLoader.getInstance().display(url, Md5Util.md5(image.file), null, true, new ImageLoader.LoadCallback() {

                @Override
                public Bitmap getBitmap() {
                    return null;
                }

                @Override
                public void onLoaded(boolean success, Bitmap bitmap) {
                    // The view can be given a different attachment while the load is running.
                    // Results whose file does not match the current image are dropped.
                    if (image == null || !target.file.equals(image.file)) {
                        return;
                    }
                    loadingUrl = "";
                    if (success) {
                        if (bitmap != null) {
                            // When the attachment has no stored size, the bitmap's size is written
                            // back into it so that later setImage calls can size the view in
                            // advance.
                            if (image.width == 0 || image.height == 0) {
                                image.width = bitmap.getWidth();
                                image.height = bitmap.getHeight();
                                applyImageSize(bitmap.getWidth(), bitmap.getHeight());
                            }
                            imageView.clearAnimation();
                            imageView.setImageBitmap(bitmap);
                            setCurrentUrl(url);
                            startFadeIn();
                        }
                    } else {
                        // retryCount runs from 0 to 4 before each retry, giving at most five
                        // retries 500 ms apart, each going through retryTimer and reload.
                        if (retryCount < 5) {
                            getClass().getName();
                            new StringBuilder("retry download image times = ").append(retryCount);
                            Logger2.shutdown();
                            retryCount++;
                            retryTimer.cancel();
                            retryTimer.schedule(500);
                        }
                    }
                }
            });

        } else {
            ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
            imageView.clearAnimation();
            // Here ImageLoader draws straight into imageView, and this callback has no
            // stale-attachment check, unlike the single-image one.
            ImageLoader.getInstance().display(url, Md5Util.md5(image.file), imageView, true, new ImageLoader.LoadCallback() {

                @Override
                public Bitmap getBitmap() {
                    return null;
                }

                @Override
                public void onLoaded(boolean success, Bitmap bitmap) {
                    loadingUrl = "";
                    if (success) {
                        setCurrentUrl(url);
                        startFadeIn();
                    } else {
                        if (retryCount < 5) {
                            retryCount++;
                            retryTimer.cancel();
                            retryTimer.schedule(500);
                        }
                    }
                }
            });
        }
    }

    /**
     * Skipped in add mode. Otherwise the alpha goes from 0 to 1 over 100 ms, and fillAfter keeps
     * the final frame.
     */
    public final void startFadeIn() {
        if (addMode) {
            return;
        }

        Animation animation = new AlphaAnimation(0f, 1f);

        animation.setFillAfter(true);
        animation.setDuration(100);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                imageView.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        imageView.clearAnimation();
        imageView.startAnimation(animation);
    }

    /**
     * The base width is twice attachment_image_size, written S below. For 100×300, h/w is 3 (more
     * than 2), giving 2S×4S with centre crop. For 600×200, w/h is 3 (more than 2.5), giving 2.5S×S
     * with centre crop. For 400×300, neither limit applies, giving 2S×1.5S stretched with FIT_XY.
     */
    public final void applyImageSize(int imageWidth, int imageHeight) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.attachment_image_size) * 2;
        float ratio = imageHeight / (float) imageWidth;
        if (ratio > 2) {
            params.height = (int) (params.width * 2.0f);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            ratio = imageWidth / (float) imageHeight;
            if (ratio > 2.5) {
                params.height = getResources().getDimensionPixelOffset(R.dimen.attachment_image_size);
                params.width = (int) (params.height * 2.5f);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                params.height = (int) (params.width * (imageHeight / (float) imageWidth));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
        backImageView.setLayoutParams(params);
        imageView.setLayoutParams(params);
    }

    public ListItemEvent getOnListItemEvent() {
        return listItemEvent;
    }

    public void setOnListItemEvent(ListItemEvent event) {

        this.listItemEvent = event;
    }

}
