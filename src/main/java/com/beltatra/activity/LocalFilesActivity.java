/*
 * Lists the regular files in the app's receive directory and opens a tapped one in FileActivity.
 * onCreate wires up the title fragment and the list view. onStart then creates FileListAdapter on
 * the first start, which scans the directory in its constructor, and on later starts asks it to
 * rescan through its overridden notifyDataSetChanged. The adapter's list of absolute paths is the
 * shared state: the rows, the item count and the click handler all index into it by position. Both
 * the title's back action and the hardware back key finish with a reversed slide animation.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.FileUtils;
import com.beltatra.view.ListItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFilesActivity extends BaseFragmentActivity {

    private FileListAdapter adapter;
    private ListView listView;

    private PublicTitleFragment titleFragment;

    /**
     * The activity adds no broadcast actions, and its broadcast and delay callbacks do nothing.
     */
    @Override
    protected void setupIntentFilter(IntentFilter intentFilter) {
    }

    @Override
    protected void handleBroadcast(Intent intent) {
    }

    @Override
    protected void onDelayExpired() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (listView != null) {
            // The first start builds the adapter, which scans the directory. Each later start,
            // such as returning from FileActivity, rescans so that files added or removed in the
            // meantime show up.
            if (adapter == null) {
                adapter = new FileListAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_files);

        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.listener = titleListener;
        titleFragment.setTitle(getString(R.string.local_files));

        listView = (ListView) this.findViewById(R.id.list_view_files);
        listView.setOnItemClickListener(itemClickListener);
    }

    private PublicTitleFragment.TitleActionListener titleListener = new PublicTitleFragment.TitleActionListener() {
        @Override
        public void onSearchClick() {
        }

        @Override
        public void onBack() {
            finishWithAnimation();
        }

        @Override
        public void onTitleClick() {
        }

        @Override
        public void onSlidingMenuClick() {
        }

        @Override
        public void onActionClick() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onMoreClick() {
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The "fileName" extra carries the full absolute path taken from the adapter, not just
            // the name. The slide-in-from-right animation is the mirror of the one used in
            // finishWithAnimation.
            Intent intent = new Intent(LocalFilesActivity.this, FileActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("fileName", (String) adapter.getItem(position));
            intent.putExtras(bundle);
            LocalFilesActivity.this.startActivity(intent);
            LocalFilesActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };

    /**
     * Back is consumed here and finishes with the matching exit animation. Every other key goes to
     * the default handling, and its result is returned.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resolved = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithAnimation();
        } else {
            resolved = super.onKeyDown(keyCode, event);
        }
        return resolved;
    }

    private void finishWithAnimation() {
        // overridePendingTransition is called right after finish so that the reversed slide
        // animation applies to this exit.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Holds absolute file paths in the order File.listFiles returns them, which is not guaranteed
     * to be sorted. Positions double as item ids.
     */
    private final class FileListAdapter extends BaseAdapter {
        private List<String> files = new ArrayList<String>();

        public FileListAdapter() {
            loadFiles();
        }

        private void loadFiles() {
            // Clearing first keeps a rescan from appending duplicates of paths that are already
            // listed.
            files.clear();
            File dir = new File(AppStorage.getInstance().getReceiveDir());

            // listFiles returns null when the directory is missing or cannot be read, which leaves
            // the list empty rather than failing.
            File[] tempfiles = dir.listFiles();
            if (tempfiles != null) {
                for (int i = 0; i < tempfiles.length; i++) {
                    File file = tempfiles[i];
                    // Subdirectories are skipped. A file with no extension (ext is null) is kept.
                    if(file.isFile()){
                        //过滤未完成的任务
                        String ext = FileUtils.getExtension(file.getAbsolutePath());
                        if(ext==null || !ext.equals(".temp_downloading")){
                            files.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A convertView supplied by the list is reused and cast to ListItemView, since this
            // adapter only ever creates that row type.
            ListItemView result = null;
            if (convertView == null)
                result = new ListItemView(LocalFilesActivity.this);
            else
                result = (ListItemView) convertView;

            result.setFile(files.get(position));
            return result;
        }

        @Override
        public void notifyDataSetChanged() {
            // The directory is rescanned before the base notification so the list sees the new
            // count and items.
            loadFiles();
            super.notifyDataSetChanged();
        }
    }
}
