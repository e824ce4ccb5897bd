/*
 * Hosts a nested Weex page inside a div. renderNewURL and reload pass the stored src and params to
 * a WeexRenderer presenter, which reports back through the RenderContract.RenderListener callbacks
 * implemented here. When a view is created, it replaces whatever the host FrameLayout held; on a
 * network error, a tappable error image takes its place. Every render, refresh and exception
 * callback is forwarded, with the nested instance, to an optional IWXRenderListener. Appear,
 * disappear and destroy events are passed on to the presenter.
 */
package com.dalvinor.jinweexlib.component;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvinor.jinweexlib.embed.RenderContract;
import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.taobao.weappplus_sdk.R;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.NestedContainer;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXLogUtils;
import com.taobao.weex.utils.WXViewUtils;

@Component(lazyload = false)
public class EmbedComponent extends WXDiv implements NestedContainer, RenderContract.RenderListener {

    /**
     * Size of the error image, 270 by 260 units, first scaled against a 750-wide viewport. Each
     * constructor recomputes both shared statics against the current viewport width, so the last
     * instance created decides the size for all instances.
     */
    private static int errorWidth  = (int) WXViewUtils.getRealPxByWidth(270, 750);
    private static int errorHeight = (int) WXViewUtils.getRealPxByWidth(260, 750);

    private String         src;
    private String         params;
    private IWXRenderListener renderListener;

    private RenderContract.Presenter controller;

    public EmbedComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
        // The presenter gets this component as its listener, so its callbacks arrive in the onWeex
        // and onRender methods below.
        controller = new WeexRenderer(this);
        errorWidth = (int) WXViewUtils.getRealPxByWidth(270, WXSDKInstance.getViewPortWidth());
        errorHeight = (int) WXViewUtils.getRealPxByWidth(260, WXSDKInstance.getViewPortWidth());
    }

    /**
     * Renders whatever src and params hold at the time of the call, so callers set them first, as
     * renderNewURL does.
     */
    protected final void loadContent() {
        controller.render(src, params, getContext(), getInstance());
    }

    @Override
    public void destroy() {
        super.destroy();
        // The presenter is torn down only after the parent's destroy has run, and src is cleared
        // last.
        if (controller != null)
            controller.onDestroy();

        src = null;
    }


    public WXSDKInstance getNestedInstance() {
        return controller.getInstance();
    }

    public String getParams() {
        return params;
    }

    public String getSrc() {
        return src;
    }

    @Override
    public ViewGroup getViewContainer() {
        return getHostView();
    }

    public void onAppear() {
        if (controller != null)
            controller.onViewAppear();
    }

    public void onDisappear() {
        if (controller != null)
            controller.onViewDisappear();
    }

    @Override
    public void onRefreshSuccess(int width, int height) {
        if (renderListener != null) {
            renderListener.onRefreshSuccess(getNestedInstance(), width, height);
        }
    }

    @Override
    public void onRenderSuccess(int width, int height) {
        if (renderListener != null) {
            renderListener.onRenderSuccess(getNestedInstance(), width, height);
        }
    }

    @Override
    public void onWeexViewCreated(View view) {
        // Only one child is kept: the new nested view replaces the earlier content or the error
        // image.
        FrameLayout layout = getHostView();
        layout.removeAllViews();
        layout.addView(view);
        if (renderListener != null) {
            renderListener.onViewCreated(getNestedInstance(), view);
        }
    }

    @Override
    public void onWeexViewCreatedException(String code, String msg) {
        // Only the network error code gets the fallback image; every code, this one included, is
        // still forwarded to the listener below.
        if (TextUtils.equals(code, "wx_network_error")) {
            final ImageView errorView = new ImageView(getContext());
            errorView.setImageResource(R.drawable.error);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(errorWidth, errorHeight);
            params.gravity = Gravity.CENTER;
            errorView.setLayoutParams(params);
            errorView.setScaleType(ImageView.ScaleType.FIT_XY);
            errorView.setAdjustViewBounds(true);
            // Tapping the error image retries loading once
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is detached and the view disabled before loadContent, so
                    // further taps do nothing and one tap starts at most one retry. If the retry
                    // fails again, a new error view is built.
                    v.setOnClickListener(null);
                    v.setEnabled(false);
                    loadContent();
                }
            });
            FrameLayout layout = getHostView();
            layout.removeAllViews();
            layout.addView(errorView);
            WXLogUtils.e("WXEmbed", "NetWork failure :" + code + ",\n error message :" + msg);
        }
        if (renderListener != null) {
            renderListener.onException(getNestedInstance(), code, msg);
        }
    }

    @Override
    public void reload() {
        loadContent();

    }

    @Override
    public void renderNewURL(String url) {
        renderNewURL(url, null);
    }

    /**
     * Stores the new target before rendering, so a later reload repeats this URL with these
     * params. The one-argument overload passes null params.
     */
    public void renderNewURL(String url, String params) {
        this.src = url;
        this.params = params;
        loadContent();
    }

    @Override
    public void setOnNestEventListener(OnNestedInstanceEventListener listener) {
    }

    public void setOnRenderListener(IWXRenderListener listener) {
        this.renderListener = listener;
    }

}
