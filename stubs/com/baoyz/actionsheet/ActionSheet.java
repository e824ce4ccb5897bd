/*
 * Stand-in for the ActionSheet library (com.baoyz.actionsheet), which no registry here serves: a
 * dialog at the bottom of the screen with one button per option and a cancel button. Only the
 * members the app calls: createBuilder/Builder/show, dismiss() and the ActionSheetListener
 * (onDismiss() when the sheet closes, onOtherButtonClick(int) with the index of the option
 * tapped; without the library's ActionSheet and isCancel parameters, which the app does not use).
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss();

        void onOtherButtonClick(int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        public String mCancelButtonTitle;
        public String[] mOtherButtonTitles;
        public boolean mCancelableOnTouchOutside;
        public ActionSheetListener mListener;

        Builder(Context context) {
            this.context = context;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet(this);
            sheet.dialog.show();
            return sheet;
        }
    }

    private final Dialog dialog;

    ActionSheet(final Builder builder) {
        dialog = new Dialog(builder.context);
        LinearLayout buttons = new LinearLayout(builder.context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        final String[] titles = builder.mOtherButtonTitles != null ? builder.mOtherButtonTitles : new String[0];
        for (int i = 0; i <= titles.length; i++) {
            final int index = i;
            Button button = new Button(builder.context);
            button.setText(i < titles.length ? titles[i] : builder.mCancelButtonTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (index < titles.length && builder.mListener != null) {
                        builder.mListener.onOtherButtonClick(index);
                    }
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(buttons);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(builder.mCancelableOnTouchOutside);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (builder.mListener != null) {
                    builder.mListener.onDismiss();
                }
            }
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
