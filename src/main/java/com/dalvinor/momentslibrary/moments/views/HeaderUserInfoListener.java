/*
 * Fills a MomentsHeader's name and avatar when the SDK delegate answers a user-info request the
 * header started. Non-empty values from the callback are used first, and the User's own name or
 * image fills in otherwise.
 */
package com.dalvinor.momentslibrary.moments.views;

import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.User;

import kxh.vstyle.cn.R;

final class HeaderUserInfoListener implements MomentsSdk.ShareCallback {
    final MomentsHeader header;
    final User user;

    HeaderUserInfoListener(MomentsHeader header, User user) {
        this.header = header;
        this.user = user;
    }

    @Override
    public final void onShare(String name, String photoName, String title, String url) {
        if (name != null && name.length() > 0) {
            header.nameText.setText(name);
        } else {
            header.nameText.setText(user.getName());
        }

        // Set before either branch, so both ways of loading start from the same default avatar.
        header.userImage.setDefaultImageResId(R.drawable.headimage_male);
        if (title != null && title.length() > 0 && url != null && url.length() > 0) {
            header.userImage.loadImage(url, title);
        } else {
            header.userImage.setUserImage(user);
        }
    }
}
