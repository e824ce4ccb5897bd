/*
 * Div that fades in as a named list scrolls. Setting listName searches the whole component tree
 * for a WXListExComponent with that name and registers a scroll listener on it. The listener maps
 * each scroll value between fromOffset and toOffset to the host view's alpha, which starts at
 * zero. The list is held through a weak reference, and the listener is removed when another list
 * is linked or the div is destroyed.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.ComponentCreator;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.lang.ref.WeakReference;

public class ListRelatedDiv extends WXDiv {

    private String listName;

    public String getListName() {
        return listName;
    }

    @WXComponentProp(name = "listName")
    public void setListName(String listName) {
        this.listName = listName;
        if (!TextUtils.isEmpty(this.listName)) {
            // Walks up to the root container so the search covers the whole tree; the div must
            // already have a parent.
            WXVContainer container = getParent();
            while (container.getParent() != null) {
                container = container.getParent();
            }

            final WXListExComponent list = findList(container);
            setList(list);
        }

    }

    private WeakReference<WXListExComponent> listRef;

    /**
     * Searches depth-first in child order; the first list whose name equals listName wins, and
     * null means no match. listName must be non-null.
     */
    public WXListExComponent findList(WXVContainer container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            WXComponent c = container.getChild(i);

            if (c instanceof WXListExComponent) {
                WXListExComponent listExComponent = (WXListExComponent) c;
                if (listName.equals(listExComponent.getName())) {
                    return listExComponent;
                }
            }
            if (c instanceof WXVContainer) {
                WXListExComponent p = findList((WXVContainer) c);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    public void setList(WXListExComponent list) {
        // A null list is ignored, so a failed lookup keeps the earlier link and listener.
        if (list != null) {
            if (listRef != null && listRef.get() != null)
                listRef.get().removeOnScrolledEvent(scrollListener);
            if (listRef != null)
                listRef.clear();
            // Held weakly, so this div does not keep the list alive.
            listRef = new WeakReference<>(list);
            if (listRef != null && listRef.get() != null)
                listRef.get().addOnScrolledEvent(scrollListener);
        }
    }

    public ListRelatedDiv(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);

    }

    public ListRelatedDiv(WXSDKInstance instance, WXDomObject node, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, node, parent, instanceId, isLazy);
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        WXFrameLayout hostView = super.initComponentHostView(context);
        // Starts fully transparent and stays so until a scroll value passes fromOffset with a
        // valid range set.
        hostView.setAlpha(0);
        return hostView;
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();

    }

    @Override
    public void destroy() {
        super.destroy();
        if(listRef!=null && listRef.get()!=null)
            listRef.get().removeOnScrolledEvent(scrollListener);
        if(listRef!=null)
            listRef.clear();
        listRef=null;

    }

    float fromOffset = 0;
    float toOffset   = 0;

    @WXComponentProp(name = "fromOffset")
    public void setFromOffset(String value) {
        if (value != null) {
            float ofs = WXUtils.getFloat(value);
            // Converted from viewport units to device pixels before being stored; a null value
            // keeps the previous offset.
            fromOffset = WXViewUtils.getRealSubPxByWidth(ofs, getInstance().getViewPortWidth());
        }
    }

    @WXComponentProp(name = "toOffset")
    public void setToOffset(String value) {
        if (value != null) {
            float ofs = WXUtils.getFloat(value);
            toOffset = WXViewUtils.getRealSubPxByWidth(ofs, getInstance().getViewPortWidth());
        }
    }

    WXListExComponent.OnScrolledEvent scrollListener = new WXListExComponent.OnScrolledEvent() {

        @Override
        public void onScrolled(int dx, int dy) {
            // With an empty or inverted range, alpha is left unchanged, which also keeps the
            // division below from dividing by zero.
            if (toOffset <= fromOffset) {
                return;
            }
            if (getHostView() != null) {
                if (dy <= fromOffset) {
                    getHostView().setAlpha(0);
                } else {
                    if (dy >= toOffset) {
                        getHostView().setAlpha(1);
                    } else {
                        // Linear interpolation: for example, fromOffset 100, toOffset 300 and dy
                        // 200 give (200 - 100) / (300 - 100) = 0.5.
                        float alpha = (dy - fromOffset) / (toOffset - fromOffset);
                        getHostView().setAlpha(alpha);
                    }
                }

            }
        }
    };

    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
    }

    /**
     * Creator that builds the div with the three-argument constructor.
     */
    public static class Ceator implements ComponentCreator {
        @Override
        public WXComponent createInstance(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
            return new ListRelatedDiv(instance, node, parent);
        }
    }
}
