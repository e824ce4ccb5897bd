/*
 * Forwards the link details to the parent menu's share method with mode 0. In that call url comes
 * before imageUrl.
 */
package com.beltatra.fragment;

final class ShareToWeixinChatCallback implements WebViewBaseFragment.ShareCallback {
    final ShareOptionsMenu parent;

    ShareToWeixinChatCallback(ShareOptionsMenu shareoptionsmenu)
    {
        parent = shareoptionsmenu;
    }

    @Override
    public final void onLinkInfo(String title, String summary, String imageUrl, String url)
    {
        this.parent.share(title, summary, url, imageUrl, 0);
    }
}
