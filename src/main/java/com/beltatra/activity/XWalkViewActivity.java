/*
 * Web view screen using the activity_xwalk_view layout; after base setup it passes the layout and
 * its first child, as host view, to attachPopup.
 */
package com.beltatra.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class XWalkViewActivity extends com.beltatra.activity.WebViewBaseActivity {
    @Override
    protected final void setUpContentView() {
        setContentView(R.layout.activity_xwalk_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup layout = (ViewGroup) findViewById(R.id.activitylayout);
        View hostView = layout.getChildAt(0);
        attachPopup(layout, hostView);
    }

}
