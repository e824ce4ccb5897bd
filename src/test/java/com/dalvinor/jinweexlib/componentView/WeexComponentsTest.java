package com.dalvinor.jinweexlib.componentView;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.dalvinor.jinweexlib.WeexTestBase;
import com.dalvinor.jinweexlib.component.AnimationDiv;
import com.dalvinor.jinweexlib.component.EmbedComponent;
import com.dalvinor.jinweexlib.component.FrescoImageComponent;
import com.dalvinor.jinweexlib.component.ListRelatedDiv;
import com.dalvinor.jinweexlib.component.PageNavigationComponent;
import com.dalvinor.jinweexlib.component.PageViewComponent;
import com.dalvinor.jinweexlib.component.SlideBar;
import com.dalvinor.jinweexlib.component.SwipeRefreshComponent;
import com.dalvinor.jinweexlib.component.UBBTextComponent;
import com.dalvinor.jinweexlib.component.WXListExComponent;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXDomObjectFactory;
import com.taobao.weex.ui.WXComponentFactory;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;
import com.taobao.weex.utils.WXViewUtils;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each custom component, made for a node of a rendered page as the engine makes it: its host
 * view, its props applied, its events fired to the page.
 */
public class WeexComponentsTest extends WeexTestBase {
    private WeexActivity activity;
    private WXSDKInstance instance;
    private WXDiv root;

    @Before
    public void openPage() {
        activity = startPage("page.js");
        instance = WXSDKManager.getInstance().getSDKInstance(activity.getInstanceId());
        root = (WXDiv) instance.getRootComponent();
    }

    private static void settle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Adds a component for the node (a plain div when no component has the tag): view, layout and events, then attributes. */
    private WXComponent add(WXVContainer parent, String tag, String attrs, String styles, String... events) {
        WXDomObject dom = WXDomObjectFactory.newInstance(tag);
        if (attrs != null) {
            dom.getAttrs().putAll(JSON.parseObject(attrs, Feature.OrderedField));
        }
        if (styles != null) {
            dom.getStyles().putAll(JSON.parseObject(styles, Feature.OrderedField));
        }
        dom.getEvents().addAll(Arrays.asList(events));
        WXComponent component = WXComponentFactory.newInstance(instance, dom, parent);
        if (component == null) {
            component = new WXDiv(instance, dom, parent);
        }
        parent.addChild(component);
        component.applyLayoutAndEvent(component);
        component.bindData(component);
        settle(20);
        return component;
    }

    @Test
    public void textAndFormComponentsApplyPropsAndFireEvents() {
        TagsView tags = (TagsView) add(root, "tags", "{'tags':['甲','乙'],'color':'#ff0000'}", null).getHostView();
        assertEquals(Arrays.asList("甲", "乙"), tags.getTags());
        assertEquals(0xFFFF0000, tags.getTextColor());

        UBBTextComponent ubb = (UBBTextComponent) add(root, "ubb-text", "{'ubbMode':true,'value':'[b]粗体[/b]'}", "{'lines':2}", "clickContent");
        TextView text = (TextView) ubb.getHostView();
        assertEquals("粗体", text.getText().toString());
        assertEquals(2, text.getMaxLines());
        text.performClick();
        assertTrue(events.contains("clickContent " + ubb.getRef() + " {}"));

        assertTrue(add(root, "textarea", "{'focusOnShow':true}", null).getHostView().isFocused());

        SwipeRefreshComponent refresh = (SwipeRefreshComponent) add(root, "swipe-refresh", "{'refreshing':true}", null, "refresh", "stopRefresh");
        assertTrue(((SwipeRefreshLayout) refresh.getHostView()).isRefreshing());
        refresh.onRefresh();
        refresh.updateProperties(JSON.parseObject("{'refreshing':false}"));
        settle(1000);
        assertTrue(events.contains("refresh " + refresh.getRef() + " {}"));
        assertTrue(events.contains("stopRefresh " + refresh.getRef() + " {}"));

        FrescoImageComponent image = (FrescoImageComponent) add(root, "image", "{'src':'pic.png'}", "{'width':100,'height':100}");
        waitFor(() -> ((GestureImageView) image.getHostView()).getController() != null);

        // the spinner turns without end, so the looper is not run while it does
        WXComponent loading = add(root, "loading-view", "{'color':'#00ff00'}", "{'width':50,'height':50}");
        loading.updateProperties(JSON.parseObject("{'animate':true}"));
        assertNotNull(loading.getHostView().getAnimation());
        loading.destroy();
        assertEquals(null, loading.getHostView().getAnimation());
    }

