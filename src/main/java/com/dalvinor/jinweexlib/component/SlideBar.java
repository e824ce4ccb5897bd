/*
 * Provides a swipe-to-reveal row as a Weex container: a SwipeRevealLayout host holds a content
 * child and a menu child that stays hidden until swiped open. getChildLayoutParams recognises the
 * two children by type, hands their views to the layout and, once both are present, lays them out
 * closed. When the row opens, a transparent MaskView is added over the instance root view so the
 * next touch either passes to the menu area or closes the row; hideMask removes the mask again.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvinor.jinweexlib.componentView.SwipeRevealLayout;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.ComponentCreator;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

public class SlideBar extends WXVContainer {
    /**
     * content and menu are set when layout params are requested for each child and stay null until
     * then.
     */
    private SlideBarContent content;
    private SlideBarMenu menu;
    /**
     * Non-null only while the row is open and the mask covers the root view.
     */
    MaskView maskView;
    public SlideBar(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);
    }

    public SlideBar(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    @Override
    public void addChild(WXComponent child, int index) {
        super.addChild(child, index);
    }

    @Override
    public void addChild(WXComponent child) {
        addChild(child, -1);
    }

    @Override
    public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height, int left, int right, int top, int bottom) {
        // Every child is forced to fill the host with zero margins, whatever size Weex computed;
        // the width, height and position arguments go unused.
        ViewGroup.LayoutParams params = childView.getLayoutParams();
        if(params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
        }
        if(child instanceof SlideBarContent) {
            content = ((SlideBarContent) child);
            ((SwipeRevealLayout) getHostView()).setItemView(content.getHostView());
            // Layout waits until both content and menu exist, in whichever order they arrive, then
            // starts closed.
            if(menu != null) {
                ((SwipeRevealLayout) getHostView()).layoutViews(SwipeRevealLayout.SwipeStatus.Close);
            }
        }

        if(child instanceof SlideBarMenu) {
            menu =  (SlideBarMenu) child;
            ((SwipeRevealLayout) getHostView()).setHiddenView(menu.getHostView());
            if(content != null) {
                ((SwipeRevealLayout) getHostView()).layoutViews(SwipeRevealLayout.SwipeStatus.Close);
            }
        }
        return params;
    }
    /**
     * The index is ignored; every child is appended to fill the layout.
     */
    @Override
    protected void addSubView(View child, int index) {
        ((SwipeRevealLayout) getHostView()).addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    @Override
    public void remove(WXComponent child, boolean destroy) {
        super.remove(child, destroy);
    }

    private SwipeRevealLayout createHostView(@NonNull Context context) {
        SwipeRevealLayout view = new SwipeRevealLayout(context);
        // The hidden width stays 0 until the slideWidth prop sets it.
        view.setHiddenViewWidth(0);

        view.setOnSwipeStatusListener(new SwipeRevealLayout.SwipeStatusListener() {
            @Override
            public void onStartOpenAnimation() {

            }

            @Override
            public void onStartCloseAnimation() {

            }

            @Override
            public void onStatusChanged(SwipeRevealLayout.SwipeStatus status) {
                // One mask is created per opening, sized to the root view's current size and
                // brought to the front so it gets touches first; any other status removes it.
                if(status == SwipeRevealLayout.SwipeStatus.Open) {
                    if(maskView == null) {
                        maskView = new MaskView(getContext());
                        maskView.setBackgroundColor(Color.TRANSPARENT);
                        ((ViewGroup) getInstance().getRootView()).addView(maskView, new ViewGroup.LayoutParams(getInstance().getRootView().getWidth(), getInstance().getRootView().getHeight()));
                        ((ViewGroup) getInstance().getRootView()).bringChildToFront(maskView);
                    }
                } else {
                    if(maskView != null) {
                        ((ViewGroup) getInstance().getRootView()).removeView(maskView);
                        maskView = null;
                    }
                }
            }
        });
        return view;
    }
    @NonNull
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createHostView(context);
    }
    @WXComponentProp(name = "slideWidth")
    public void setSlideWidth(String slideWidth) {
        // Converts Weex units to pixels against the viewport width, as the size props elsewhere
        // do.
        if(slideWidth != null && getHostView() != null) {
            ((SwipeRevealLayout) getHostView()).setHiddenViewWidth((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(slideWidth), getInstance().getViewPortWidth()));
        }
    }
    /**
     * Factory that builds the component through the three-argument constructor.
     */
    public static class Ceator implements ComponentCreator {
        @Override
        public WXComponent createInstance(WXSDKInstance instance,
                                          WXDomObject node,
                                          WXVContainer parent) {
            return new SlideBar(instance, node, parent);
        }
    }
    /**
     * Transparent overlay that decides what the first touch after an opening does.
     */
    class MaskView extends FrameLayout {
        public MaskView(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean consume = false;
            if(getHostView() != null) {
                int touchPoint[] = new int[2];
                int hostLocation[] = new int[2];
                // The touch is turned into window coordinates by adding its local position to the
                // mask's window origin, so it can be compared with the host's window bounds.
                this.getLocationInWindow(touchPoint);
                ((SwipeRevealLayout)getHostView()).getLocationInWindow(hostLocation);
                touchPoint[0] = touchPoint[0] + (int) ev.getX();
                touchPoint[1] = touchPoint[1] + (int) ev.getY();
                // Example: host width 1080 and hidden width 300. A touch at x 780–1079 passes
                // through unconsumed, and the mask is hidden 100 ms later. The next branch gets
                // x 0–779.
                if ((touchPoint[0] >= hostLocation[0] + ((SwipeRevealLayout)getHostView()).getWidth() - ((SwipeRevealLayout)getHostView()).getHiddenViewWidth()) && (touchPoint[0] < hostLocation[0] + ((SwipeRevealLayout)getHostView()).getWidth()) && (touchPoint[1] >= hostLocation[1]) && (touchPoint[1] < hostLocation[1] + ((SwipeRevealLayout)getHostView()).getHeight())) {
                    // Removal is deferred by 100 ms while this touch passes through to the views
                    // below.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            hideMask();
                        }
                    }, 100);
                    consume = false;
                } else if ((touchPoint[0] >= hostLocation[0]) && (touchPoint[0] < hostLocation[0] + ((SwipeRevealLayout)getHostView()).getWidth() - ((SwipeRevealLayout)getHostView()).getHiddenViewWidth()) && (touchPoint[1] >= hostLocation[1]) && (touchPoint[1] < hostLocation[1] + ((SwipeRevealLayout)getHostView()).getHeight())) {
                    hideMask();
                    return true;
                } else {
                    // A touch outside the row also closes it and is consumed, so nothing else
                    // receives it.
                    hideMask();
                    consume = true;
                }
            }
            return consume;
        }
    }
    /**
     * Does nothing when no mask is shown; otherwise it removes the mask, sets the layout's status
     * to Close and animates according to that status.
     */
    private void hideMask() {
        if(maskView != null) {
            ((ViewGroup) getInstance().getRootView()).removeView(maskView);
            maskView = null;
            ((SwipeRevealLayout)getHostView()).status = SwipeRevealLayout.SwipeStatus.Close;
            if(((SwipeRevealLayout)getHostView()).status == SwipeRevealLayout.SwipeStatus.Open) {
                ((SwipeRevealLayout)getHostView()).open(true);
            } else {
                ((SwipeRevealLayout)getHostView()).close(true);
            }
        }
    }
}
