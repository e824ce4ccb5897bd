/*
 * Shows one album's photos in a grid, lets the user tick some of them, then returns the ticked
 * file paths as the activity result. The album's PhotoItem list, its name, a cap and options
 * arrive as intent extras. The grid adapter keeps the ticked paths and a count of ticks made here,
 * and adds the size of SelectionManager's selected list when checking maxCount. Count changes
 * reach the activity through SelectionCountListener, which refreshes the counter and the send
 * button. When the cap blocks a tick, the adapter sends a message to the activity's handler, which
 * shows a toast. Sending puts the paths and the use-source choice back on the launching intent.
 */
package com.dalvinor.momentslibrary.utils.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoPickerListActivity extends Activity implements View.OnClickListener {

    private ColorImageView backImage;
    private Button backButton;
    TextView countText;
    private TextView bucketNameText;
    private GridView photoGrid;
    Button sendButton;
    private CheckBox useSourceCheckBox;
    int maxCount;
    private boolean disableUseSource;
    /**
     * 相册加载器
     */
    private PhotoAlbumLoader albumLoader;

    private List<PhotoItem> photos;
    PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moments_photo_picker_list);
        // Defaults to 10 when the extra is absent; the cap covers SelectionManager's list plus
        // ticks made in this screen.
        maxCount = getIntent().hasExtra("photoPickerMaxCount") ? getIntent().getIntExtra("photoPickerMaxCount", 10) : 10;

        disableUseSource = getIntent().getBooleanExtra("photoPickerDisableUseSource", false);

        backImage = (ColorImageView) findViewById(R.id.button_chat_back);
        backImage.setOnClickListener(this);
        backImage.setTinColor(getResources().getColor(R.color.title_text_color));
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        countText = (TextView) findViewById(R.id.textView_count);
        countText.setText(0 + "/" + maxCount);
        useSourceCheckBox = (CheckBox) findViewById(R.id.checkBox_use_source_image);
        sendButton = (Button) findViewById(R.id.button_send);
        // Stays disabled until this screen has at least one tick of its own.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);

        bucketNameText = (TextView) findViewById(R.id.text_photo_bucket);
        // Read as a Serializable and cast, so the extra must have been stored as a String.
        String bucketName = (String) getIntent().getSerializableExtra("photoPickerBucketName");
        bucketNameText.setText(bucketName);

        photoGrid = (GridView) findViewById(R.id.gridView_photo_picker_list);

        // The checkbox is hidden when the caller disables it, and photoPickerUseSource then
        // reports it as unchecked.
        useSourceCheckBox.setVisibility(disableUseSource ? View.GONE : View.VISIBLE);

        albumLoader = PhotoAlbumLoader.getInstance();
        // init keeps only the first Context it gets, so passing the application context means the
        // singleton never retains this activity.
        albumLoader.init(this.getApplicationContext());

        // May be null if the extra is missing; the adapter then reports zero items.
        photos = (List<PhotoItem>) getIntent().getSerializableExtra("photoPickerImageList");

        // The grid is set up 300 ms later on this thread's Looper. Until then adapter is null, and
        // the send button cannot be enabled earlier because only the adapter's count listener
        // enables it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupGrid();
            }
        }, 300);
    }

    /**
     * 设置图片GirdView
     */
    private void setupGrid() {
        // A transparent selector means grid taps draw no highlight.
        photoGrid.setSelector(new ColorDrawable(0));
        adapter = new PhotoAdapter(this, photos, handler);
        photoGrid.setAdapter(adapter);
        adapter.setCountListener(new SelectionCountListener() {
            @Override
            public void onCountChanged(int newcount) {
                // Shows photos selected before plus ticks here, e.g. 2 earlier and 3 now with a
                // cap of 9 reads 5/9; send is enabled only by ticks in this screen.
                countText.setText((SelectionManager.getSelectedList().size() + newcount) + "/" + maxCount);
                sendButton.setEnabled(newcount > 0);
            }
        });
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks only redraw every cell; ticking is handled by each image's own click
                // listener set in getView.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // For back, the super implementation is skipped, so closing happens only through
        // exitWithTransition.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitWithTransition();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void exitWithTransition() {
        finish();
        // Called right after finish so the closing uses the slide animations.
        this.overridePendingTransition(R.anim.moments_slide_in_left, R.anim.moments_slide_out_right);
    }

    @Override
    public void onClick(View view) {
        if (view == backImage || view == backButton) {
            exitWithTransition();
        }
        if (view == sendButton) {
            // The result reuses the launching intent, so its original extras travel back with
            // photoPickerList. That list holds the paths in HashMap iteration order, not in tick
            // order.
            Intent intent = getIntent();
            List<String> pathList = new ArrayList<String>(adapter.selectedPaths.size());
            for (String path : adapter.selectedPaths.values()) {
                pathList.add(path);
            }
            intent.putExtra("photoPickerList", (Serializable) pathList);
            intent.putExtra("photoPickerUseSource", useSourceCheckBox.isChecked());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Binds PhotoItem cells, loads their images through ImageLoader and owns this screen's
     * selection. The selected flag lives on each PhotoItem, so it survives cell recycling.
     */
    public final class PhotoAdapter extends BaseAdapter {
        final String tag = getClass().getSimpleName();

        ImageLoader imageLoader;
        List<PhotoItem> items;
        Activity activity;
        //记录选中的图片
        Map<String, String> selectedPaths = new HashMap<String, String>();
        /**
         * Changed only together with a put or remove in selectedPaths, and passed as-is to the
         * count listener.
         */
        private int selectedCount = 0;
        private Handler handler;

        public PhotoAdapter(Activity activity, List<PhotoItem> items, Handler handler) {
            this.activity = activity;
            this.items = items;
            // Built on the UI thread, so the loader's Handler posts decode results there; the
            // Context serves only for dp conversion in decodeSampled.
            imageLoader = new ImageLoader(PhotoPickerListActivity.this.getBaseContext());
            this.handler = handler;
        }

        SelectionCountListener countListener = null;

        private void setCountListener(SelectionCountListener countListener) {
            this.countListener = countListener;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid shows nothing instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ColorDrawable sColorDrawable = new ColorDrawable(0);

            // A new cell gets its click listener once, bound to its holder. Since the holder's
            // item and position are refreshed on every bind, the listener acts on whichever photo
            // the cell currently shows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(activity, R.layout.list_item_moments_photo_picker_image, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);

                holder.selectedMark = (ImageView) convertView.findViewById(R.id.isselected);

                convertView.setTag(holder);
                final ViewHolder clickedHolder = holder;
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String path = items.get(clickedHolder.position).imagePath;
                        // Below the cap a tap toggles: ticking adds to selectedCount and
                        // selectedPaths, unticking removes. E.g. 3 in SelectionManager, 5 ticked
                        // here, cap 9: ticking one more makes 9.
                        if (SelectionManager.getSelectedList().size() + selectedCount < maxCount) {
                            clickedHolder.item.selected = !clickedHolder.item.selected;
                            if (clickedHolder.item.selected) {
                                selectedCount += 1;
                                if (countListener != null) {
                                    countListener.onCountChanged(selectedCount);
                                }
                                selectedPaths.put(path, path);
                            } else if (!clickedHolder.item.selected) {
                                selectedCount -= 1;
                                if (countListener != null) {
                                    countListener.onCountChanged(selectedCount);
                                }
                                selectedPaths.remove(path);
                            }
                        } else if (SelectionManager.getSelectedList().size() + selectedCount >= maxCount) {
                            if (clickedHolder.item.selected) {
                                clickedHolder.item.selected = !clickedHolder.item.selected;
                                selectedCount -= 1;
                                if (countListener != null) {
                                    countListener.onCountChanged(selectedCount);
                                }
                                selectedPaths.remove(path);
                            } else {
                                // 已达到最大可选数量
                                Message.obtain(handler, 0).sendToTarget();
                            }
                        }
                        // Updated directly so the tapped cell shows its new state without a full
                        // redraw.
                        clickedHolder.selectedMark
                                .setVisibility(clickedHolder.item.selected ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // image#path作为key获取复用的、已加载的图片
            PhotoItem photo = items.get(position);
            // Refreshed on every bind so a recycled cell's listener and tag follow the photo now
            // at this position.
            holder.item = photo;
            holder.position = position;
            // The tag is this photo's path, which the bitmap callback compares against to drop
            // late results.
            holder.image.setTag(photo.imagePath);

            // 缩略图
            imageLoader.displayImage(holder.image, photo.thumbnailPath, photo.imagePath, bitmapCallback);

            // Drawn from the PhotoItem's own flag, so ticks stay correct after scrolling.
            holder.selectedMark.setVisibility(photo.selected ? View.VISIBLE : View.INVISIBLE);
            holder.selected = photo.selected;
            return convertView;
        }

        final class ViewHolder {
            ImageView image;
            ImageView selectedMark;
            boolean selected;
            PhotoItem item;
            int position;
        }

        /**
         * Receives imagePath as params[0] and sets the bitmap only if the view's tag still equals
         * it, so a late decode cannot land on a cell reused for another photo. A null bitmap
         * leaves the cleared view.
         */
        ImageLoader.BitmapLoadCallback bitmapCallback = new ImageLoader.BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
                if (imageView != null && bitmap != null) {
                    String path = (String) params[0];
                    if (path != null && path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        };
    }

    /**
     * Receives the number of ticks in this screen only, not including SelectionManager's list.
     */
    public interface SelectionCountListener {
        // 当选中图片数量变化时回调
        public void onCountChanged(int count);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. What 0 means the
     * cap was hit, and the toast formats maxCount into text_max_choice_image.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // 已达到最大可选数量
                case 0:
                    Toast.makeText(PhotoPickerListActivity.this,
                            String.format(getString(R.string.text_max_choice_image), maxCount), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
}
