/*
 * Stand-in for the Weex SDK's com.taobao.weex.WXSDKInstance (plain stand-in of the engine: no
 * JavaScript engine runs the bundle). An instance loads its bundle (a file: URL directly, any
 * other URL through the IWXHttpAdapter), then holds a root div and its container view and reports
 * them to the render listener on the UI thread; an unreachable bundle reports wx_network_error.
 */
package com.taobao.weex;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXDiv;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    private static final AtomicInteger nextId = new AtomicInteger();

    private final Context context;
    private final String instanceId;
    private IWXRenderListener renderListener;
    private String bundleUrl;
    private WXComponent rootComponent;
    private View rootView;

    public WXSDKInstance(Context context) {
        this.context = context;
        this.instanceId = String.valueOf(nextId.incrementAndGet());
        WXSDKManager.getInstance().addInstance(this);
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    /** Weex pages are laid out on a 750-unit wide viewport. */
    public static int getViewPortWidth() {
        return 750;
    }

    public int getInstanceViewPortWidth() {
        return getViewPortWidth();
    }

    public Uri rewriteUri(Uri uri, String type) {
        URIAdapter adapter = WXSDKManager.getInstance().getURIAdapter();
        return adapter == null ? uri : adapter.rewrite(this, type, uri);
    }

    public View getRootView() {
        return rootView;
    }

    public WXComponent getRootComponent() {
        return rootComponent;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    public void renderByUrl(final String pageName, String url, final Map<String, Object> options, final String jsonInitData, final WXRenderStrategy flag) {
        bundleUrl = url;
        Uri uri = Uri.parse(url);
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            String template = null;
            try (InputStream in = new FileInputStream(uri.getPath())) {
                template = read(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            render(pageName, template, options, jsonInitData, flag);
            return;
        }
        IWXHttpAdapter adapter = WXSDKManager.getInstance().getIWXHttpAdapter();
        if (adapter == null) {
            fail("wx_network_error", "no http adapter");
            return;
        }
        WXRequest request = new WXRequest();
        request.url = url;
        request.method = "GET";
        request.instanceId = instanceId;
        adapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
            }

            @Override
            public void onHttpFinish(WXResponse response) {
                if ("200".equals(response.statusCode) && response.originalData != null) {
                    render(pageName, new String(response.originalData, StandardCharsets.UTF_8), options, jsonInitData, flag);
                } else {
                    fail("wx_network_error", response.statusCode + " " + response.errorMsg);
                }
            }
        });
    }

    /** No script runs: a non-empty bundle gets a root div, which is all a page holds here. */
    public void render(String pageName, final String template, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (renderListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(template)) {
                    renderListener.onException(WXSDKInstance.this, "wx_render_error", "empty bundle");
                    return;
                }
                WXDomObject dom = new WXDomObject();
                dom.setType("div");
                WXDiv root = new WXDiv(WXSDKInstance.this, dom, null);
                root.createView();
                FrameLayout container = new FrameLayout(context);
                container.addView(root.getHostView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootComponent = root;
                rootView = container;
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                renderListener.onViewCreated(WXSDKInstance.this, container);
                renderListener.onRenderSuccess(WXSDKInstance.this, metrics.widthPixels, metrics.heightPixels);
            }
        }, 0);
    }

    private void fail(final String code, final String msg) {
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (renderListener != null) {
                    renderListener.onException(WXSDKInstance.this, code, msg);
                }
            }
        }, 0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A global event goes to the page's script, as an event with no target element. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        WXBridgeManager.getInstance().fireEvent(instanceId, null, eventName, params, null);
    }

    public void onViewAppear() {
        if (rootComponent != null) {
            rootComponent.fireEvent("viewappear", null);
        }
    }

    public void onViewDisappear() {
        if (rootComponent != null) {
            rootComponent.fireEvent("viewdisappear", null);
        }
    }

    /* The script's lifecycle hooks are not run here: there is no script engine. */
    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        destroy();
    }

    public void destroy() {
        renderListener = null;
        if (rootComponent != null) {
            rootComponent.destroy();
        }
        rootComponent = null;
        rootView = null;
        WXSDKManager.getInstance().removeInstance(instanceId);
        WXModuleManager.destroyInstanceModules(instanceId);
    }
}
