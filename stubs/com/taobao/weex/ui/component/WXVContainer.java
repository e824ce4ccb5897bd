/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.WXVContainer (plain stand-in of the
 * engine): a component with child components, whose views it adds to its own as they are made.
 */
package com.taobao.weex.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.util.ArrayList;
import java.util.List;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    private final List<WXComponent> children = new ArrayList<>();

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        this(instance, dom, parent);
    }

    public ViewGroup getViewContainer() {
        return getHostView();
    }

    public int getChildCount() {
        return children.size();
    }

    public WXComponent getChild(int index) {
        return children.get(index);
    }

    public void addChild(WXComponent child) {
        addChild(child, -1);
    }

    public void addChild(WXComponent child, int index) {
        if (index < 0 || index > children.size()) {
            index = -1;
            children.add(child);
        } else {
            children.add(index, child);
        }
        if (getHostView() != null) {
            createChildViewAt(index);
        }
    }

    /** Makes the child's view (index -1: the last child) and adds it to this view. */
    public void createChildViewAt(int index) {
        WXComponent child = children.get(index < 0 ? children.size() - 1 : index);
        child.createView();
        View view = child.getHostView();
        if (view != null && view.getParent() == null) {
            WXDomObject dom = child.getDomObject();
            int width = dom.getLayoutWidth() > 0 ? (int) dom.getLayoutWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = dom.getLayoutHeight() > 0 ? (int) dom.getLayoutHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(getChildLayoutParams(child, view, width, height, 0, 0, 0, 0));
            addSubView(view, index);
        }
    }

    public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height, int left, int right, int top, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    protected void addSubView(View child, int index) {
        ViewGroup container = getViewContainer();
        if (index < 0 || index > container.getChildCount()) {
            container.addView(child);
        } else {
            container.addView(child, index);
        }
    }

    public void remove(WXComponent child, boolean destroy) {
        children.remove(child);
        ViewGroup container = getViewContainer();
        if (container != null && child.getHostView() != null) {
            container.removeView(child.getHostView());
        }
        if (destroy) {
            child.destroy();
        }
    }

    @Override
    public void createView() {
        super.createView();
        for (int i = 0; i < children.size(); i++) {
            createChildViewAt(i);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (WXComponent child : children) {
            child.destroy();
        }
    }
}
