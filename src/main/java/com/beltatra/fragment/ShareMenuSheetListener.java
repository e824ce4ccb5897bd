/*
 * Handles the share action sheet. Dismissing it or pressing any button clears the fragment's
 * actionSheet reference. The first button (index 0) opens the user picker with request code 1007.
 */
package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.UserPickerActivity;

final class ShareMenuSheetListener implements ActionSheet.ActionSheetListener {
    final ShareMenu parent;

    ShareMenuSheetListener(ShareMenu sharemenu)
    {
        parent = sharemenu;
    }

    @Override
    public final void onDismiss()
    {
        parent.fragment.actionSheet = null;
    }

    @Override
    public final void onOtherButtonClick(int i)
    {
        parent.fragment.actionSheet = null;
        // Any other button index only clears the reference.
        if(i==0)
        {
            UserPickerActivity.start(this.parent.fragment.getActivity(), 1007, null, false, true, true, false, 1, 1, null);
            return;
        }
    }
}
