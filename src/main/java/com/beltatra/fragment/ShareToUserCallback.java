/*
 * Saves the link details in the fragment's share fields, with title and summary cut to 50
 * characters. It then closes the dialog and opens the user picker with request code 1002.
 */
package com.beltatra.fragment;

import com.beltatra.activity.UserPickerActivity;

final class ShareToUserCallback implements WebViewBaseFragment.ShareCallback {
    final ShareOptionsMenu parent;

    ShareToUserCallback(ShareOptionsMenu shareoptionsmenu)
    {
        parent = shareoptionsmenu;
    }

    @Override
    public final void onLinkInfo(String title, String summary, String imageUrl, String url)
    {
        this.parent.parent.fragment.shareTitle = title.length() > 50 ? title.substring(0,50) : title;
        this.parent.parent.fragment.shareDesc = summary.length() > 50 ? summary.substring(0, 50) : summary;
        this.parent.parent.fragment.shareLink = url;
        this.parent.parent.fragment.shareImage = imageUrl;
        this.parent.parent.fragment.closeDialog();
        // The link details are not passed to the picker; they stay in the fragment's share fields.
        UserPickerActivity.start(this.parent.parent.fragment.getActivity(), 1002, null, false, true, true, false, 1, 1, null);
    }
}
