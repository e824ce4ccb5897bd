/*
 * Web view screen whose only specialisation is the activity_web_view layout.
 */
package com.beltatra.activity;

public class WebViewActivity extends com.beltatra.activity.WebViewBaseActivity {
    @Override
    protected final void setUpContentView() {
        setContentView(R.layout.activity_web_view);
    }
}
