/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.list.WXListComponent (plain stand-in of
 * the engine): a vertical list whose cells show the child components' views.
 */
package com.taobao.weex.ui.component.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;

public class WXListComponent extends WXVContainer<BounceRecyclerView> {

    public WXListComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent);
    }

    public WXListComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String type, boolean isLazy) {
        super(instance, dom, parent);
    }

    @Override
    protected BounceRecyclerView initComponentHostView(@NonNull Context context) {
        BounceRecyclerView view = new BounceRecyclerView(context);
        view.getInnerView().setLayoutManager(new LinearLayoutManager(context));
        view.getInnerView().setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return getChildCount();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout cell = new FrameLayout(parent.getContext());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                FrameLayout cell = (FrameLayout) holder.itemView;
                View child = getChild(position).getHostView();
                if (child.getParent() != cell) {
                    cell.removeAllViews();
                    if (child.getParent() != null) {
                        ((ViewGroup) child.getParent()).removeView(child);
                    }
                    cell.addView(child);
                }
            }
        });
        return view;
    }

    @Override
    protected void addSubView(View child, int index) {
        getHostView().getInnerView().getAdapter().notifyDataSetChanged();
    }

    @Override
    public void remove(WXComponent child, boolean destroy) {
        super.remove(child, destroy);
        getHostView().getInnerView().getAdapter().notifyDataSetChanged();
    }
}
