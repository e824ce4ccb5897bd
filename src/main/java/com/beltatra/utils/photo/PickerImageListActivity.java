/*
 * Shows one album's images in a grid, lets the user select them up to a limit, and returns the
 * chosen paths to its caller. The limit counts both the selections made in this grid and those
 * already held by SelectionManager. onCreate reads the limit, the album name, the use-source flag
 * and the image list from its intent, then builds the grid 300 ms later. ImageAdapter toggles
 * selections in each thumbnail's click listener, records them in selectedPaths, and reports its
 * own count to a SelectionListener that updates the counter text and the send button. A tap on an
 * unselected image once the limit is reached sends message 0 to messageHandler, which shows a
 * toast. Send writes the paths and the checkbox state into the launching intent and finishes with
 * RESULT_OK.
 */
package com.beltatra.utils.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinor.momentslibrary.utils.views.ColorImageView;
import com.dalvinor.momentslibrary.utils.photo.ImageLoader;
import com.dalvinor.momentslibrary.utils.photo.PhotoAlbumLoader;
import com.dalvinor.momentslibrary.utils.photo.PhotoItem;
import com.dalvinor.momentslibrary.utils.photo.SelectionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kxh.vstyle.cn.R;

public class PickerImageListActivity extends Activity implements View.OnClickListener {

    /**
     * Default limit used when the caller sends no EXTRA_PICKER_MAX_COUNT; PickerImageActivity
     * falls back to the same value.
     */
    public static final int MAX_SELECT_IMAGE_COUNT = 10;
    /**
     * Result extra holding the selected image paths as a serializable list of strings.
     */
    public static final String EXTRA_PICKER_LIST = "photoPickerList";
    /**
     * Result extra holding whether the use-source checkbox was checked when send was pressed.
     */
    public static final String EXTRA_PICKER_USE_SOURCE = "photoPickerUseSource";
    public static final String EXTRA_PICKER_MAX_COUNT = "photoPickerMaxCount";
    public static final String EXTRA_PICKER_DISABLE_USE_SOURCE = "photoPickerDisableUseSource";
    public static final String EXTRA_BUCKET_NAME = "photoPickerBucketName";
    public static final String EXTRA_IMAGE_LIST = "photoPickerImageList";
    private ColorImageView backIcon;
    private Button backButton;
    TextView countView;
    Button sendButton;
    private CheckBox useSourceCheckBox;
    private TextView bucketNameView;
    private GridView gridView;

    private PhotoAlbumLoader photoManager;
    int maxCount;
    private boolean useSourceDisabled;
    private List<PhotoItem> images; // only this bucket images.

    ImageAdapter adapter;

    /**
     * Created during field initialisation on the activity's thread, so the toast runs on that
     * thread; what 0 is the only message, and the limit is formatted into the string resource.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(PickerImageListActivity.this,
                            String.format(PickerImageListActivity.this.getString(R.string.text_max_choice_image),
                                    maxCount),
                            Toast.LENGTH_SHORT).show();
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_picker_list);
        maxCount = MAX_SELECT_IMAGE_COUNT;
        if (getIntent().hasExtra(EXTRA_PICKER_MAX_COUNT))
            maxCount = getIntent().getIntExtra(EXTRA_PICKER_MAX_COUNT, MAX_SELECT_IMAGE_COUNT);
        useSourceDisabled = getIntent().getBooleanExtra(EXTRA_PICKER_DISABLE_USE_SOURCE, false);

        backIcon = (ColorImageView) findViewById(R.id.button_chat_back);
        backIcon.setOnClickListener(this);
        backIcon.setTinColor(getResources().getColor(R.color.title_text_color));
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.textView_count);
        // With the default limit the counter starts as "0/10", and send stays disabled until
        // onCountChanged reports a count above zero.
        countView.setText("0/" + maxCount);
        useSourceCheckBox = (CheckBox) findViewById(R.id.checkBox_use_source_image);
        sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);
        bucketNameView = (TextView) findViewById(R.id.text_photo_bucket);
        // PickerImageActivity puts the name as a String, which is Serializable, so the cast
        // succeeds.
        bucketNameView.setText((String) getIntent().getSerializableExtra(EXTRA_BUCKET_NAME));

        gridView = (GridView) findViewById(R.id.gridView_photo_picker_list);

        // GONE also removes the checkbox from the layout; isChecked is still read when send is
        // pressed.
        useSourceCheckBox.setVisibility(useSourceDisabled ? View.GONE : View.VISIBLE);

        photoManager = PhotoAlbumLoader.getInstance();
        photoManager.init(getApplicationContext());

        // Unchecked cast of the album's image list; if the extra is missing, items is null and the
        // grid shows no cells.
        images = (List<PhotoItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);

       // Grid setup runs 300 ms later on this thread's looper, and the adapter field stays null
       // until it does.
       new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setupGrid();

            }
        }, 300);

    }

    private void setupGrid() {
        // A transparent selector removes the grid's default highlight on pressed cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        adapter = new ImageAdapter(this, images, messageHandler);
        gridView.setAdapter(adapter);

        adapter.setListener(new SelectionListener() {

            @Override
            public void onCountChanged(int count) {
                // The displayed total adds SelectionManager's earlier selections to this grid's
                // count; for example, 3 earlier plus 2 here with a limit of 9 shows "5/9". Send is
                // enabled only when this grid has at least one selection.
                countView.setText((SelectionManager.getSelectedList().size() + count) + "/" + maxCount);
                sendButton.setEnabled(count > 0);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Only redraws the grid; selection itself is handled by each thumbnail's click
                // listener.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the reverse slide, mirroring the slide-in used when PickerImageActivity
        // opened this screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closeWithAnimation();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeWithAnimation() {
        finish();
        // Called after finish so that the closing transition uses these animations.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        if (v == backIcon || v == backButton) {
            closeWithAnimation();
        }
        if (v == sendButton) {
            // The launching intent is reused as the result, so the result still carries the
            // incoming extras, such as the bucket name and image list, beside the new ones.
            Intent intent = getIntent();

            // The paths come from the map's values, so each path appears at most once and in
            // HashMap order, not in the order it was tapped.
            List<String> list = new ArrayList<String>(adapter.selectedPaths.size());
            for (String path : adapter.selectedPaths.values()) {
                list.add(path);
            }
            intent.putExtra(EXTRA_PICKER_LIST, (Serializable) list);

            intent.putExtra(EXTRA_PICKER_USE_SOURCE,
                    useSourceCheckBox.isChecked());
            setResult(Activity.RESULT_OK, intent);

            finish();
        }

    }

    /**
     * Receives this grid's own selection count after every toggle; earlier SelectionManager
     * selections are not included.
     */
    public interface SelectionListener {
        void onCountChanged(int count);
    }

