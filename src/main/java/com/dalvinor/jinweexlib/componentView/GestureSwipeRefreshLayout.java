/*
 * Pull-to-refresh container that passes touches to a registered WXGesture and allows pulling only
 * while a nested list shows its first item in full. When a BounceRecyclerView child is added, its
 * inner list gets a new LinearLayoutManager and a scroll listener that re-checks enablement on
 * every scroll. The setEnabled override applies the same check to enable requests from callers.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taobao.weex.ui.view.gesture.WXGesture;
import com.taobao.weex.ui.view.gesture.WXGestureObservable;
import com.taobao.weex.ui.view.listview.WXRecyclerView;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;

public class GestureSwipeRefreshLayout extends SwipeRefreshLayout implements WXGestureObservable {

    public GestureSwipeRefreshLayout(Context context){
        this(context, null);
    }

    public GestureSwipeRefreshLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    private WXGesture gesture;

    private LinearLayoutManager layoutManager;

    /**
     * Replaces the inner list's layout manager and scroll listener, so the layout manager kept
     * here is the one the check reads; other child types are ignored.
     */
    private void bindRecyclerView(View child){
        if(child instanceof BounceRecyclerView){
            WXRecyclerView recyclerView = ((BounceRecyclerView) child).getInnerView();
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener(){

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                    // Calls the base setEnabled to skip the override, which would only repeat this
                    // check; an empty list gives no position 0, so pulling stays off.
                    GestureSwipeRefreshLayout.super.setEnabled(layoutManager
                            .findFirstCompletelyVisibleItemPosition() == 0);
                }
            });
        }
    }

    @Override
    public void addView(View child){
        super.addView(child);
        bindRecyclerView(child);
    }

    @Override
    public void addView(View child, int index){
        super.addView(child, index);
        bindRecyclerView(child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The event counts as handled if either the refresh layout or the gesture consumed it.
        boolean ret = super.onTouchEvent(event);
        if(gesture != null){
            ret |= gesture.onTouch(this, event);
        }
        return ret;
    }

    @Override
    public void registerGestureListener(WXGesture wxGesture){
        // Only one gesture is kept; a later registration replaces the earlier one.
        gesture = wxGesture;
    }

    @Override
    public void setEnabled(boolean enabled){
        // A false request always disables; a true request enables only with no bound list or the
        // first item fully visible, e.g. first visible item 3 leaves pulling off.
        super.setEnabled(enabled && (layoutManager == null || layoutManager
                .findFirstCompletelyVisibleItemPosition() == 0));
    }
}
