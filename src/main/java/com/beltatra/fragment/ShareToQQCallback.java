/*
 * Turns the page details collected for sharing into a QQ share Bundle. It sends the Bundle through
 * the application's Tencent API object, with a ShareUiListener from the fragment receiving the
 * outcome. The fragment's wait dialog is shown before the Bundle is built.
 */
package com.beltatra.fragment;

import android.os.Bundle;

import com.beltatra.app.IMClientApplication;

import kxh.vstyle.cn.R;

final class ShareToQQCallback implements WebViewBaseFragment.ShareCallback {
    final ShareDialogListener outer;

    ShareToQQCallback(ShareDialogListener listener) {
        outer = listener;
    }

    @Override
    public final void onLinkInfo(String title, String summary, String imageUrl, String url) {
        WebViewBaseFragment.showWaitDialogFor(outer.outer.outer);
        // A link that is null or has five or fewer characters is replaced by the fragment's
        // current URL.
        if (url == null || url.length() <= 5) {
            url = outer.outer.outer.getCurrentUrl();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", url);
        // An empty or null title falls back to the URL.
        bundle.putString("title", title == null || title.length() <= 0 ? url : title);
        // The summary is left out when it is null, empty or the literal text "null" in any case,
        // and is cut to its first 50 characters.
        if (summary != null && !summary.equalsIgnoreCase("null") && summary.length() > 0) {
            bundle.putString("summary", summary.length() > 50 ? summary.substring(0, 50) : summary);
        }
        if (imageUrl != null && imageUrl.length() > 0) {
            bundle.putString("imageUrl", imageUrl);
        }
        bundle.putString("appName", outer.outer.outer.getString(R.string.app_name));
        // Exceptions from the application cast or from the share call itself are caught and
        // ignored.
        try {
            ((IMClientApplication) outer.outer.outer.getActivity().getApplication()).getTencentApi()
                    .shareToQQ(outer.outer.outer.getActivity(), bundle, outer.outer.outer.new ShareUiListener((byte) 0));
        } catch (Exception ignored) {
        }
    }
}
