/*
 * Opens a chat from an ObjectInfoActivity. The user is preferred when both a user and a team are
 * set, and with neither set the tap does nothing.
 */
package com.beltatra.activity;

import android.view.View;

final class OpenChatClickListener implements View.OnClickListener {
	final ObjectInfoActivity activity;

	OpenChatClickListener(final ObjectInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (activity.userInfo != null) {
			ChatActivity.start(activity, activity.userInfo);
		} else if (activity.teamInfo != null) {
			ChatActivity.start(activity, activity.teamInfo);
		}
	}
}
