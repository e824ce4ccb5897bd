/*
 * Delayed task for the JsBridge: when its delay expires, it resets download state, but only if the
 * fragment still has an activity.
 */
package com.beltatra.fragment;

import com.beltatra.utils.DelayedTask;

final class VoiceStopTask extends DelayedTask {
    final WebViewBaseFragment.JsBridge outer;

    private VoiceStopTask(WebViewBaseFragment.JsBridge bridge) {
        super();
        outer = bridge;
    }

    @Override
    protected final void onDelayExpired() {
        if (outer.outer.getActivity() != null) {
            WebViewBaseFragment.resetDownloadState();
        }
    }
}
