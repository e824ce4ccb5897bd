/*
 * Applies edge-to-edge layout when JINWeexSDKEngine reports full-screen mode enabled for the
 * activity, and resizes title views so their content sits below the status bar. Each method checks
 * that same switch first and does nothing when it is off. addStatusBarPadding needs a ViewGroup
 * title view whose context is an Activity, and it adds the status bar height to the title height.
 */
package com.beltatra.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.beltatra.model.AppConfig;
import com.beltatra.utils.DisplayUtils;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import kxh.vstyle.cn.R;

/**
 * 全屏模式
 */

public final class FullScreenUtils {

    private static boolean applyFullScreenMode(Activity activity) {
        // Clearing the translucent flag and adding the system-bar-background flag lets the window
        // paint its own transparent status bar, while the layout flags let content extend
        // underneath it with stable insets.
        if(JINWeexSDKEngine.isEnableFullScreenMode(activity)) {
            //透明状态栏、导航栏
            final Window window = activity.getWindow();
            //清除半透明状态栏的flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            int option =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            // Passes the inverse of the app's light navigation style to StatusBarHelper, and the
            // method returns that style itself.
            StatusBarHelper.setStatusBarLightMode(activity, !AppConfig.isLightNavigationBarStyle(activity));

            return AppConfig.isLightNavigationBarStyle(activity);
        }

        return false;
    }

    public static void setFullScreenStatusBar(Activity activity, boolean lightStatusBar) {
        if(JINWeexSDKEngine.isEnableFullScreenMode(activity)) {
            // Also inverted: a lightStatusBar of true sends false to StatusBarHelper.
            StatusBarHelper.setStatusBarLightMode(activity, !lightStatusBar);
        }
    }

    public static void addStatusBarPadding(View titleView) {
        if(!JINWeexSDKEngine.isEnableFullScreenMode((Activity) titleView.getContext())) {
            return;
        }
        // Only the first child gets top padding, which pushes the title's content below the status
        // bar while the title background extends underneath it.
        View content = ((ViewGroup) titleView).getChildAt(0);
        content.setPadding(0, DisplayUtils.getStatusBarHeight(titleView.getContext()), 0, 0);
        ViewGroup.LayoutParams lp = titleView.getLayoutParams();
        // Builds new RelativeLayout params when none exist, or reuses the existing ones. The
        // height is the title_height dimension plus the status bar height; a 144 px title with a
        // 72 px status bar becomes 216 px.
        if (null == lp) {
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    titleView.getContext().getResources().getDimensionPixelSize(R.dimen.title_height) + DisplayUtils.getStatusBarHeight(titleView.getContext()));
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = titleView.getContext().getResources().getDimensionPixelSize(R.dimen.title_height) + DisplayUtils.getStatusBarHeight(titleView.getContext());
        }
        titleView.setLayoutParams(lp);
    }
}
