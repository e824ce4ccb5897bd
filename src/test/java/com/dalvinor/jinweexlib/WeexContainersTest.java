package com.dalvinor.jinweexlib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.cache.PageCache;
import com.dalvinor.jinweexlib.component.AnimationDiv;
import com.dalvinor.jinweexlib.component.CloseContainerDiv;
import com.dalvinor.jinweexlib.component.EmbedComponent;
import com.dalvinor.jinweexlib.component.FrescoImageComponent;
import com.dalvinor.jinweexlib.component.ImagesComponent;
import com.dalvinor.jinweexlib.component.ListRelatedDiv;
import com.dalvinor.jinweexlib.component.LoadingViewComponent;
import com.dalvinor.jinweexlib.component.PageNavigationComponent;
import com.dalvinor.jinweexlib.component.PageViewComponent;
import com.dalvinor.jinweexlib.component.SlideBar;
import com.dalvinor.jinweexlib.component.SlideBarContent;
import com.dalvinor.jinweexlib.component.SlideBarMenu;
import com.dalvinor.jinweexlib.component.SwipeRefreshComponent;
import com.dalvinor.jinweexlib.component.TagsComponent;
import com.dalvinor.jinweexlib.component.UBBTextComponent;
import com.dalvinor.jinweexlib.component.WXListExComponent;
import com.dalvinor.jinweexlib.component.WXTextAreaComponent;
import com.dalvinor.jinweexlib.component.WXUBBTextDomObject;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.jinweexlib.container.view.WeexView;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXDomObjectFactory;
import com.taobao.weex.ui.WXComponentFactory;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXDiv;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WeexContainersTest extends WeexTestBase {

    @Test
    public void initializeRegistersEveryComponentAndModule() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        WXDiv root = new WXDiv(instance, WXDomObjectFactory.newInstance("div"), null);
        Object[][] tags = {{"tags", TagsComponent.class}, {"list", WXListExComponent.class},
                {"image", FrescoImageComponent.class}, {"loading-view", LoadingViewComponent.class},
                {"swipe-refresh", SwipeRefreshComponent.class}, {"ubb-text", UBBTextComponent.class},
                {"pages", PageViewComponent.class}, {"pages-navigation", PageNavigationComponent.class},
                {"textarea", WXTextAreaComponent.class}, {"images", ImagesComponent.class},
                {"embed", EmbedComponent.class}, {"div-close", CloseContainerDiv.class},
                {"div-animate", AnimationDiv.class}, {"div-related-list", ListRelatedDiv.class},
                {"slide-bar", SlideBar.class}, {"slide-bar-content", SlideBarContent.class},
                {"slide-bar-menu", SlideBarMenu.class}};
        for (Object[] tag : tags) {
            WXDomObject dom = WXDomObjectFactory.newInstance((String) tag[0]);
            WXComponent component = WXComponentFactory.newInstance(instance, dom, root);
            assertEquals(tag[1], component.getClass());
            component.createView();
            assertTrue(tag[0] + " has a view", component.getHostView() != null);
        }
        assertTrue(WXDomObjectFactory.newInstance("ubb-text") instanceof WXUBBTextDomObject);

        JSONObject value = new JSONObject();
        value.put("theme", "dark");
        call(instance.getInstanceId(), "navigatorHelper", "setGlobalValue", value);
        assertEquals(value, WeexNavigatorModule.getGlobalValue());
        call(instance.getInstanceId(), "pagesHelper", "show");
        call(instance.getInstanceId(), "databaseHelper", "close", JSONObject.parseObject("{\"namespace\":\"n\",\"database-name\":\"d\"}"));
        call(instance.getInstanceId(), "delegate", "call", "getCacheSize", new JSONObject(), null);
        call(instance.getInstanceId(), "actionSheet", "show", JSONObject.parseObject("{\"items\":[\"a\"]}"), null);
    }

    @Test
    public void activityDownloadsBundleOnceAndLaterContainersUseTheCache() throws Exception {
        String url = url("page.js");
        Intent intent = new Intent(app, WeexActivity.class).putExtra("bundleUrl", url).putExtra("title", "标题");
        WeexActivity activity = startPage(intent);
        WeexFragment fragment = (WeexFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_weex);
        assertEquals("标题", ((TextView) activity.findViewById(R.id.button_title).findViewById(R.id.text_view)).getText().toString());
        assertEquals(activity.getInstanceId(), fragment.getInstanceId());

        PageCache.CacheEntry entry = PageCache.instance.buildEntry(url);
        assertEquals(BUNDLE, new String(Files.readAllBytes(new File(entry.filePath).toPath()), "UTF-8"));
        assertEquals(1, bundleRequests.get());

        FrameLayout box = new FrameLayout(activity);
        new WeexView(activity, box, url, null);
        waitFor(() -> box.getChildCount() == 1);
        assertEquals(1, bundleRequests.get());
    }

    @Test
    public void unreachableBundleShowsRetryThatLoadsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        new WeexView(activity, box, url("missing.js"), null);
        waitFor(() -> box.getChildCount() == 1);
        TextView retry = (TextView) box.getChildAt(0);
        assertEquals(activity.getString(R.string.string_click_reload), retry.getText().toString());
        retry.performClick();
        waitFor(() -> bundleRequests.get() == 2);

        Intent intent = new Intent(app, WeexActivity.class).putExtra("bundleUrl", url("missing.js"));
        WeexActivity weexActivity = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        FrameLayout weex = weexActivity.findViewById(R.id.layout_weex);
        waitFor(() -> weex.getChildCount() == 1 && weex.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void bundleFromTheAppsWeexZipRendersFromItsFile() throws Exception {
        File dir = new File(app.getFilesDir(), "weex");
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("weex.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        new WeexView(activity, box, "file://" + new File(dir, "index.js").getPath(), null);
        waitFor(() -> box.getChildCount() == 1 && box.getChildAt(0) instanceof FrameLayout);
        assertFalse(new File(app.getFilesDir(), "WeexPages").exists());
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    @Test
    public void debugModeLoadsEveryRenderThroughTheHttpAdapter() {
        JINWeexSDKEngine.initialize(app, true, null, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 1; i <= 2; i++) {
            FrameLayout box = new FrameLayout(activity);
            new WeexView(activity, box, url("page.js"), null);
            waitFor(() -> box.getChildCount() == 1);
            assertEquals(i, bundleRequests.get());
        }
        assertFalse(new File(app.getFilesDir(), "WeexPages").exists());
    }

    @Test
    public void navigatorBarShowsItemsAndSendsTheirClicksToThePage() {
        WeexActivity activity = startPage("page.js");
        String id = activity.getInstanceId();
        String rootRef = WXSDKManager.getInstance().getSDKInstance(id).getRootComponent().getRef();

        View right = activity.findViewById(R.id.button_right);
        assertEquals(View.GONE, right.getVisibility());
        call(id, "navigatorHelper", "setNavBarRightItem", JSONObject.parseObject("{\"title\":\"完成\",\"titleColor\":\"#ff0000\"}"));
        assertEquals(View.VISIBLE, right.getVisibility());
        TextView rightTitle = right.findViewById(R.id.text_view);
        assertEquals("完成", rightTitle.getText().toString());
        assertEquals(0xFFFF0000, rightTitle.getCurrentTextColor());
        right.performClick();
        assertTrue(events.toString(), events.contains("clickrightitem " + rootRef + " null"));

        String dot = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        call(id, "navigatorHelper", "setNavBarLeftItem", JSONObject.parseObject("{\"icon\":\"" + dot + "\"}"));
        View leftIcon = activity.findViewById(R.id.button_left).findViewById(R.id.image_button);
        assertEquals(View.VISIBLE, leftIcon.getVisibility());

        call(id, "navigatorHelper", "clearNavBarRightItem");
        assertEquals(View.GONE, right.getVisibility());
        call(id, "navigatorHelper", "setNavBarHidden", JSONObject.parseObject("{\"hidden\":true}"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_navigator).getVisibility());
    }

    @Test
    public void engineBroadcastsReachRenderedPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        WeexView view = new WeexView(activity, box, url("page.js"), null);
        waitFor(() -> box.getChildCount() == 1);
        JINWeexSDKEngine.enterBackground(app);
        JINWeexSDKEngine.enterForeground(app);
        JINWeexSDKEngine.broadcastMessage(app, "unreadMessagesChanged");
        waitFor(() -> events.size() == 3);
        assertEquals("[enterBackground null {}, enterForeground null {}, broadcastMessage null {message=unreadMessagesChanged}]", events.toString());

        view.Destroy();
        JINWeexSDKEngine.enterBackground(app);
        waitFor(() -> true);
        assertEquals(3, events.size());
    }
}
