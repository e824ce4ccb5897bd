/*
 * Wraps a pager view, ComponentMemoryManager, as a Weex component that shows the pages from the
 * pages prop and reports scrolling, selection and title changes to registered OnPageViewEvent
 * listeners. Pager callbacks arrive in pageChangeListener, which forwards them to each listener
 * and, on selection, records the index, fires a Weex change event and resets the status bar style.
 * Setting the name prop searches the whole component tree for a PageNavigationComponent and any
 * ImagesComponent whose pagesName matches and links them to this page view. destroy empties the
 * pager's page holders and unregisters its component callbacks.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.componentView.ComponentMemoryManager;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageViewComponent extends WXComponent {
    /**
     * -1 means no page selected yet, so the first index prop, even 0, always reaches the pager.
     */
    private int currentIndex = -1;
    Map<String, Object> eventAttrs = new HashMap<>();
    public PageViewComponent(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);
    }
    /**
     * Listeners are kept in registration order, and addOnPageViewEvent keeps each one in the list
     * at most once.
     */
    private List<PageViewComponent.OnPageViewEvent> pageViewEvents = new ArrayList<>();
    public void addOnPageViewEvent(PageViewComponent.OnPageViewEvent event) {
        if(!pageViewEvents.contains(event)) {
            pageViewEvents.add(event);
            // A new listener gets the current titles right away, so a tab strip linked after the
            // pages prop still receives them.
            notifyTitles(pages);
        }
    }
    private void notifyTitles(JSONArray jsonArray) {
        for(PageViewComponent.OnPageViewEvent event : pageViewEvents) {
            // Nothing is sent until pages is set. Each entry must be an object, and only its title
            // string is passed on, so pages [{title:A},{title:B}] become [A, B]; the titles array
            // is rebuilt for each listener.
            if(pages != null && event != null) {
                JSONArray titles = new JSONArray();
                for(int i = 0;i<jsonArray.size();i++) {
                    titles.add(jsonArray.getJSONObject(i).getString("title"));
                }
                event.onChangeTitles(titles);
            }
        }
    }
    public void removeOnPageViewEvent(PageViewComponent.OnPageViewEvent event) {
        pageViewEvents.remove(event);
    }
    private ComponentMemoryManager pageView;
    private ComponentMemoryManager createPageView(@NonNull Context context) {
        pageView = new ComponentMemoryManager(context, this);
        pageView.addOnPageChangeListener(pageChangeListener);
        pageView.setOnRenderEvent(renderListener);
        return pageView;
    }
    @Override
    public void destroy() {
        super.destroy();
        if(pageView != null) {
            ComponentMemoryManager view = pageView;
            // Taking holders from the end means no remaining element shifts; each holder leaves
            // the list before its destroy runs.
            if(view.holderManager != null) {
                ComponentMemoryManager.PageHolderManager manager = view.holderManager;
                // release the cached pages, last one first
                while(manager.holders.size() > 0) {
                    ComponentMemoryManager.PageHolder holder = manager.holders.get(manager.holders.size() - 1);
                    manager.holders.remove(holder);
                    holder.destroy();
                }
            }
            // Detaches the pager's component callbacks from its context so the context stops
            // calling into this destroyed view.
            view.getContext().unregisterComponentCallbacks(view.componentCallbacks);
        }
    }
    /**
     * Both outcomes of a page render reset this instance's status bar style, but only when a nav
     * bar setter is registered for it.
     */
    ComponentMemoryManager.RenderListener renderListener = new ComponentMemoryManager.RenderListener() {
        @Override
        public void onRenderRenderFail() {
            WeexNavigatorModule.NavBarSetter setter = WeexNavigatorModule.getNavBarSetter(getInstanceId());
            if (setter != null) {
                setter.resetStatusBarStyle();
            }
        }

        @Override
        public void onRenderRenderSuccess() {
            WeexNavigatorModule.NavBarSetter setter = WeexNavigatorModule.getNavBarSetter(getInstanceId());
            if (setter != null) {
                setter.resetStatusBarStyle();
            }
        }
    };
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            for(PageViewComponent.OnPageViewEvent event : pageViewEvents) {
                if(event != null) {
                    event.onPageScrollStateChanged(state);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skipped while the pager has no width, which also avoids dividing by zero. percent is
            // the pixel offset over the pager width, so 540 pixels on a 1080-wide pager gives 0.5.
            // Each listener gets both overloads: the two-argument one with this percent, the
            // three-argument one with the pager's own positionOffset.
            if(pageView.getWidth() != 0) {
                float percent = (float) positionOffsetPixels / (float) pageView.getWidth();
                for(PageViewComponent.OnPageViewEvent event : pageViewEvents) {
                    if(event != null) {
                        event.onPageScrolled(position, percent);
                        event.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }
            }
        }
        @Override
        public void onPageSelected(int position) {
            // Recorded first, so a later index prop with the same value does not move the pager
            // again.
            currentIndex = position;
            for(PageViewComponent.OnPageViewEvent event : pageViewEvents) {
                if(event != null) {
                    event.onChangeIndex(position);
                }
                if(event != null) {
                    event.onPageSelected(position);
                }
            }

            // Same change payload as the tab strip: the index in the event data and as an attrs
            // update, sent only when a change handler is bound and the view is on screen.
            WXEvent events = getDomObject().getEvents();
            String ref =  PageViewComponent.this.getDomObject().getRef();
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

            // The status bar style is also reset on every page change.
            WeexNavigatorModule.NavBarSetter setter = WeexNavigatorModule.getNavBarSetter(getInstanceId());
            if (setter != null) {
                setter.resetStatusBarStyle();
            }
        }
    };
    @NonNull
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createPageView(context);
    }
    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
    }

    private JSONArray pages;
    @WXComponentProp(name = "pages")
    public void setPages(JSONArray pages) {
        this.pages = pages;
        // pageView exists only after initComponentHostView, so the host view must be created
        // first; listeners get the new titles after the pager gets the pages.
        pageView.setPages(this.pages);
        notifyTitles(this.pages);
    }

    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        if(currentIndex != index) {
            currentIndex = index;
            // false jumps to the page without animation; the pager then reports the selection
            // through pageChangeListener.
            pageView.setCurrentItem(currentIndex, false);
        }
    }


    @WXComponentProp(name = "pageVisible")
    public void setPageVisible(boolean pageVisible) {
        pageView.setPageVisible(pageVisible);
    }

    private String name;
    @WXComponentProp(name = "name")
    public void setName(String name) {
        this.name = name;
        // Mirror of PageNavigationComponent.setPagesName: climbs to the root, links the first tab
        // strip whose pagesName matches, then every matching ImagesComponent. A null or empty name
        // links nothing.
        if(!TextUtils.isEmpty(this.name)) {
            WXVContainer root = getParent();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            PageNavigationComponent navigationComponent = findNavigationComponent(root);
            if(navigationComponent != null) {
                navigationComponent.setPageView(this);
            }

            List<ImagesComponent> imagesComponents = new ArrayList<>();
            findImagesComponent(root, imagesComponents);
            for(ImagesComponent imagesComponent : imagesComponents) {
                imagesComponent.setPageView(this);
            }
        }
    }
    public String getName() {
        return this.name;
    }
    /**
     * Unlike the tab-strip search, this collects all matches, in depth-first order, into the
     * caller's list instead of stopping at the first; name must be non-null.
     */
    public void findImagesComponent(WXVContainer root, List<ImagesComponent> imagesComponents) {
        for(int i = 0; i < root.getChildCount(); i++) {
            WXComponent component = root.getChild(i);
            if(component instanceof ImagesComponent) {
                if(name.equals(((ImagesComponent) component).getPagesName())) {
                    imagesComponents.add((ImagesComponent) component);
                }
            }
            if(component instanceof WXVContainer) {
                findImagesComponent((WXVContainer) component, imagesComponents);
            }
        }
    }
    /**
     * Depth-first, so the first match in child order wins; null when no tab strip names this page
     * view.
     */
    public PageNavigationComponent findNavigationComponent(WXVContainer root) {
        for(int i = 0; i < root.getChildCount(); i++) {
            WXComponent component = root.getChild(i);
            if(component instanceof PageNavigationComponent) {
                if(name.equals(((PageNavigationComponent) component).getPagesName())) {
                    return (PageNavigationComponent) component;
                }
            }
            if(component instanceof WXVContainer) {
                PageNavigationComponent viewComponent = findNavigationComponent((WXVContainer) component);
                if(viewComponent != null) {
                    return viewComponent;
                }
            }
        }
        return null;
    }
    /**
     * Callbacks this page view makes to linked components; on selection both onChangeIndex and
     * onPageSelected are sent, onChangeIndex first.
     */
    public interface OnPageViewEvent {
        void onPageScrollStateChanged(int state);
        void onChangeIndex(int index);
        void onPageScrolled(int position, float percent, int positionOffsetPixels);
        void onPageScrolled(int position, float percent);
        void onPageSelected(int position);
        void onChangeTitles(JSONArray titles);
    }
}
