package com.beltatra.fragment;

import com.beltatra.utils.DelayedTask;

final class WebViewBaseFragment$JsBridge$6 extends DelayedTask {
    final WebViewBaseFragment.JsBridge outer;

    private WebViewBaseFragment$JsBridge$6(WebViewBaseFragment.JsBridge bridge) {
        super();
        outer = bridge;
    }

    @Override
    protected final void onDelayExpired() {
        // Does nothing if the fragment is no longer attached to an activity when the delay ends.
        if (outer.outer.getActivity() != null) {
            WebViewBaseFragment.resetDownloadState();
        }
    }
}