    public final class ImageAdapter extends BaseAdapter {
        /**
         * Both key and value are the image path, so the map works as a set of chosen paths for the
         * result.
         */
        Map<String, String> selectedPaths = new HashMap<String, String>();
        SelectionListener listener = null;
        private Handler handler;
        /**
         * Counts only selections made in this grid; the limit check adds SelectionManager's list
         * size to it.
         */
        private int selectedCount = 0;
        List<PhotoItem> items;
        Activity activity;
        final String logTag = getClass().getSimpleName();
        ImageLoader imageLoader;
        ImageLoader.BitmapLoadCallback imageCallback = new ImageLoader.BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(ImageView imageView, Bitmap bmp,
                                      Object... params) {
                if (imageView != null && bmp != null) {
                    String path = (String) params[0];
                    if (path != null && path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bmp);
                    }
                }
            }
        };

        public ImageAdapter(Activity activity, List<PhotoItem> list, Handler handler) {
            this.activity = activity;
            items = list;
            // getBaseContext belongs to the enclosing activity, not to the activity argument.
            imageLoader = new ImageLoader(getBaseContext());

            this.handler = handler;
        }

        private void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        // ================ Adapter Methods ================
        @Override
        public final int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            ImageViewHolder holder;
            final Drawable TransparentBackground = new ColorDrawable(Color.TRANSPARENT);

            if (null == convertView) {
                holder = new ImageViewHolder();
                convertView = View.inflate(activity, R.layout.list_item_photo_picker_image, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);

                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.isselected);

                convertView.setTag(holder);

                // The listener is attached once per inflated view, and it reads the holder's item
                // and position, which getView rebinds on every reuse, so it always acts on the
                // image the cell currently shows.
                final ImageViewHolder clicked = holder;

                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String path = items.get(clicked.position).imagePath;

                        // Below the limit a tap toggles freely; for example, with a limit of 10, 2
                        // earlier selections and 7 here, 9 < 10, so a new selection is allowed and
                        // brings the total to 10.
                        if (SelectionManager.getSelectedList().size() + selectedCount < maxCount) {
                            clicked.item.selected = !clicked.item.selected;

                            if(clicked.item.selected)
                            {
                                selectedCount++;
                                if (listener != null) {
                                    listener.onCountChanged(selectedCount);
                                }
                                selectedPaths.put(path, path);
                            }

                            else if(!clicked.item.selected)
                            {
                                selectedCount--;
                                if (listener != null) {
                                    listener.onCountChanged(selectedCount);
                                }
                                selectedPaths.remove(path);
                            }

                        } else if (SelectionManager.getSelectedList().size() + selectedCount >= maxCount) {
                            if (clicked.item.selected) {
                                clicked.item.selected = clicked.item.selected ? false : true;
                                selectedCount--;
                                if (listener != null) {
                                    listener.onCountChanged(selectedCount);
                                }
                                selectedPaths.remove(path);
                            } else {
                                Message.obtain(handler, 0).sendToTarget();
                            }
                        }
                        // Updates only this cell's icon, without rebinding the whole grid.
                        clicked.selectedIcon.setVisibility(clicked.item.selected ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // Rebinding the holder's item and position points the cell's click listener at this
            // image, and the tag lets imageCallback reject bitmaps meant for an earlier image.
            PhotoItem item = items.get(position);
            holder.item = item;
            holder.position = position;
            holder.thumbnail.setTag(item.imagePath);
            imageLoader.displayImage(holder.thumbnail, item.thumbnailPath,
                    item.imagePath, imageCallback);

            // Selection is stored on the PhotoItem rather than on the view, so it stays correct
            // when cells scroll away and are recycled.
            holder.selectedIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            holder.selected = item.selected;

            return convertView;
        }

        /**
         * Cached per inflated cell; item and position change with every bind, while thumbnail and
         * selectedIcon stay fixed.
         */
        final class ImageViewHolder {
            PhotoItem item;
            ImageView thumbnail;
            ImageView selectedIcon;
            boolean selected;
            int position;
        }
    }
}
