package com.dalvinor.momentslibrary.utils.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;

import java.io.Serializable;
import java.util.List;

/**
 * Lists the device's photo albums. The first album opens at once in PhotoPickerListActivity; the
 * picks it returns (RESULT_OK, "photoPickerList") go back to this screen's caller. Extras:
 * "maxCount" (default 10) and "disableUseSource".
 */
public class PhotoPickerActivity extends Activity {
    private List<PhotoAlbum> albums;
    private int maxCount;
    private boolean disableUseSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        maxCount = getIntent().getIntExtra("maxCount", 10);
        disableUseSource = getIntent().getBooleanExtra("disableUseSource", false);
        ((TextView) findViewById(R.id.textview_title)).setText(R.string.title_activity_photo_picker);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The loader is shared, so what an earlier picker loaded is dropped first.
        PhotoAlbumLoader loader = PhotoAlbumLoader.getInstance();
        loader.init(getApplicationContext());
        loader.albums.clear();
        loader.thumbnails.clear();
        loader.imagePaths.clear();
        loader.loaded = false;
        albums = loader.loadAlbumList();

        final ImageLoader imageLoader = new ImageLoader(getBaseContext());
        final ImageLoader.BitmapLoadCallback callback = new ImageLoader.BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
                // A recycled row may show another album by now.
                if (imageView != null && bitmap != null && params[0] != null && params[0].equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        ListView listView = (ListView) findViewById(R.id.listView_photo_buckets);
        listView.setAdapter(new ArrayAdapter<PhotoAlbum>(this, 0, albums) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.list_item_photo_picker_bucket, null);
                }
                PhotoAlbum album = getItem(position);
                ((TextView) convertView.findViewById(R.id.name)).setText(album.bucketName);
                ((TextView) convertView.findViewById(R.id.count)).setText("(" + album.count + ")");
                ImageView cover = (ImageView) convertView.findViewById(R.id.image);
                cover.setImageBitmap(null);
                if (album.images.size() > 0) {
                    PhotoItem first = album.images.get(0);
                    cover.setTag(first.imagePath);
                    imageLoader.displayImage(cover, first.thumbnailPath, first.imagePath, callback);
                }
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAlbum(position);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        if (savedInstanceState == null && albums.size() > 0) {
            openAlbum(0);
        }
    }

    private void openAlbum(int position) {
        Intent intent = new Intent(this, PhotoPickerListActivity.class);
        intent.putExtra("photoPickerBucketName", albums.get(position).bucketName);
        intent.putExtra("photoPickerImageList", (Serializable) albums.get(position).images);
        intent.putExtra("photoPickerMaxCount", maxCount);
        intent.putExtra("photoPickerDisableUseSource", disableUseSource);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the list keeps the albums open for another choice.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
