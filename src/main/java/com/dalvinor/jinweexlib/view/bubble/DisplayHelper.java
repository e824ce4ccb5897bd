/*
 * Holds the display density and screen metrics in one lazily created shared instance, and converts
 * between dp and pixels with rounding. initMetrics must run before any conversion or screen-size
 * call, because density starts at zero and metrics at null until then.
 */
package com.dalvinor.jinweexlib.view.bubble;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

final class DisplayHelper {
    private static DisplayHelper instance;
    float density;
    DisplayMetrics metrics;

    void initMetrics(final Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(this.metrics);
    }

    final int dpToPx(final int dp) {
        // Adding 0.5 before the int cast rounds to the nearest value for non-negative input, e.g.
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * this.density + 0.5f);
    }

    final int getScreenHeight() {
        return this.pxToDp(this.metrics.heightPixels);
    }

    final int getScreenWidth() {
        return this.pxToDp(this.metrics.widthPixels);
    }

    static synchronized DisplayHelper getInstance() {
        if (DisplayHelper.instance == null) {
            DisplayHelper.instance = new DisplayHelper();
        }
        return DisplayHelper.instance;
    }

    final int pxToDp(final int px) {
        return (int) (px / this.density + 0.5f);
    }
}
