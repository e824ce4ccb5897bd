/*
 * Resizes an activity's first content view so it fits above the soft keyboard. The constructor
 * hooks a global layout listener onto that view. On each layout pass, adjustLayout reads the
 * visible window frame and, only when its bottom has moved since the last pass, sets the view's
 * FrameLayout height and requests layout. lastBottom starts at 0, so the first pass always
 * adjusts.
 */
package com.dalvinor.momentslibrary.moments.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class KeyboardResizer {
    View contentView;
    FrameLayout.LayoutParams contentParams;

    int lastBottom;

    private static void attach(Activity activity) {
        new KeyboardResizer(activity);
    }

    public KeyboardResizer(Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                adjustLayout();
            }
        });

        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    // Shrinks the content to the visible area while the soft keyboard takes more than a quarter of the screen
    private void adjustLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        int bottom = r.bottom;
        if (bottom != lastBottom) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - bottom;

            // With a screen height of 2000, a bottom of 1200 gives 800, which is over 500, so the
            // height becomes 1200; a bottom of 1900 gives 100, so the height stays at 2000.
            if (heightDifference > (screenHeight / 4)) {
                contentParams.height = screenHeight - heightDifference;
            } else {
                contentParams.height = screenHeight;
            }
            contentView.requestLayout();
            lastBottom = bottom;
        }
    }

    private int getVisibleBottom() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

}
