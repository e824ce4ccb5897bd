/*
 * Wraps a GestureSwipeRefreshLayout as a Weex container, so child components sit inside a
 * pull-to-refresh view. A user's pull reaches onRefresh, which sends a "refresh" event to the
 * script only when the template listens for it. The script turns the spinner on or off through the
 * "refreshing" property. Turning it off also posts a delayed "stopRefresh" event. The "color" and
 * "disabled" properties act on the host view, so they have no effect until initComponentHostView
 * has created it.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.dalvinor.jinweexlib.componentView.GestureSwipeRefreshLayout;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class SwipeRefreshComponent extends WXVContainer implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * This one empty map is sent as the payload of both events, and nothing in this class adds
     * entries to it.
     */
    Map<String, Object> eventParams = new HashMap<>();

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createRefreshView(context);
    }

    public SwipeRefreshComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /**
     * Light gray stays the spinner color until the "color" property sets another. Registering this
     * component as the refresh listener is what routes pull gestures to onRefresh.
     */
    private GestureSwipeRefreshLayout createRefreshView(@NonNull Context context){
        GestureSwipeRefreshLayout rf = new GestureSwipeRefreshLayout(context);
        rf.setColorSchemeColors(Color.LTGRAY);  // default color
        rf.setOnRefreshListener(this);

        return rf;
    }

    @Override
    protected void addSubView(View child, int index) {
        super.addSubView(child, index);
    }

    @Override
    public void onRefresh() {
        // Checking the DOM's registered events means no event crosses to the script side when
        // nothing listens for it.
        WXEvent events = getDomObject().getEvents();
        String dRef = getDomObject().getRef();
        if(events.contains("refresh")){
            WXSDKManager.getInstance().fireEvent(getInstanceId(), dRef, "refresh", eventParams);
        }
    }

    @WXComponentProp(name = "color")
    public void setColor(String color){
        if (getHostView() == null || TextUtils.isEmpty(color)){
            return;
        }
        // An unparseable color comes back as Integer.MIN_VALUE and leaves the current scheme in
        // place.
        int c = WXResourceUtils.getColor(color);
        if (c != Integer.MIN_VALUE){
            ((GestureSwipeRefreshLayout)getHostView()).setColorSchemeColors(c);
        }
    }

    /**
     * The flag is inverted because setEnabled takes the opposite sense. A disabled layout ignores
     * pull gestures.
     */
    @Override
    @WXComponentProp(name = "disabled")
    public void setDisabled(boolean disabled) {
        if (getHostView() != null){
            ((GestureSwipeRefreshLayout)getHostView()).setEnabled(!disabled);
        }
    }

    @WXComponentProp(name = "refreshing")
    public void setRefreshing(boolean refresh){
        if (getHostView() != null){
            // Comparing with the current state skips redundant calls. For example, setting false
            // while already idle fires no stopRefresh.
            if (((GestureSwipeRefreshLayout)getHostView()).isRefreshing() != refresh) {
                ((GestureSwipeRefreshLayout) getHostView()).setRefreshing(refresh);
                if (!refresh) {
                    // The event waits the system medium animation time, so the hide animation has
                    // that long to run before the script is told. new Handler() binds to the
                    // calling thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WXEvent events = getDomObject().getEvents();
                            String dRef = getDomObject().getRef();
                            if(events.contains("stopRefresh")) {
                                WXSDKManager.getInstance().fireEvent(getInstanceId(), dRef, "stopRefresh", eventParams);
                            }
                        }
                    }, getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
                }
            }
        }
    }

}
