/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.WXImage (plain stand-in of the engine):
 * an ImageView whose "src" (resolved as an image URI) goes to the host's image adapter, with the
 * "placeholder" attribute and a "filter: blur(N)" style as the strategy.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.utils.SingleFunctionParser;
import com.taobao.weex.utils.WXUtils;

import java.util.List;

public class WXImage extends WXComponent<ImageView> {

    public WXImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected ImageView initComponentHostView(@NonNull Context context) {
        return new ImageView(context);
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        IWXImgLoaderAdapter adapter = WXSDKManager.getInstance().getIWXImgLoaderAdapter();
        if (adapter == null || getHostView() == null || src == null) {
            return;
        }
        String url = src.trim().isEmpty() ? src : getInstance().rewriteUri(Uri.parse(src), "image").toString();
        WXImageStrategy strategy = new WXImageStrategy();
        Object placeholder = getDomObject().getAttrs().get("placeholder");
        strategy.placeHolder = placeholder == null ? null : placeholder.toString();
        Object filter = getDomObject().getStyles().get("filter");
        if (filter != null) {
            List<Float> blur = new SingleFunctionParser<>(filter.toString(), new SingleFunctionParser.FlatMapper<Float>() {
                @Override
                public Float map(String raw) {
                    return WXUtils.getFloat(raw);
                }
            }).parse("blur");
            if (blur != null && blur.size() == 1) {
                strategy.blurRadius = (int) (float) blur.get(0);
            }
        }
        adapter.setImage(url, getHostView(), WXImageQuality.AUTO, strategy);
    }
}
