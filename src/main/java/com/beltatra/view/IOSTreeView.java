package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that pins the header of the group at the top while its children scroll
 * under it; the next group's row pushes it up. Tapping the pinned header collapses that group.
 */
public class IOSTreeView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Implemented by the adapters of the trees. States: 0 no header, 1 header shown, 2 header
     * being pushed up by the next group.
     */
    public interface TreeHeaderAdapter {
        int getTreeHeaderState(int groupPosition, int childPosition);

        void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);

        int getHeadViewClickStatus(int groupPosition);

        void onHeadViewClick(int groupPosition, int status);

        /** Called when the tree shows again, so the data it lists can be reloaded. */
        void onNeedRefreshData();
    }

    /** Either method returns true to keep the group as it is. */
    public interface OnGroupEventListener {
        boolean onGroupExpanding(int groupPosition);

        boolean onGroupCollapsing(int groupPosition);
    }

    private static final int MAX_ALPHA = 255;

    private View headerView;
    private boolean headerVisible;
    private boolean headerTouched;
    private TreeHeaderAdapter adapter;
    private OnGroupEventListener groupEventListener;
    private float upX;

    public IOSTreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnScrollListener(this);
    }

    public IOSTreeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public IOSTreeView(Context context) {
        this(context, null);
    }

    public void setHeaderView(View view) {
        headerView = view;
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setFadingEdgeLength(0);
        requestLayout();
    }

    public void setOnGroupEvent(OnGroupEventListener listener) {
        groupEventListener = listener;
    }

    /** X of the last touch release, read by child click handlers to tell which side was hit. */
    public float getUpX() {
        return upX;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof TreeHeaderAdapter ? (TreeHeaderAdapter) adapter : null;
    }

    @Override
    public boolean expandGroup(int groupPosition) {
        if (groupEventListener != null && groupEventListener.onGroupExpanding(groupPosition))
            return false;
        return super.expandGroup(groupPosition);
    }

    @Override
    public boolean collapseGroup(int groupPosition) {
        if (groupEventListener != null && groupEventListener.onGroupCollapsing(groupPosition))
            return false;
        return super.collapseGroup(groupPosition);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && adapter != null)
            adapter.onNeedRefreshData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null)
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            configureHeader();
        }
    }

    /** Places and fills the pinned header for the first visible row. */
    private void configureHeader() {
        if (headerView == null || adapter == null || getChildCount() == 0) {
            headerVisible = false;
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        int height = headerView.getMeasuredHeight();
        switch (adapter.getTreeHeaderState(group, child)) {
            case 1:
                adapter.configureTreeHeader(headerView, group, child, MAX_ALPHA);
                if (headerView.getTop() != 0)
                    headerView.layout(0, 0, headerView.getMeasuredWidth(), height);
                headerVisible = true;
                break;
            case 2:
                // The header rides up with the bottom of the group's last child row.
                int bottom = getChildAt(0).getBottom();
                int y = bottom < height ? bottom - height : 0;
                int alpha = bottom < height ? MAX_ALPHA * (height + y) / height : MAX_ALPHA;
                adapter.configureTreeHeader(headerView, group, child, alpha);
                if (headerView.getTop() != y)
                    headerView.layout(0, y, headerView.getMeasuredWidth(), height + y);
                headerVisible = true;
                break;
            default:
                headerVisible = false;
                break;
        }
        if (headerVisible && headerView.isLayoutRequested()) {
            // The header has no parent to take its views' layout requests: a title just set is
            // measured and laid out here, where the header stands.
            measureChild(headerView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            headerView.layout(0, headerView.getTop(), headerView.getMeasuredWidth(), headerView.getTop() + headerView.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible)
            drawChild(canvas, headerView, getDrawingTime());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP)
            upX = ev.getX();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerVisible) {
            boolean inHeader = ev.getX() <= headerView.getWidth() && ev.getY() <= headerView.getBottom();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (inHeader) {
                        headerTouched = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (headerTouched) {
                        headerTouched = false;
                        if (inHeader)
                            onHeaderClick();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    headerTouched = false;
                    break;
                default:
                    if (headerTouched)
                        return true;
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void onHeaderClick() {
        int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
        if (group < 0)
            return;
        if (isGroupExpanded(group)) {
            if (collapseGroup(group))
                adapter.onHeadViewClick(group, 1);
        } else if (expandGroup(group)) {
            adapter.onHeadViewClick(group, 0);
        }
        setSelectedGroup(group);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeader();
    }
}
