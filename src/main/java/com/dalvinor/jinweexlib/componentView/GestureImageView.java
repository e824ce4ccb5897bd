/*
 * Fresco drawee view that lets a Weex gesture listener see its touch events and starts an animated
 * image once the image is marked ready. The owning WXComponent is set from outside. It is used to
 * hook appear and disappear events on the component's parent scroller.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.taobao.weex.ui.component.Scrollable;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.view.gesture.WXGesture;
import com.taobao.weex.ui.view.gesture.WXGestureObservable;

/**
 * 支持Gesture手势的ImageView
 */
public class GestureImageView extends SimpleDraweeView implements WXGestureObservable {

    private WXGesture gestureListener;
    private WXComponent component;

    /**
     * 图片是否已加载完成
     */
    public boolean imageReady = false;

    private boolean isImageReady() {
        return imageReady;
    }

    public GestureImageView(Context context) {
        super(context);
    }

    public WXComponent getWxComponent() {
        return component;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event counts as consumed if either the view or the gesture listener handles it; the
        // listener is called even when super already consumed it.
        boolean ret = super.onTouchEvent(event);
        if (gestureListener != null) {
            ret |= gestureListener.onTouch(this, event);
        }
        return ret;
    }

    @Override
    public void registerGestureListener(WXGesture wxGesture) {
        this.gestureListener = wxGesture;
    }

    public void setImageReady(boolean imageReady) {
        // Requires setWxComponent to have been called first whenever the controller has an
        // animatable, because component is dereferenced in that case.
        this.imageReady = imageReady;

        Animatable animatable;
        if (getController() != null) {
            animatable = getController().getAnimatable();
        } else {
            animatable = null;
        }
        if (animatable != null) {
            Scrollable scrollable = component.getParentScroller();
            if (scrollable != null) {
                scrollable.bindAppearEvent(component);
                scrollable.bindDisappearEvent(component);
            }
            // The animation starts only when the view and its ancestors are shown and visible and
            // some part of the view lies on screen.
            if (isShown() && getVisibility() == View.VISIBLE &&
                    getGlobalVisibleRect(new Rect())) {
                animatable.start();   //动画开始。
            }
        }
    }

    public void setWxComponent(WXComponent component) {
        this.component = component;
    }
}
