package com.dalvinor.jinweexlib.ui.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.dalvinor.jinweexlib.R;

/**
 * A transparent, zero-width, full-height popup that resizes with the soft keyboard. Its visible
 * frame reveals the keyboard height.
 */
public final class KeyboardPopup extends PopupWindow {

    /**
     * 键盘监听。
     */
    public KeyboardListener listener;

    /**
     * Used as a measure internal, during call back to getting height of keyboard
     */
    private int landscapeKeyboardHeight;
    private int portraitKeyboardHeight;

    private Activity activity;

    private View contentView;

    public View anchorView;

    /**
     * constructor
     *
     * 全局键盘监听
     */
    public KeyboardPopup(final Activity context) {
        super(context);

        activity = context;
        contentView = ((LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jin_keyboard_popup_window, null, false);
        // 设置contentView
        setContentView(contentView);

        // 随键盘调整大小，并保持键盘可见
        setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // 弹窗需要与输入法交互
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // 设置锚视图
        anchorView = context.findViewById(android.R.id.content);

        // 宽度为0，高度为全屏
        setWidth(0);
        // Zero width keeps the popup from covering the screen. Full height lets
        // SOFT_INPUT_ADJUST_RESIZE shrink it when the keyboard opens.
        setHeight(LayoutParams.MATCH_PARENT);

        // 监听全局布局变化
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // contentView 不为空时计算键盘高度
                if (contentView != null) {
                    // Every layout pass reports a height, including repeats of the same value, so
                    // listeners must tolerate duplicates.
                    notifyKeyboardHeight();
                }
            }
        });
    }

    /**
     * 计算键盘高度并通知监听者
     */
    private void notifyKeyboardHeight() {
        // Get point screen
        Point point = new Point();
        // 获取窗口管理器，默认显示并获得size
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        // Get display of rectangle
        Rect rect = new Rect();
        // 获取可见区域可见位置
        contentView.getWindowVisibleDisplayFrame(rect);
        // 获取屏幕方向
        int orientation = getOrientation();
        // 屏幕底部 - 可见区域底部，得到键盘size
        int keyboardHeight = point.y - rect.bottom;

        // 先检验是否显示键盘
        if (keyboardHeight == 0) {
            // 传入监听
            dispatchKeyboardHeight(0, orientation);
        }
        // 按屏幕方向记录高度
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: display height 1920 and visible bottom 1200 give 720. Portrait and
            // landscape heights are stored separately.
            portraitKeyboardHeight = keyboardHeight;
            // 传入监听
            dispatchKeyboardHeight(portraitKeyboardHeight, orientation);
        } else {
            landscapeKeyboardHeight = keyboardHeight;
            dispatchKeyboardHeight(landscapeKeyboardHeight, orientation);
        }

    }

    /**
     * Call this function to show the popup
     */
    private void showPopup() {
        // Skipped while the anchor has no window token, because showing against an unattached
        // anchor fails. A popup that is already showing is left alone.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            // 重新设置视图背景，颜色0 - transparent
            setBackgroundDrawable(new ColorDrawable(0));
            // Shows the popup window at the given location.
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * 分发键盘高度属性。
     *
     * @param keyboardHeight int
     * @param orientation int
     */
    private void dispatchKeyboardHeight(int keyboardHeight, int orientation) {
        // Without a listener the height is computed and then dropped.
        if (listener != null) {
            // 将参数传递给监听者
            listener.onKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

    /**
     * @param l KeyboardListener that will be called upon keyboard open/close
     */
    private void setListener(KeyboardListener l) {
        listener = l;
    }



    /**
     * 移除监听并关闭popup
     */
    private void dismissPopup() {
        // The listener is cleared before dismissing, so it receives no further heights.
        listener = null;
        dismiss();
    }

    /**
     * @return returns the orientation of screen
     */
    private int getOrientation() {
        // Any value other than ORIENTATION_PORTRAIT is stored as a landscape height.
        return activity.getResources().getConfiguration().orientation;
    }
}
