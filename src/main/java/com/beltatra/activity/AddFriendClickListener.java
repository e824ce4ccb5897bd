/*
 * Handles taps on the add-friend button of an ObjectInfoActivity. When there is no user, or the
 * user is already a friend, it only hides the button. Otherwise it opens the in-app verify page
 * for that user's display id.
 */
package com.beltatra.activity;

import android.view.View;

import com.beltatra.app.IMClientApplication;

final class AddFriendClickListener implements View.OnClickListener {
	final ObjectInfoActivity activity;

	AddFriendClickListener(final ObjectInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		activity.getApplication();
		if (activity.userInfo == null || IMClientApplication.getFManager().isFriend(activity.userInfo)) {
			activity.addFriendButton.setVisibility(View.GONE);
		} else {
			String url = "app:" + "//197" + "/verify.html?openid=" + activity.userInfo.getDisplayId();
			AppLauncher.openApp(activity, null, url, "", activity.getString(R.string.add_user_as_friend), false);
		}
	}
}
