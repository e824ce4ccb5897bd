/*
 * Forwards the link details to the parent menu's share method with mode 2. In that call url comes
 * before imageUrl.
 */
package com.beltatra.fragment;

final class ShareToWeixinFavouritesCallback implements WebViewBaseFragment.ShareCallback {
    final ShareOptionsMenu parent;

    ShareToWeixinFavouritesCallback(ShareOptionsMenu shareoptionsmenu)
    {
        parent = shareoptionsmenu;
    }

    @Override
    public final void onLinkInfo(String title, String summary, String imageUrl, String url)
    {
        this.parent.share(title, summary, url, imageUrl, 2);
    }
}
