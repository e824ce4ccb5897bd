package com.dalvinor.jinweexlib;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.bridge.WXModuleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine initialized as the app does (release mode), bundles served by the stand-in server
 * under /weex/ (missing.js answers 404), and the events the pages' scripts would get collected as
 * "type ref data".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class WeexTestBase {
    protected static final String BUNDLE = "// { \"framework\": \"Vue\" }\nnew Vue({ el: '#root' })\n";

    protected Application app;
    protected StandInServer server;
    protected final AtomicInteger bundleRequests = new AtomicInteger();
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startEngine() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(0);
        server.route("/weex/", exchange -> {
            bundleRequests.incrementAndGet();
            if (exchange.getRequestURI().getPath().endsWith("missing.js")) {
                StandInServer.send(exchange, 404, "not found");
            } else {
                StandInServer.send(exchange, 200, BUNDLE.getBytes(StandardCharsets.UTF_8), "application/javascript");
            }
        });
        server.start();
        JINWeexSDKEngine.initialize(app, false, null, true);
        WXBridgeManager.scriptListener = (instanceId, ref, type, data, domChanges) -> events.add(type + " " + ref + " " + data);
    }

    @After
    public void stopEngine() {
        WXBridgeManager.scriptListener = null;
        JINWeexSDKEngine.setDelegateAdapter(null);
        server.stop();
    }

    protected String url(String page) {
        return server.url() + "/weex/" + page;
    }

    /** A WeexActivity for the bundle, once its page is rendered. */
    protected WeexActivity startPage(Intent intent) {
        WeexActivity activity = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        FrameLayout weex = activity.findViewById(R.id.layout_weex);
        waitFor(() -> weex.getChildCount() == 1 && weex.getChildAt(0) instanceof FrameLayout);
        return activity;
    }

    protected WeexActivity startPage(String page) {
        return startPage(new Intent(app, WeexActivity.class).putExtra("bundleUrl", url(page)));
    }

    /** Runs the main looper, its clock moving with real time, until done, for at most 10 s. */
    protected static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Calls a module's JS method as the engine does for a page. */
    protected static Object call(String instanceId, String module, String method, Object... args) {
        JSONArray list = new JSONArray();
        for (Object arg : args) {
            list.add(arg);
        }
        return WXModuleManager.callModuleMethod(instanceId, module, method, list);
    }
}
