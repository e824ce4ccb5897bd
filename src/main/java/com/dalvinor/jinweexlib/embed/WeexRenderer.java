package com.dalvinor.jinweexlib.embed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.dalvinor.jinweexlib.cache.PageCache;
import com.dalvinor.jinweexlib.module.IWeexDelegateAdapter;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXRenderStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders a page for one container: the delegate adapter rewrites the url, PageCache serves the
 * bundle (downloaded and cached, or a file as it is), then a new Weex instance renders it; a
 * bundle that cannot be loaded (a failed download, or no such file) is wx_network_error, which the
 * containers answer with their retry view. The engine's broadcasts reach the rendered page as
 * global events.
 */
public class WeexRenderer implements RenderContract.Presenter, IWXRenderListener {

    /**
     * Bundle url each live instance was rendered from, before PageCache replaced it with a file.
     */
    private static final Map<String, String> bundleUrls = new ConcurrentHashMap<>();

    private final RenderContract.RenderListener listener;
    private WXSDKInstance instance;
    private Context receiverContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null) {
                return;
            }
            String action = intent.getAction();
            Map<String, Object> params = new HashMap<>();
            if ("com.dalvinor.weex.broadcastMessage".equals(action)) {
                params.put("message", intent.getStringExtra("message"));
            }
            // the event is named after the action: broadcastMessage, enterBackground, enterForeground
            instance.fireGlobalEventCallback(action.substring(action.lastIndexOf('.') + 1), params);
        }
    };

    public WeexRenderer(RenderContract.RenderListener listener) {
        this.listener = listener;
    }

    /**
     * @return the url the instance was rendered from, null for an unknown instance
     */
    public static String getBundleUrl(String instanceId) {
        return instanceId == null ? null : bundleUrls.get(instanceId);
    }

    @Override
    public void render(String url, final String params, Context context, WXSDKInstance parent) {
        destroyInstance();
        if (parent != null) {
            url = parent.rewriteUri(Uri.parse(url), "bundle").toString();
        }
        IWeexDelegateAdapter adapter = JINWeexSDKEngine.getDelegateAdapter();
        if (adapter != null) {
            url = adapter.beforeRenderURL(url);
        }
        final String bundleUrl = url;
        final WXSDKInstance target = new WXSDKInstance(context);
        target.registerRenderListener(this);
        instance = target;
        bundleUrls.put(target.getInstanceId(), bundleUrl);
        if (receiverContext == null) {
            receiverContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter("com.dalvinor.weex.broadcastMessage");
            filter.addAction("com.dalvinor.weex.enterBackground");
            filter.addAction("com.dalvinor.weex.enterForeground");
            receiverContext.registerReceiver(receiver, filter);
        }
        PageCache.instance.load(bundleUrl, new PageCache.Callback() {
            @Override
            public void onSuccess(String loadUrl) {
                // a bundle file that is not there cannot be loaded, as a download that fails
                if (loadUrl.regionMatches(true, 0, "file:", 0, 5) && !new File(Uri.parse(loadUrl).getPath()).isFile()) {
                    onFailure();
                } else if (target == instance) {
                    // a later render or destroy has replaced this instance
                    Map<String, Object> options = new HashMap<>();
                    options.put("bundleUrl", bundleUrl);
                    target.renderByUrl(bundleUrl, loadUrl, options, params, WXRenderStrategy.APPEND_ASYNC);
                }
            }

            @Override
            public void onFailure() {
                if (target == instance) {
                    listener.onWeexViewCreatedException("wx_network_error", "cannot load " + bundleUrl);
                }
            }
        });
    }

    private void destroyInstance() {
        if (instance != null) {
            bundleUrls.remove(instance.getInstanceId());
            instance.onActivityDestroy();
            instance = null;
        }
    }

    @Override
    public WXSDKInstance getInstance() {
        return instance;
    }

    @Override
    public String getInstanceId() {
        return instance == null ? "" : instance.getInstanceId();
    }

    @Override
    public void fireEvent(String event, Map<String, Object> data) {
        if (instance != null && instance.getRootComponent() != null) {
            WXBridgeManager.getInstance().fireEvent(instance.getInstanceId(),
                    instance.getRootComponent().getRef(), event, data, null);
        }
    }

    @Override
    public void onActivityStart() {
        if (instance != null) {
            instance.onActivityStart();
        }
    }

    @Override
    public void onActivityResume() {
        if (instance != null) {
            instance.onActivityResume();
        }
    }

    @Override
    public void onActivityPause() {
        if (instance != null) {
            instance.onActivityPause();
        }
    }

    @Override
    public void onActivityStop() {
        if (instance != null) {
            instance.onActivityStop();
        }
    }

    @Override
    public void onDestroy() {
        destroyInstance();
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(receiver);
            receiverContext = null;
        }
    }

    @Override
    public void onViewAppear() {
        if (instance != null) {
            instance.onViewAppear();
        }
    }

    @Override
    public void onViewDisappear() {
        if (instance != null) {
            instance.onViewDisappear();
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance wxsdkInstance, View view) {
        listener.onWeexViewCreated(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
        listener.onRenderSuccess(width, height);
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
        listener.onRefreshSuccess(width, height);
    }

    @Override
    public void onException(WXSDKInstance wxsdkInstance, String errCode, String msg) {
        listener.onWeexViewCreatedException(errCode, msg);
    }
}
