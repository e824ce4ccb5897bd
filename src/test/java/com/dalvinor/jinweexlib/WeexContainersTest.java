package com.dalvinor.jinweexlib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.cache.PageCache;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.jinweexlib.container.view.WeexView;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.taobao.weex.WXSDKManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WeexContainersTest extends WeexTestBase {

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
