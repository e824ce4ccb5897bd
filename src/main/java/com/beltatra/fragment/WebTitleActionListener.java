/*
 * Handles the title bar actions of a WebViewBaseFragment. The more button opens an action sheet
 * with a single send-to-friend option when the fragment has a subscription; otherwise it opens the
 * share dialog, wired to a ShareDialogListener. Back and close both set RESULT_CANCELED and then
 * call closePage. The right-hand action is delegated to handleRightButton, and the long-click,
 * double-click, title, sliding menu and search handlers do nothing.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.view.ShareDialog2;

import kxh.vstyle.cn.R;

final class WebTitleActionListener extends ShareMenu implements PublicTitleFragment.TitleActionListener {
    final WebViewBaseFragment outer;

    WebTitleActionListener(WebViewBaseFragment fragment) {
        super(fragment);
        outer = fragment;
    }

    public final void onTitleLongClicked() {}

    public final void onTitleDoubleClicked() {}

    @Override
    public final void onMoreClick() {
        if (outer.subscription != null) {
            WebViewBaseFragment fragment = outer;
            ActionSheet.Builder builder = ActionSheet.createBuilder(outer.getActivity(), outer.getActivity().getSupportFragmentManager());
            builder.mCancelButtonTitle = outer.getString(R.string.string_cancel);
            builder.mOtherButtonTitles = new String[]{outer.getString(R.string.string_send_subscription_to_friend)};
            builder.mCancelableOnTouchOutside = true;
            // ShareMenuSheetListener receives the chosen sheet item; the shown sheet is kept on
            // the fragment in actionSheet.
            builder.mListener = new ShareMenuSheetListener(this);
            fragment.actionSheet = builder.show();
        } else {
            ShareDialog2 dialog = new ShareDialog2(outer.getActivity(), outer.getCurrentUrl());
            // The dialog's listener is set before show so that every menu choice reaches
            // ShareDialogListener.
            dialog.listener = new ShareDialogListener(this);
            dialog.setCanceledOnTouchOutside(true);
            // Pins the dialog window to the bottom of the screen.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }
    }

    @Override
    public final void onBack() {
        // Leave the page unless the web view can still go back.
        if (WebViewBaseFragment.shouldCloseDirectly(outer) || outer.webView.getVisibility() != View.VISIBLE || !outer.goBack()) {
            // The conditions short-circuit: goBack is tried only when a direct close isn't
            // required and the web view is visible. A true result means it navigated back, so the
            // page stays open.
            outer.getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
            WebViewBaseFragment.closePage(outer);
        }
    }

    @Override
    public final void onClose() {
        outer.getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
        WebViewBaseFragment.closePage(outer);
    }

    @Override
    public final void onTitleClick() {}

    @Override
    public final void onSlidingMenuClick() {}

    @Override
    public final void onSearchClick() {}

    @Override
    public final void onActionClick() {
        WebViewBaseFragment.handleRightButton(outer);
    }
}
