package com.beltatra.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltatra.photoView.PhotoViewAttacher;
import com.beltatra.util.FileOpener;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows images full screen, one page each, to swipe between and pinch to zoom. A page shows its
 * local thumbnail until the image itself has loaded. A tap closes the browser; a long press or the
 * save button puts the current image in the gallery.
 */
public class ImageBrowserActivity extends Activity {
    public static final String EXTRA_IMAGES_URL = "imageBrowserImagesUrl";
    public static final String EXTRA_THUMBS_LOCAL_FILE = "imageBrowserThumbsLocalFile";
    public static final String EXTRA_DEFAULT_INDEX = "imageBrowserDefaultIndex";

    PhotoViewAttacher photoAttacher;
    View saveButton;
    private ViewPager pager;
    private final List<PageHolder> pages = new ArrayList<PageHolder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        pager = (ViewPager) findViewById(R.id.pager_image_browser);
        saveButton = findViewById(R.id.button_save_image);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentImage();
            }
        });
        // Either list may be missing; a page is made for each index of the longer one.
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGES_URL);
        ArrayList<String> thumbs = getIntent().getStringArrayListExtra(EXTRA_THUMBS_LOCAL_FILE);
        int count = Math.max(urls != null ? urls.size() : 0, thumbs != null ? thumbs.size() : 0);
        for (int i = 0; i < count; i++) {
            String url = urls != null && i < urls.size() ? urls.get(i) : null;
            String thumb = thumbs != null && i < thumbs.size() ? thumbs.get(i) : null;
            pages.add(new PageHolder(new BrowserItem(url, thumb)));
        }
        pager.setAdapter(new ViewPagerAdapter(this));
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_DEFAULT_INDEX, 0));
    }

    /**
     * Writes the shown bitmap of the current page to a file and adds it to the gallery.
     */
    private void saveCurrentImage() {
        if (pages.isEmpty()) {
            return;
        }
        PageHolder page = pages.get(pager.getCurrentItem());
        Drawable drawable = page.imageView != null ? page.imageView.getDrawable() : null;
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        String name = HashUtils.md5String(String.valueOf(page.item.getSource().getUrl())) + ".jpg";
        File file = AppStorage.getInstance().getReceiveFile(name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        FileOpener.saveToGallery(this, file.getPath());
        Toast.makeText(this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Where an image is loaded from. Only an image that has a local thumbnail to fall back on may
     * be tried again.
     */
    static final class ImageSource {
        final String url;
        final boolean retryable;

        ImageSource(String url, boolean retryable) {
            this.url = url;
            this.retryable = retryable;
        }

        String getUrl() {
            return url;
        }
    }

    static final class BrowserItem {
        private final ImageSource source;
        private final String thumbnailUrl;

        BrowserItem(String url, String thumbnailPath) {
            this.thumbnailUrl = thumbnailPath != null && new File(thumbnailPath).exists() ? "file://" + thumbnailPath : null;
            this.source = new ImageSource(url != null ? url : thumbnailUrl, url != null && thumbnailUrl != null);
        }

        ImageSource getSource() {
            return source;
        }

        String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }

    /**
     * One page: its image view, the spinner shown until the image has loaded, and its item.
     */
    final class PageHolder {
        final BrowserItem item;
        ImageView imageView;
        View loadingView;
        boolean loaded;

        PageHolder(BrowserItem item) {
            this.item = item;
        }

        void load() {
            if (item.getThumbnailUrl() != null) {
                ImageDownloader.getInstance().display(item.getThumbnailUrl(), null, null, false, new ThumbnailLoadListener(this));
            }
            if (item.getSource().getUrl() != null) {
                ImageDownloader.getInstance().display(item.getSource().getUrl(), null, imageView, false, new FullImageLoadListener(this));
            } else {
                loadingView.setVisibility(View.GONE);
                loaded = true;
            }
        }
    }

    final class ViewPagerAdapter extends PagerAdapter {
        final ImageBrowserActivity activity;

        ViewPagerAdapter(ImageBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder page = pages.get(position);
            FrameLayout layout = new FrameLayout(activity);
            page.imageView = new ImageView(activity);
            layout.addView(page.imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            page.loadingView = new ProgressBar(activity);
            layout.addView(page.loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            page.loaded = false;
            PhotoViewAttacher attacher = new PhotoViewAttacher(page.imageView);
            attacher.setOnViewTapListener(new TapToCloseListener(this));
            attacher.setOnLongClickListener(new LongPressSaveListener(this));
            container.addView(layout);
            page.load();
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageDownloader.cancelDisplay(pages.get(position).imageView);
            container.removeView((View) object);
        }
    }
}
