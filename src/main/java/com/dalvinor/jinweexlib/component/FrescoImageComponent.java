/*
 * Image component whose host view is a Fresco drawee, a GestureImageView. Appear and disappear
 * notifications start and stop an animated image once it is ready. When the loaded image has no
 * animation, the component unsubscribes from the parent scroller. Border radius goes through the
 * drawee hierarchy's rounding params, and the view's reference back to this component is set on
 * creation and cleared on destroy.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvinor.jinweexlib.componentView.GestureImageView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.Scrollable;
import com.taobao.weex.ui.component.WXImage;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXViewUtils;

public class FrescoImageComponent extends WXImage {
    private GestureImageView draweeView;

    public FrescoImageComponent(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);
    }

    @Override
    public void notifyAppearStateChange(String wxEventType, String direction) {
        super.notifyAppearStateChange(wxEventType, direction);
        // Acts only once imageReady is set and a controller exists; events that arrive before that
        // reach super and nothing else.
        if(("appear".equals(wxEventType) || "disappear".equals(wxEventType)) && draweeView != null && draweeView.getController() != null && draweeView.imageReady) {
            Animatable anim = draweeView.getController().getAnimatable();
            if (anim != null) {
                if("appear".equals(wxEventType)) {
                    anim.start();
                } else if("disappear".equals(wxEventType)) {
                    anim.stop();
                }
            } else {
                // A ready image with no Animatable is static, so both events are unbound from the
                // parent scroller and no more notifications arrive for it.
                Scrollable scroller = getParentScroller();
                if (scroller != null) {
                    scroller.unbindAppearEvent(this);
                    scroller.unbindDisappearEvent(this);
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if(draweeView!=null)
            draweeView.setWxComponent(null);
    }

    @Override
    protected ImageView initComponentHostView(@NonNull Context context) {
        draweeView = new GestureImageView(context);
        // The view keeps a reference back to this component; destroy sets it to null again.
        draweeView.setWxComponent(this);
        draweeView.setScaleType(ImageView.ScaleType.FIT_XY);
        draweeView.getHierarchy();
        return draweeView;
    }

    @Override
    public void setBorderRadius(String key, float radius) {
        if (getHostView() != null) {
            // Reuses the hierarchy's existing rounding params when present, so earlier rounding
            // settings are kept.
            GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) getHostView()).getHierarchy();
            RoundingParams rounding = hierarchy.getRoundingParams();
            if (rounding == null) {
                rounding = new RoundingParams();
            }
            float realRadius;
            switch (key) {
                // Only the uniform key changes the corners, scaled from viewport units to device
                // pixels. The per-corner keys do nothing, yet the params are still written back
                // below.
                case "borderRadius":
                    realRadius = WXViewUtils.getRealSubPxByWidth(radius, getInstance().getViewPortWidth());
                    rounding.setCornersRadius(realRadius);
                    break;

                case "borderTopLeftRadius":
                    break;
                case "borderTopRightRadius":
                    break;
                case "borderBottomRightRadius":
                    break;
                case "borderBottomLeftRadius":
                    break;
            }
            hierarchy.setRoundingParams(rounding);
        }
    }

    @Override
    public void setSrc(String src) {
        // An empty source is replaced by a single space before it reaches the parent; any other
        // value, null included, passes through unchanged.
        super.setSrc("".equals(src) ? " " : src);
    }

    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
    }
}