    @Test
    public void pagesNavigationAndImagesFollowEachOther() {
        PageViewComponent pages = (PageViewComponent) add(root, "pages", "{'name':'main','pageVisible':false,'pages':["
                + "{'title':'一','url':'p1.js'},{'title':'二','url':'p2.js'},{'title':'三','url':'p3.js'}]}", "{'height':600}", "change");
        PageNavigationComponent navigation = (PageNavigationComponent) add(root, "pages-navigation", "{'pagesName':'main'}", "{'height':80}", "change");
        View images = add(root, "images", "{'images':['a.png','b.png','c.png'],'pagesName':'main'}", "{'height':100}").getHostView();
        ComponentMemoryManager pager = (ComponentMemoryManager) pages.getHostView();
        waitFor(() -> pager.holderManager.holders.size() == 2 && pager.holderManager.holders.get(1).container.getChildCount() == 1);

        ComponentMemoryManager.PageHolder first = pager.holderManager.holders.get(0);
        View firstPage = first.container.getChildAt(0);
        assertEquals(View.INVISIBLE, firstPage.getVisibility());
        call(first.renderer.getInstanceId(), "pagesHelper", "show");
        assertEquals(View.VISIBLE, firstPage.getVisibility());

        NavigationTabView tabs = navigation.getNavigationView();
        assertEquals(3, tabs.tabCount);
        assertEquals("三", ((TextView) tabs.tabsContainer.getChildAt(2)).getText().toString());
        assertEquals(3, ((FrameLayout) images).getChildCount());
        tabs.tabsContainer.getChildAt(2).performClick();
        settle(20);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(events.toString(), events.contains("change " + navigation.getRef() + " {index=2}"));
        assertTrue(events.contains("change " + pages.getRef() + " {index=2}"));

        // the first page left the pager, so memory pressure releases it; it renders again when needed
        assertTrue(first.container.getParent() == null);
        ComponentMemoryManager.trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(pager.holderManager.holders.contains(first));
        pager.setCurrentItem(0, false);
        waitFor(() -> pager.holderManager.get(0) != null && pager.holderManager.get(0).container.getChildCount() == 1);
    }

    @Test
    public void divComponentsAnimateFollowTheListSlideAndClose() {
        AnimationDiv animated = (AnimationDiv) add(root, "div-animate", "{'animation':'{\"duration\":100,\"styles\":"
                + "{\"opacity\":\"0.5\",\"transform\":\"translateX(75px)\"}}'}", "{'width':100,'height':100}", "animateFinish");
        settle(300);
        assertTrue(events.toString(), events.contains("animateFinish " + animated.getRef() + " {\"result\":\"SUCCESS\"}"));
        assertEquals(0.5f, animated.getHostView().getAlpha(), 0.01f);
        assertEquals(WXViewUtils.getRealPxByWidth(75, 750), animated.getHostView().getTranslationX(), 1f);

        WXListExComponent list = (WXListExComponent) add(root, "list", "{'name':'feed'}", "{'height':600}", "topChange");
        for (int i = 0; i < 20; i++) {
            add(list, "div", null, "{'height':200}");
        }
        ListRelatedDiv related = (ListRelatedDiv) add(root, "div-related-list", "{'listName':'feed','fromOffset':0,'toOffset':200}", "{'height':50}");
        RecyclerView recycler = ((BounceRecyclerView) list.getHostView()).getInnerView();
        recycler.scrollBy(0, 400);
        settle(20);
        assertEquals(1f, related.getHostView().getAlpha(), 0.01f);
        recycler.scrollBy(0, -400);
        settle(20);
        assertEquals(0f, related.getHostView().getAlpha(), 0.01f);
        assertTrue(events.toString(), events.contains("topChange " + list.getRef() + " {onTop=true}"));

        SlideBar bar = (SlideBar) add(root, "slide-bar", "{'slideWidth':'150'}", "{'height':100}");
        add(bar, "slide-bar-content", null, null);
        add(bar, "slide-bar-menu", null, null);
        SwipeRevealLayout slide = (SwipeRevealLayout) bar.getHostView();
        assertEquals((int) WXViewUtils.getRealSubPxByWidth(150, 750), slide.getHiddenViewWidth());
        assertEquals(2, slide.getChildCount());

        add(root, "div-close", null, "{'width':50,'height':50}").getHostView().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void embedRendersItsPageInsideTheHostPage() {
        EmbedComponent embed = (EmbedComponent) add(root, "embed", null, "{'height':300}");
        embed.renderNewURL("inner.js");
        waitFor(() -> embed.getHostView().getChildCount() == 1);
        WXSDKInstance nested = embed.getNestedInstance();
        assertEquals(url("inner.js"), WeexRenderer.getBundleUrl(nested.getInstanceId()));
        embed.onAppear();
        assertTrue(events.contains("viewappear " + nested.getRootComponent().getRef() + " null"));
        assertNotNull(nested.getRootView().getParent());
    }
}
