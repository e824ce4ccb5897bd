/*
 * Keeps a tab strip and a page-view component in step, so tapping a tab moves the pages and
 * swiping the pages moves the tab strip. Linking happens by name: setting pagesName climbs to the
 * root container and searches depth-first for a PageViewComponent whose name matches, then
 * registers pageViewListener on it and holds it only through a weak reference. Tab taps flow out
 * through tabListener, which sets the page index and fires a Weex change event. Page scrolls,
 * selections and title changes flow back through pageViewListener into the NavigationTabView. Size
 * props are converted from Weex units to pixels against the instance viewport width before they
 * reach the view.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.componentView.NavigationTabView;
import com.dalvinor.jinweexlib.componentView.ScrollTabView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PageNavigationComponent extends WXComponent {
    public PageNavigationComponent(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);
    }
    private NavigationTabView navigationView;
    /**
     * Weak so the link does not keep the page view alive; every use checks both the reference and
     * its referent for null, and it is replaced in setPageView and cleared in destroy.
     */
    private WeakReference<PageViewComponent> pageViewRef;
    /**
     * One payload map is reused for every change event; its index key is overwritten on each tap
     * instead of a new map being built.
     */
    Map<String, Object> eventAttrs = new HashMap<>();
    ScrollTabView.TabSelectionListener tabListener = new ScrollTabView.TabSelectionListener() {
        @Override
        public void onTabSelected(int position) {
            // The linked page view is moved first, so the pager follows a tap even when the
            // template binds no change handler.
            if(pageViewRef != null && pageViewRef.get() != null) {
                pageViewRef.get().setIndex(position);
            }
            WXEvent events = getDomObject().getEvents();
            String ref =  PageNavigationComponent.this.getDomObject().getRef();
            // The event is fired only when the template declared a change handler and the host
            // view is on screen. domChanges also carries the index as an attrs update, so the DOM
            // attribute matches the selection; tapping the third tab sends index 2 in both maps.
            if (events.contains("change") && WXViewUtils.onScreenArea(getHostView())) {
                eventAttrs.put("index",position);
                Map<String, Object> domChanges = new HashMap<>();
                Map<String, Object> attrsChanges = new HashMap<>();
                attrsChanges.put("index",position);
                domChanges.put("attrs", attrsChanges);
                WXSDKManager.getInstance().fireEvent(getInstanceId(), ref
                        , "change"
                        ,eventAttrs
                        ,domChanges);
            }
        }
        @Override
        public void onTabUnselected(int position) {

        }
        @Override
        public void onTabReselected(int position) {

        }
    };
    private NavigationTabView createNavigationView(@NonNull Context context) {
        // The view is kept in navigationView, which the prop setters and pageViewListener all
        // write to.
        navigationView = new NavigationTabView(context);
        navigationView.setOnTabSelectedListener(tabListener);
        return navigationView;
    }

    @NonNull
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createNavigationView(context);
    }
    @Override
    public void destroy() {
        // Unregisters from the page view so it stops calling back into this destroyed component,
        // then drops the weak reference.
        super.destroy();
        if(pageViewRef != null && pageViewRef.get() != null) {
            pageViewRef.get().removeOnPageViewEvent(pageViewListener);
        }
        if(pageViewRef != null) {
            pageViewRef.clear();
            pageViewRef = null;
        }
    }

    private String pagesName;
    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
    }
    /**
     * Depth-first search: each child is checked for a matching name before its own subtree is
     * searched, so the first match in child order wins, and null comes back when none matches.
     * pagesName must be non-null, which setPagesName ensures before calling.
     */
    public PageViewComponent findPageView(WXVContainer root) {
        for(int i = 0; i < root.getChildCount(); i++) {
            WXComponent component = root.getChild(i);
            if(component instanceof PageViewComponent) {
                if(pagesName.equals(((PageViewComponent) component).getName())) {
                    return (PageViewComponent) component;
                }
            }
            if(component instanceof WXVContainer) {
                PageViewComponent viewComponent = findPageView((WXVContainer) component);
                if(viewComponent != null) {
                    return viewComponent;
                }
            }
        }
        return null;
    }
    public NavigationTabView getNavigationView() {
        return navigationView;
    }
    /**
     * Null is ignored and the current link is kept. Otherwise the old page view's listener is
     * removed before the new one is registered, so only one page view at a time feeds this tab
     * strip; registering also makes the page view push its current titles, if it has pages,
     * through onChangeTitles.
     */
    public void setPageView(PageViewComponent pageView) {
        if(pageView != null) {
            if(pageViewRef != null && pageViewRef.get() != null) {
                pageViewRef.get().removeOnPageViewEvent(pageViewListener);
            }
            if(pageViewRef != null) {
                pageViewRef.clear();
                pageViewRef = null;
            }
            pageViewRef = new WeakReference<PageViewComponent>(pageView);
            pageView.addOnPageViewEvent(pageViewListener);
        }
    }
    @WXComponentProp(name = "pagesName")
    public void setPagesName(String pagesName) {
        this.pagesName = pagesName;
        // A null or empty name is stored but links nothing. The climb stops at the container with
        // no parent, so the search covers the whole component tree; PageViewComponent.setName does
        // the mirror search, so whichever of the two props is applied second makes the link.
        if(!TextUtils.isEmpty(this.pagesName)) {
            WXVContainer root = getParent();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            PageViewComponent viewComponent = findPageView(root);
            if(viewComponent != null) {
                setPageView(viewComponent);
            }
        }
    }
    public String getPagesName() {
        return this.pagesName;
    }
    @WXComponentProp(name = "spacing")
    public void setSpacing(String spacing) {
        // Like the other size setters, the string is parsed as a float in Weex units and scaled to
        // pixels by screen width over viewport width, then truncated; 20 with a 750 viewport on a
        // 1080-pixel-wide screen gives 28.
        if(getHostView() != null && spacing != null) {
            navigationView.setSpacing((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(spacing), getInstance().getViewPortWidth()));
        }
    }
    @WXComponentProp(name = "color")
    public void setColor(String color) {
        if(getHostView() != null && !TextUtils.isEmpty(color)) {
            int colorValue = WXResourceUtils.getColor(color);
            // WXResourceUtils.getColor returns Integer.MIN_VALUE for an unparseable color, in
            // which case the current color is kept.
            if (colorValue != Integer.MIN_VALUE) {
                navigationView.setColor(colorValue);
            }
        }
    }
    @WXComponentProp(name = "selectedColor")
    public void setSelectedColor(String color) {
        if(getHostView() != null && !TextUtils.isEmpty(color)) {
            int colorValue = WXResourceUtils.getColor(color);
            if (colorValue != Integer.MIN_VALUE) {
                navigationView.setSelectedColor(colorValue);
            }
        }
    }
    @WXComponentProp(name = "indicatorColor")
    public void setIndicatorColor(String color) {
        if(getHostView() != null && !TextUtils.isEmpty(color)) {
            int colorValue = WXResourceUtils.getColor(color);
            if (colorValue != Integer.MIN_VALUE) {
                navigationView.setIndicatorColor(colorValue);
            }
        }
    }
    @WXComponentProp(name = "indicatorHeight")
    public void setIndicatorHeight(String ih) {
        if(getHostView() != null && ih != null) {
            navigationView.setIndicatorHeight((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(ih), getInstance().getViewPortWidth()));
        }
    }
    @WXComponentProp(name = "fontSize")
    public void setFontSize(String fontSize) {
        if(getHostView() != null && fontSize != null) {
            navigationView.setTextSize((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(fontSize), getInstance().getViewPortWidth()));
        }
    }
    @WXComponentProp(name = "selectedFontSize")
    public void setSelectedFontSize(String fontSize) {
        if(getHostView() != null && fontSize != null) {
            navigationView.setSelectedTextSize((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(fontSize), getInstance().getViewPortWidth()));
        }
    }
    @WXComponentProp(name = "middleMode")
    public void setMiddleMode(boolean middleMode) {
        // Unlike the guarded setters, these two call navigationView directly, so they rely on the
        // host view already being created.
        navigationView.setMiddleMode(middleMode);
    }
    @WXComponentProp(name = "tabMode")
    public void setTabMode(boolean tabMode) {
        navigationView.setTabMode(tabMode);
    }
    @WXComponentProp(name = "titles")
    public void setTitles(JSONArray titles) {
        applyLayoutAndEvent(this);
        navigationView.setTitles(titles);
    }
    /**
     * Receives callbacks from the linked PageViewComponent and mirrors the pager's motion onto the
     * tab strip; setPageView and destroy add and remove this listener.
     */
    PageViewComponent.OnPageViewEvent pageViewListener = new PageViewComponent.OnPageViewEvent() {

        @Override
        public void onPageScrollStateChanged(int state) {
            if(navigationView != null) {
                ScrollTabView tabView = navigationView;
                // scrolling went idle: snap to the current tab
                if(state == 0) {
                    tabView.scrollToChild(tabView.currentPosition, 0, true);
                }
            }
        }

        @Override
        public void onChangeIndex(int index) {

        }

        @Override
        public void onPageScrolled(int position, float percent, int positionOffsetPixels) {
            if(navigationView != null) {
                ScrollTabView tabView = navigationView;
                // Position and fractional offset are stored on the tab view so its drawing follows
                // the finger, and invalidate redraws it. The scroll offset is that fraction of the
                // current tab's width: 0.5 of a 200-pixel tab gives 100. With no tabs it is 0, and
                // whether the offset is 0 is passed as scrollToChild's third argument.
                tabView.currentPosition = position;
                tabView.currentPositionOffset = percent;
                int offset;
                if(tabView.tabCount > 0) {
                    offset = (int) (tabView.tabsContainer.getChildAt(position).getWidth() * percent);
                } else {
                    offset = 0;
                }
                tabView.scrollToChild(position, offset, offset == 0);
                tabView.invalidate();
            }
        }

        @Override
        public void onPageScrolled(int position, float percent) {

        }

        @Override
        public void onPageSelected(int position) {
            if(navigationView != null) {
                // A page selected by swiping or through the page view's index highlights the
                // matching tab.
                navigationView.selectTab(position);
            }
        }

        @Override
        public void onChangeTitles(JSONArray jsonArray) {
            if(navigationView != null) {
                // The titles arrive as plain strings, taken by the page view from each page's
                // title field.
                navigationView.setTitles(jsonArray);
            }
        }
    };
    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        if(navigationView != null) {
            // The null check covers an index prop that arrives before the host view exists.
            navigationView.setIndex(index);
        }
    }
}
