/*
 * Click handler that opens the user picker from the given GroupFragment with its new-discussion
 * request code, so the fragment's onActivityResult creates the discussion.
 */
package com.beltatra.fragment;

import android.view.View;

import com.beltatra.activity.UserPickerActivity;

final class NewDiscussionClickListener implements View.OnClickListener {
    final GroupFragment fragment;

    NewDiscussionClickListener(GroupFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v) {
        UserPickerActivity.startFromFragment(fragment, GroupFragment.requestNewDiscussion, "", false, 0, 100);
    }

}
