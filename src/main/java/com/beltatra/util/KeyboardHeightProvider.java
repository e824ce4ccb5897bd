/*
 * Measures the soft keyboard's height with a zero-width, full-height PopupWindow over the
 * activity's content view. The popup uses adjust-resize soft input mode, so its visible frame
 * shrinks when the keyboard opens. A global-layout listener on its content then computes screen
 * height minus the frame's bottom and passes that, with the current orientation, to listener.
 * showPopup does nothing until the root view has a window token, and dismissPopup clears listener
 * before closing.
 */
package com.beltatra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import kxh.vstyle.cn.R;

/**
 * The keyboard height provider, this class uses a PopupWindow
 * to calculate the window height when the floating keyboard is opened and closed.
 */
public final class KeyboardHeightProvider extends PopupWindow {

    private static final String TAG = "sample_KeyboardHeightProvider";
    /**
     * Inflated popup layout whose window frame is measured and whose layout passes trigger
     * recalculation.
     */
    private View contentView;
    public View rootView;
    public KeyboardHeightListener listener;
    private Activity activity;
    /**
     * Last nonzero keyboard height seen in each orientation.
     */
    private int portraitHeight;
    private int landscapeHeight;

    /**
     * Construct a new KeyboardHeightProvider
     *
     */
    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.keyboard_height_popup_window, null, false);

        setContentView(contentView);

        // Adjust-resize makes the popup's window shrink for the keyboard, and INPUT_METHOD_NEEDED
        // lets the popup sit alongside the input method.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        rootView = activity.findViewById(android.R.id.content);

        // Zero width means it takes no visible space; full height means its visible frame follows
        // the whole screen height.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (contentView != null) {
                            updateKeyboardHeight();
                        }
                    }
                });
    }

    /**
     * Show the popup window.
     */
    private void showPopup() {
        // Shown only once, and only when the root view has a window token, because showAtLocation
        // needs an attached anchor window; a transparent background is set first.
        if (!isShowing() && rootView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Dismiss the popup window.
     */
    private void dismissPopup() {
        // Clearing listener first means no height reaches it after dismissal.
        listener = null;
        this.dismiss();
    }

    /**
     * Set the listener for keyboard height changes.
     *
     */
    private void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    /**
     * Get the screen orientation.
     *
     */
    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Update the keyboard height.
     */
    private void updateKeyboardHeight() {

        Point screenSize = new Point();
        // For example, a 1920 px screen whose visible frame ends at 1100 gives a keyboard height
        // of 820. With the keyboard closed, the bottom equals 1920 and 0 is reported.
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);

        int orientation = getOrientation();
        int keyboardHeight = screenSize.y - rect.bottom;

        if (keyboardHeight == 0) {
            notifyListener(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitHeight = keyboardHeight;
            notifyListener(portraitHeight, orientation);

        } else {
            landscapeHeight = keyboardHeight;
            notifyListener(landscapeHeight, orientation);
        }
    }

    /**
     * Notify the listener that keyboard height has changed.
     *
     */
    private void notifyListener(int height, int orientation) {
        // Heights are dropped while no listener is set.
        if (listener != null) {
            listener.onKeyboardHeightChanged(height, orientation);
        }
    }

}
