/*
 * Delegate callback that writes a sender's name and photo into an AlertMessageView, falling back
 * to notice.sender's own name, and to setUserImage when the photo or its key is missing; the
 * default avatar is switched before either load.
 */
package com.dalvinor.momentslibrary.moments.views;

import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import kxh.vstyle.cn.R;

final class UserInfoCallback implements MomentsSdk.ShareCallback {
    private final AlertMessageView alertView;
    UserInfoCallback(AlertMessageView alertView) {
        this.alertView = alertView;
    }

    @Override
    public void onShare(String name, String openId, String photoMd5, String photo) {
        if (name != null && name.length() > 0) {
            this.alertView.nameView.setText(name);
        }else
            this.alertView.nameView.setText(this.alertView.notice.sender.getName());
        this.alertView.avatar.setDefaultImageResId(R.drawable.headimage_male);
        if (photoMd5 != null && photoMd5.length() > 0 && photo != null && photo.length() > 0) {
            this.alertView.avatar.loadImage(photo, photoMd5);
        }else
            this.alertView.avatar.setUserImage(this.alertView.notice.sender);
    }
}
