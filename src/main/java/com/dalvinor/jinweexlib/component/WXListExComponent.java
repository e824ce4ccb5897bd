/*
 * Extends the Weex list so that a RecyclerView scroll listener reports scroll state to the page
 * and to native listeners. The listener is installed when the host view is created. On each scroll
 * it fires "topChange" when the first visible item starts or stops being item 0. It then estimates
 * a vertical offset, passes it to every registered OnScrolledEvent, and fires "scrollChange"
 * according to the min and max thresholds set through component props. Setting the "name" prop
 * searches the whole component tree for a ListRelatedDiv with the same list name and links it to
 * this list.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.component.list.WXListComponent;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;
import com.taobao.weex.utils.WXViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXListExComponent extends WXListComponent {

    /**
     * Native callback for the estimated scroll offset; the scroll listener passes 0 as dx.
     */
    public interface OnScrolledEvent {
        void onScrolled(int dx, int dy);
    }

    private String listName; // 设置当前组件的名字，同时如果页面包含[ListRelatedDiv]布局，则[ListRelatedDiv]布局中的[listName]属性的值需要与该属性的值一致，才可以完成绑定
    /**
     * Whether the first visible item was position 0 at the last scroll; topChange fires only when
     * this flips. It starts false, so the first scroll while at the top reports onTop true.
     */
    private boolean atTop = false;

    private boolean scrollCallbackAlways = false; // 设置是否持续返回滚到与指定偏移量相关的状态
    private int scrollCallbackOffsetMin = 0; // 设置回调偏移量最小值
    private int scrollCallbackOffsetMax = 0; // 设置回调偏移量最大值

    /**
     * Edge flags that make lessThanMin and moreThanMax each fire once on entering their region;
     * each resets when scrollY leaves that region.
     */
    private boolean lessThanMinFired = false;
    private boolean moreThanMaxFired = false;
    /**
     * One map is reused for every event, so keys stay set between events: a scrollChange payload
     * also carries the last onTop value, and a topChange payload carries the last offset.
     */
    Map<String, Object> eventParams = new HashMap<>();

    /**
     * Listeners are called in the order added; addOnScrolledEvent keeps out entries that are equal
     * to one already present.
     */
    private List<OnScrolledEvent> scrolledEvents = new ArrayList<>();

    public WXListExComponent(WXSDKInstance instance, WXDomObject node, WXVContainer parent, boolean lazy) {
        super(instance, node, parent, lazy);
    }

    public WXListExComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String type, boolean isLazy) {
        super(instance, dom, parent, type, isLazy);
    }

    /**
     * Builds the host view through the parent class and attaches the scroll listener;
     * initComponentHostView routes here, so every host view of this component gets the listener.
     */
    private BounceRecyclerView createBounceView(@NonNull Context context) {

        BounceRecyclerView recyclerView = super.initComponentHostView(context);

        // 滚动监听
        recyclerView.getInnerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                    boolean topItem = manager.findFirstVisibleItemPosition() == 0;
                    if (topItem != atTop) {
                        atTop = topItem;

                        // 回调是否到达顶部
                        WXEvent wxEvent = getDomObject().getEvents();
                        String ref = getDomObject().getRef();
                        if (wxEvent.contains("topChange")) {
                            eventParams.put("onTop", atTop);
                            WXSDKManager.getInstance().fireEvent(getInstanceId(), ref, "topChange", eventParams);
                        }
                    }

                    // The first attached child serves as the sample item for the offset estimate.
                    final View item = recyclerView.getChildAt(0);
                    // 列表为空时没有可计算偏移量的子项
                    if (item == null) {
                        return;
                    }
                    int itemHeight = item.getHeight();

                    // Estimates the offset as if every item had the first child's height: the
                    // height of the items up to and including the first visible one, minus how far
                    // that item's bottom sits below the top. For example, position 3, height 100
                    // and decorated bottom 60 give 4*100-60 = 340.
                    int scrollY = (manager.findFirstVisibleItemPosition() + 1) * itemHeight - manager.getDecoratedBottom(item);

                    // Listeners run before the threshold events, on every scroll that has a child
                    // to measure.
                    for (OnScrolledEvent event : scrolledEvents) {
                        if (event != null) {
                            event.onScrolled(0, scrollY);
                        }
                    }

                    // Thresholds, including always mode, are checked only when at least one bound
                    // is positive; with both at the default 0, no scrollChange is fired.
                    if (scrollCallbackOffsetMin > 0 || scrollCallbackOffsetMax > 0) {
                        if (scrollY < scrollCallbackOffsetMin) {
                            // With min 100: scrollY 50 fires lessThanMin, a later 40 fires
                            // nothing, and 120 clears the flag so dropping below 100 again fires
                            // anew.
                            if (!lessThanMinFired) {
                                WXEvent wxEvent = getDomObject().getEvents();
                                String ref = getDomObject().getRef();

                                // 滚动偏移变化的回调
                                if (wxEvent.contains("scrollChange")) {
                                    eventParams.put("offset", "lessThanMin");
                                    WXSDKManager.getInstance().fireEvent(getInstanceId(), ref, "scrollChange", eventParams);
                                }
                            }
                            lessThanMinFired = true;
                        } else {
                            lessThanMinFired = false;
                        }

                        // This compares against max even when only min was set; with max 0, any
                        // positive scrollY counts as moreThanMax.
                        if (scrollY > scrollCallbackOffsetMax) {
                            if (!moreThanMaxFired) {
                                WXEvent wxEvent = getDomObject().getEvents();
                                String ref = getDomObject().getRef();

                                // 滚动偏移变化的回调
                                if (wxEvent.contains("scrollChange")) {
                                    eventParams.put("offset", "moreThanMax");
                                    WXSDKManager.getInstance().fireEvent(getInstanceId(), ref, "scrollChange", eventParams);
                                }
                            }
                            moreThanMaxFired = true;
                        } else {
                            moreThanMaxFired = false;
                        }

                        // In always mode the payload is the offset itself, converted back to web
                        // px. It is sent on every scroll while scrollY lies within [min, max]
                        // inclusive.
                        if (scrollCallbackAlways) {
                            // 满足ScrollOffsetMin-ScrollOffsetMax范围
                            if (scrollY >= scrollCallbackOffsetMin && scrollY <= scrollCallbackOffsetMax) {
                                WXEvent wxEvent = getDomObject().getEvents();
                                String ref = getDomObject().getRef();

                                // 滚动偏移变化的回调
                                if (wxEvent.contains("scrollChange")) {
                                    eventParams.put("offset", WXViewUtils.getWebPxByWidth(scrollY, getInstance().getViewPortWidth()));
                                    WXSDKManager.getInstance().fireEvent(getInstanceId(), ref, "scrollChange", eventParams);
                                }
                            }
                        }

                    }

                } else if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                }
            }
        });

        return recyclerView;
    }

    /**
     * A listener already present is ignored, so adding it twice still yields one callback per
     * scroll.
     */
    public void addOnScrolledEvent(OnScrolledEvent e) {
        if (!scrolledEvents.contains(e)) {
            scrolledEvents.add(e);
        }
    }

    /**
     * Depth-first search from parent, in child order, returning the first ListRelatedDiv whose
     * list name equals listName, or null. listName must be non-null here. A non-matching
     * ListRelatedDiv that is also a container is searched inside too.
     */
    public ListRelatedDiv findListRelatedDiv(WXVContainer parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            WXComponent child = parent.getChild(i);
            if (child instanceof ListRelatedDiv) {
                ListRelatedDiv div = (ListRelatedDiv) child;
                if (listName.equals(div.getListName())) {
                    return div;
                }
            }

            if (child instanceof WXVContainer) {
                ListRelatedDiv div = findListRelatedDiv((WXVContainer) child);
                if (div != null) {
                    return div;
                }
            }
        }
        return null;
    }

    public String getName() {
        return listName;
    }

    @Override
    protected BounceRecyclerView initComponentHostView(@NonNull Context context) {
        return createBounceView(context);
    }

    public void removeOnScrolledEvent(OnScrolledEvent e) {
        scrolledEvents.remove(e);
    }

    /**
     * Climbs from the parent to the root container before searching, so a ListRelatedDiv anywhere
     * in the tree can be linked. A null or empty name is stored but links nothing. The component
     * must already have a parent.
     */
    @WXComponentProp(name = "name")
    public void setName(String name) {
        this.listName = name;
        // 寻找[ListRelatedDiv]组件，完成组件关联
        if (!TextUtils.isEmpty(this.listName)) {
            WXVContainer parent = getParent();
            while (parent.getParent() != null) {
                parent = parent.getParent();
            }

            ListRelatedDiv div = findListRelatedDiv(parent);
            if (div != null) {
                div.setList(this);
            }
        }
    }

    @WXComponentProp(name = "scrollCallbackAlways")
    public void setScrollCallbackAlways(boolean scrollCallbackAlways) {
        this.scrollCallbackAlways = scrollCallbackAlways;
    }

    @WXComponentProp(name = "scrollCallbackOffsetMax")
    public void setScrollCallbackOffsetMax(int scrollCallbackOffsetMax) {
        this.scrollCallbackOffsetMax = scrollCallbackOffsetMax;
        this.scrollCallbackOffsetMax = (int) WXViewUtils.getRealSubPxByWidth(this.scrollCallbackOffsetMax, getInstance().getViewPortWidth());
    }

    @WXComponentProp(name = "scrollCallbackOffsetMin")
    public void setScrollCallbackOffsetMin(int scrollCallbackOffsetMin) {
        this.scrollCallbackOffsetMin = scrollCallbackOffsetMin;
        this.scrollCallbackOffsetMin = (int) WXViewUtils.getRealSubPxByWidth(this.scrollCallbackOffsetMin, getInstance().getViewPortWidth());
    }
}
