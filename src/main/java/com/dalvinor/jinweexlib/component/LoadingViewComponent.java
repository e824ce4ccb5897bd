/*
 * Weex component backed by a CircularLoadingView, passing the animate, color and lineWidth props
 * through to that view. Each setter checks first that the host view exists. destroy stops the
 * animation and makes the view transparent before the parent's teardown runs.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.dalvinor.jinweexlib.componentView.CircularLoadingView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

public class LoadingViewComponent extends WXComponent {

    public LoadingViewComponent(WXSDKInstance instance, WXDomObject domObject, WXVContainer parent) {
        super(instance, domObject, parent);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        LoadingViewComponent.this.getClass().getName();
        return createLoadingView(context);
    }

    private CircularLoadingView createLoadingView(@NonNull Context context){
        LoadingViewComponent.this.getClass().getName();
        return  new CircularLoadingView(context);
    }

    @Override
    public void destroy() {
        setAnimate(false);
        if(getHostView()!=null){
            ((CircularLoadingView)getHostView()).setAlpha(0);
        }
        super.destroy();
    }

    @WXComponentProp(name = "animate")
    public void setAnimate(boolean animate) {
        LoadingViewComponent.this.getClass().getName();
        // Prop values that arrive before the host view exists are dropped, not stored for later.
        if(getHostView()!=null){
            ((CircularLoadingView)getHostView()).setAnimate(animate);
        }
    }

    @WXComponentProp(name = "color")
    public void setColor(String color) {
        if(getHostView()!=null && !TextUtils.isEmpty(color)){
            int colorValue = WXResourceUtils.getColor(color);
            // Integer.MIN_VALUE is treated as a failed parse, so an unparsable color keeps the
            // current one.
            if (colorValue != Integer.MIN_VALUE) {
                ((CircularLoadingView) getHostView()).setColor(colorValue);
            }
        }
    }

    @WXComponentProp(name = "lineWidth")
    public void setLineWidth(String lineWidth) {
        if(getHostView()!=null && lineWidth!=null){
            float lineWidthVal = WXUtils.getFloat(lineWidth);
            // Converted from viewport units to device pixels, then cast to int, which drops the
            // fraction, so 2.9 pixels become 2.
            lineWidthVal = WXViewUtils.getRealSubPxByWidth(lineWidthVal, getInstance().getViewPortWidth());
            ((CircularLoadingView)getHostView()).setLineWidth((int) lineWidthVal);
        }
    }

}
