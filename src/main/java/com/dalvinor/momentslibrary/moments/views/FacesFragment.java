/*
 * A paged face picker: each page is a GridView of 31 faces from the shared AssetImageStore list,
 * with a delete cell in its 32nd slot, and the pages sit in a ViewPager under a PagePoints
 * indicator. Grid taps reach onItemClick, which reports a face or a delete to the FacesListener;
 * the send button reports onSendClick. PageChangeListener moves the indicator when the page
 * changes, and PointClickListener moves the pager when a point is tapped, so the two stay in step.
 * The listener and sendButtonVisible can be set before the view exists, because each is read only
 * when it is needed.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.AssetImageStore;
import com.dalvinor.momentslibrary.moments.model.StringPair;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

public class FacesFragment extends Fragment implements AdapterView.OnItemClickListener {
    ViewPager pager;
    private ArrayList<View> pages;
    private ArrayList<FaceGridAdapter> adapters;
    PagePoints pagePoints;
    int currentPage = 0;
    /**
     * Side length of each face cell in pixels, which is 35dp converted for the device. getView
     * reads it, so it must be set before any grid renders.
     */
    private int cellSize;
    public Button sendButton;

    public FacesListener listener;
    /**
     * onCreateView reads this flag, so setting it to false before the view exists keeps the button
     * hidden once the view is created.
     */
    public boolean sendButtonVisible = true;

    private void setListener(FacesListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the choice for a later onCreateView, and hides the button at once if it already
     * exists. GONE also frees the button's layout space.
     */
    private void hideSendButton() {
        sendButtonVisible = false;
        if (sendButton != null) {
            sendButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_moments_faces, container, false);
        this.pager = (ViewPager) v.findViewById(R.id.faces_pager);
        this.pagePoints = (PagePoints) v.findViewById(R.id.faces_points);
        this.sendButton = (Button) v.findViewById(R.id.faces_send_button);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be assigned after the view is
                // created.
                if (listener != null) {
                    listener.onSendClick();
                }
            }
        });
        this.sendButton.setVisibility(sendButtonVisible ? View.VISIBLE : View.GONE);
        this.cellSize = DensityUtils.dip2px(getActivity().getApplicationContext(), 35);
        ArrayList<StringPair> faces = AssetImageStore.getInstance(getActivity().getApplicationContext()).items;
        // Each page holds 31 faces: the 8x4 grid has 32 cells and the last one is kept for delete.
        final int pageSize = GRID_WIDTH * GRID_HEIGHT - 1;
        // Ceiling division. With 100 faces, 100/31 is 3 remainder 7, giving 4 pages. With 62 faces
        // there are exactly 2 pages. An empty list gives 0 pages and an empty pager.
        int pageCount = (faces.size() % pageSize == 0 ? faces.size() / pageSize : faces.size() / pageSize + 1);
        pages = new ArrayList<View>();
        adapters = new ArrayList<FaceGridAdapter>();

        for(int i = 0; i < pageCount; i++) {
            GridView grid = new GridView(getActivity().getBaseContext());
            // Each grid gets its own adapter holding only that page's slice of faces, so positions
            // in onItemClick are relative to the page.
            FaceGridAdapter adapter = new FaceGridAdapter(getActivity().getBaseContext(), getPageFaces(i));
            grid.setAdapter(adapter);
            adapters.add(adapter);

            // One listener serves every page. parent.getAdapter() in onItemClick tells the pages
            // apart.
            grid.setOnItemClickListener(this);
            // onItemClick treats position 31 as delete, which only lands in the last cell of an
            // 8-wide grid.
            grid.setNumColumns(GRID_WIDTH);
            grid.setBackgroundColor(Color.TRANSPARENT);
            // A zero cache hint and a transparent selector stop the grid from drawing an opaque
            // scroll cache or a press highlight over its transparent background.
            grid.setCacheColorHint(0);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setHorizontalSpacing(0);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            grid.setGravity(Gravity.CENTER);

            pages.add(grid);
        }

        FacePagerAdapter facePagerAdapter = new FacePagerAdapter(pages);
        // The indicator gets one point per page and starts on the first page, matching the pager's
        // initial item.
        this.pagePoints.setPageCount(pageCount);
        this.pagePoints.setPageIndex(0);
        this.pagePoints.setOnPointClick(new PointClickListener(this));

        this.pager.setAdapter(facePagerAdapter);
        this.pager.setOnPageChangeListener(new PageChangeListener(this));

        return v;
    }

    private void onPointClick(int index) {
        this.currentPage = index;
    }

    private static void noOp() {
    }

    /**
     * Rebuilds every page from the store's current contents, then replaces the pager adapter and
     * resets the indicator to the first page. It needs pager and pagePoints from onCreateView and
     * an attached activity.
     */
    private void rebuildPages() {
        this.cellSize = DensityUtils.dip2px(getActivity().getApplicationContext(), 35);
        ArrayList<StringPair> faces = AssetImageStore.getInstance(getActivity().getApplicationContext()).items;
        final int pageSize = GRID_WIDTH * GRID_HEIGHT - 1;
        int pageCount = (faces.size() % pageSize == 0 ? faces.size() / pageSize : faces.size() / pageSize + 1);
        pages = new ArrayList<View>();
        adapters = new ArrayList<FaceGridAdapter>();

        for(int i = 0; i < pageCount; i++) {
            GridView grid = new GridView(getActivity().getBaseContext());
            FaceGridAdapter adapter = new FaceGridAdapter(getActivity().getBaseContext(), getPageFaces(i));
            grid.setAdapter(adapter);
            adapters.add(adapter);

            grid.setOnItemClickListener(this);
            grid.setNumColumns(GRID_WIDTH);
            grid.setBackgroundColor(Color.TRANSPARENT);
            grid.setCacheColorHint(0);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setHorizontalSpacing(0);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            grid.setGravity(Gravity.CENTER);

            pages.add(grid);
        }

        FacePagerAdapter facePagerAdapter = new FacePagerAdapter(pages);
        this.pagePoints.setPageCount(pageCount);
        this.pagePoints.setPageIndex(0);
        this.pagePoints.setOnPointClick(new PointClickListener(this));

        this.pager.setAdapter(facePagerAdapter);
        this.pager.setOnPageChangeListener(new PageChangeListener(this));
    }

    /**
     * Returns faces from page_index*31 up to the end of the list or the page, whichever comes
     * first. With 100 faces, page 3 gets indices 93 to 99, which is 7 faces; a page past the end
     * gets an empty list.
     */
    private ArrayList<StringPair> getPageFaces(int page_index) {
        ArrayList<StringPair> result = new ArrayList<StringPair>();
        final int pageSize = GRID_WIDTH * GRID_HEIGHT - 1;

        for (int i = page_index * pageSize; i < AssetImageStore.getInstance(getActivity().getApplicationContext()).items.size() &&
                i < (page_index + 1) * pageSize; i++) {
            result.add(AssetImageStore.getInstance(getActivity().getApplicationContext()).items.get(i));
        }

        return result;
    }

    /**
     * Callbacks for the host. onFaceSelected gets the tapped face's pair, onDeleteClick fires for
     * the delete cell and onSendClick for the send button.
     */
    public interface FacesListener {
        public void onFaceSelected(StringPair pair);
        public void onDeleteClick();
        public void onSendClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (this.listener != null) {
            // Position 31 is the delete cell on every page, whether or not the page is full.
            if (position == pageSize) {
                listener.onDeleteClick();
            } else if (position < ((FaceGridAdapter) parent.getAdapter()).faces.size()) {
                listener.onFaceSelected((StringPair)parent.getAdapter().getItem(position));
            }
        }
    }

    /**
     * Serves the prebuilt page views: it attaches a page when the pager needs it and detaches it
     * when the pager lets it go.
     */
    public class FacePagerAdapter extends PagerAdapter {
        private List<View> pageViews;

        public FacePagerAdapter(ArrayList<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public int getItemPosition(Object object) {
            // PagerAdapter's default is POSITION_UNCHANGED, so existing pages are never moved or
            // dropped on notifyDataSetChanged. Changing the pages takes a new adapter.
            return super.getItemPosition(object);
        }
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page without discarding it. The view stays in pageViews and is added
            // again by instantiateItem.
            container.removeView(pageViews.get(position));
        }
    }

    private static final int GRID_WIDTH = 8;
    private static final int GRID_HEIGHT = 4;
    /**
     * 31, the faces per page. Cell index 31 is the delete cell.
     */
    private static final int pageSize = GRID_WIDTH * GRID_HEIGHT - 1;
    /**
     * Serves the cells of one page. It always reports 32 cells, so every page has the same layout
     * and the delete cell is always last.
     */
    public final class FaceGridAdapter extends BaseAdapter {
        public FaceGridAdapter(Context context, ArrayList<StringPair> faces) {
            this.context = context;
            this.faces = faces;
        }

        private Context context;
        private ArrayList<StringPair> faces;

        @Override
        public final int getCount() {
            // Always 32, however many faces the page holds.
            return pageSize + 1;
        }

        @Override
        public final Object getItem(int position) {
            // Returns null for blank cells and for the delete cell.
            return (position < faces.size() ? faces.get(position) : null);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Recycled cells keep the size and padding set when they were created. Only the image
            // is replaced below.
            if (convertView == null) {
                ImageView imageView = new ImageView(FacesFragment.this.getActivity().getBaseContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                int padding = DensityUtils.dip2px(FacesFragment.this.getActivity().getBaseContext(), 5);
                imageView.setPadding(padding, padding, padding, padding);

                imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                view = imageView;
            } else {
                view = convertView;
            }
            // Face positions load their bitmap from the store, the last cell shows the delete
            // icon, and any other cell clears its image so a recycled view shows no stale face.
            if (position < faces.size()) {
                ((ImageView) view).setImageBitmap(AssetImageStore.getInstance(FacesFragment.this.getActivity().getApplicationContext()).loadBitmap(faces.get(position)));
            }
            else if (position == getCount() - 1) {
                ((ImageView) view).setImageResource(R.drawable.chat_face_delete_no);
            }
            else {
                ((ImageView) view).setImageDrawable(null);
            }
            return view;
        }
    }
}
