/*
 * Stores the shared link's title, summary, URL and image on the fragment, cutting title and
 * summary to 50 characters. It then closes the dialog and starts MomentAddActivity with request
 * code 1006 and the shortened title, image and link.
 */
package com.beltatra.fragment;

import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

final class ShareToMomentsCallback implements WebViewBaseFragment.ShareCallback {
    final ShareOptionsMenu parent;

    ShareToMomentsCallback(ShareOptionsMenu shareoptionsmenu)
    {
        parent = shareoptionsmenu;
    }

    @Override
    public final void onLinkInfo(String title, String summary, String imageUrl, String url)
    {
        // title and summary must be non-null. For example, a 70-character title keeps its first 50
        // characters, and shorter ones are kept whole.
        this.parent.parent.fragment.shareTitle = title.length() > 50 ? title.substring(0,50) : title;
        this.parent.parent.fragment.shareDesc = summary.length() > 50 ? summary.substring(0, 50) : summary;
        this.parent.parent.fragment.shareLink = url;
        this.parent.parent.fragment.shareImage = imageUrl;
        this.parent.parent.fragment.closeDialog();

        MomentAddActivity.start(this.parent.parent.fragment.getActivity(),this.parent.parent.fragment.shareTitle, this.parent.parent.fragment.shareImage, this.parent.parent.fragment.shareLink,1006);
    }
}
