/*
 * Lists the photo albums from the shared PhotoAlbumLoader and hands a chosen album to
 * PickerImageListActivity, whose result it passes back to its own caller. onCreate reads the
 * selection limit and the use-source flag from its intent, resets the loader's albums, thumbnails,
 * image paths and loaded flag, then calls loadAlbumList and binds the result to the list through
 * BucketAdapter. If there is at least one album, the first one opens at once without a slide
 * animation, so the user starts in the grid and reaches this list by going back. When the grid
 * returns RESULT_OK, its data intent becomes this activity's result and both screens close.
 */
package com.beltatra.utils.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.utils.photo.ImageLoader;
import com.dalvinor.momentslibrary.utils.photo.PhotoAlbum;
import com.dalvinor.momentslibrary.utils.photo.PhotoAlbumLoader;
import com.dalvinor.momentslibrary.utils.photo.PhotoItem;

import java.io.Serializable;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * Picker Image Activity
 */
public class PickerImageActivity extends Activity {

    /**
     * Intent extra key for the caller's selection limit, read in onCreate and passed on to every
     * grid this activity opens.
     */
    public static final String MAX_COUNT = "maxCount";
    /**
     * Intent extra key; when true, the flag is passed on so the grid hides its use-source-image
     * checkbox.
     */
    public static final String DISABLE_USE_SOURCE = "disableUseSource";
    private TextView titleView;
    private Button cancelButton;
    private ListView bucketList;
    private PhotoAlbumLoader photoManager;
    private List<PhotoAlbum> buckets;
    private BucketAdapter bucketAdapter;
    private int maxSelect;
    private boolean useSourceDisabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_picker);

        photoManager = PhotoAlbumLoader.getInstance();
        photoManager.init(getApplicationContext());

        titleView = (TextView) findViewById(R.id.textview_title);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        bucketList = (ListView) findViewById(R.id.listView_photo_buckets);

        titleView.setText(getString(R.string.title_activity_photo_picker));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Both the hasExtra check and the getIntExtra default fall back to the grid's limit of 10
        // when the caller sends no MAX_COUNT.
        maxSelect = PickerImageListActivity.MAX_SELECT_IMAGE_COUNT;
        if (getIntent().hasExtra(MAX_COUNT))
            maxSelect = getIntent().getIntExtra(MAX_COUNT, PickerImageListActivity.MAX_SELECT_IMAGE_COUNT);
        useSourceDisabled = getIntent().getBooleanExtra(DISABLE_USE_SOURCE, false);

        // The loader comes from getInstance and is shared, so its collections and loaded flag are
        // reset before loadAlbumList builds the list this screen shows.
        photoManager.albums.clear();
        photoManager.thumbnails.clear();
        photoManager.imagePaths.clear();
        photoManager.loaded = false;
        buckets = photoManager.loadAlbumList();
        setupAdapter();

        // A null or empty album list gives a count of 0, so nothing opens automatically; true
        // suppresses the slide animation for this first launch.
        if (bucketAdapter.getCount() > 0) {
            openBucket(0, true);
        }
    }

    /**
     * Repeats the reset-and-load steps from onCreate, but only replaces the buckets field; the
     * adapter keeps the list it was built with.
     */
    private void resetPhotoState() {
        photoManager.albums.clear();
        photoManager.thumbnails.clear();
        photoManager.imagePaths.clear();
        photoManager.loaded = false;
        buckets = photoManager.loadAlbumList();
    }

    private void setupAdapter() {
        bucketAdapter = new BucketAdapter(this, buckets);

        bucketList.setAdapter(bucketAdapter);
        bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBucket(position, false);
            }
        });
    }

    /**
     * position indexes buckets, so it must be a valid row; the album's image list is cast to
     * Serializable to travel as an extra, and b is true only for the automatic first open.
     */
    final void openBucket(int position, boolean b) {
        Intent intent = new Intent(this, PickerImageListActivity.class);
        intent.putExtra(PickerImageListActivity.EXTRA_BUCKET_NAME, buckets.get(position).bucketName);
        intent.putExtra(PickerImageListActivity.EXTRA_IMAGE_LIST, (Serializable) buckets.get(position).images);
        intent.putExtra(PickerImageListActivity.EXTRA_PICKER_MAX_COUNT,
                maxSelect);
        intent.putExtra(PickerImageListActivity.EXTRA_PICKER_DISABLE_USE_SOURCE,
                useSourceDisabled);
        startActivityForResult(intent, 0);

        if (!b) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 from the grid closes this list without setting a result of its own.
        if (resultCode == 1) {
            finish();
        }

        // The grid's intent, holding the chosen paths and the use-source flag, is returned
        // unchanged to whoever started this picker.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    public final class BucketAdapter extends BaseAdapter {

        List<PhotoAlbum> buckets;
        Activity activity;
        /**
         * getSimpleName on this inner class yields "BucketAdapter", which tags the log lines
         * below.
         */
        final String logTag = getClass().getSimpleName();
        ImageLoader imageLoader;
        /**
         * Rows are recycled, so a bitmap is applied only if params[0], treated as the image path,
         * still equals the view's tag; a late load for an album the row no longer shows is logged
         * and dropped.
         */
        ImageLoader.BitmapLoadCallback imageCallback = new ImageLoader.BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(ImageView imageView, Bitmap bmp,
                                      Object... params) {
                if (imageView != null && bmp != null) {
                    String path = (String) params[0];
                    if (path != null && path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bmp);
                    } else {
                        Log.e(logTag, "callback, bmp not match");
                    }
                } else {
                    Log.e(logTag, "callback, bmp null");
                }
            }
        };

        public BucketAdapter(Activity activity, List<PhotoAlbum> list) {
            this.activity = activity;
            buckets = list;
            // getBaseContext comes from the enclosing activity, not from the activity argument.
            imageLoader = new ImageLoader(getBaseContext());
        }

        // ================ Adapter Methods ================
        @Override
        public final int getCount() {
            return (buckets != null) ? buckets.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
            // Always returns null; callers take album data from buckets by position.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            BucketViewHolder holder;

            // A new row is inflated only when there is no view to recycle; the holder stored in
            // the tag saves the findViewById lookups on later reuse.
            if (convertView == null) {
                holder = new BucketViewHolder();
                convertView = View.inflate(activity,
                        R.layout.list_item_photo_picker_bucket, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                convertView.setTag(holder);
            } else {
                holder = (BucketViewHolder) convertView.getTag();
            }

            PhotoAlbum bucket = buckets.get(position);
            // Shows the album's count in parentheses, for example "(12)".
            holder.countView.setText("(" + bucket.count + ")");
            holder.nameView.setText(bucket.bucketName);

            // The bucket's first image is used as its cover
            if (bucket.images != null && bucket.images.size() > 0) {
                String thumbnailPath = bucket.images.get(0).thumbnailPath;
                String imagePath = bucket.images.get(0).imagePath;
                // The tag is set to the image path before loading, so imageCallback can tell
                // whether the result still belongs to this row.
                holder.thumbnail.setTag(imagePath);
                imageLoader.displayImage(holder.thumbnail, thumbnailPath, imagePath, imageCallback);
            } else {
                // Clearing both the tag and the bitmap keeps a recycled row from showing the
                // previous album's cover or accepting its late callback.
                holder.thumbnail.setTag(null);
                holder.thumbnail.setImageBitmap(null);
                Logger2.logError(logTag, "no images in bucket " + bucket.bucketName);
            }

            return convertView;
        }

        final class BucketViewHolder {
            ImageView thumbnail;
            TextView nameView;
            TextView countView;
        }
    }
}
