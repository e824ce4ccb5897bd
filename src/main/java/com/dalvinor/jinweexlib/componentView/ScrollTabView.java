package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling strip of tabs with an indicator line under the current tab. The
 * indicator sits at currentPosition moved on by currentPositionOffset (the share of the way to the
 * next tab), so a pager can drag it along.
 */
public class ScrollTabView extends HorizontalScrollView {

    public interface TabSelectionListener {
        void onTabSelected(int position);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }

    public final LinearLayout tabsContainer;
    public int tabCount = 0;
    public int currentPosition = 0;
    public float currentPositionOffset = 0;
    protected int indicatorColor = 0XFF2196F3;
    protected int indicatorHeight;
    private final Paint indicatorPaint = new Paint();

    public ScrollTabView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) (2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scrolls so that the tab at position, moved on by offset pixels, sits in the middle.
     */
    public void scrollToChild(int position, int offset, boolean smooth) {
        if (position < 0 || position >= tabCount) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        int x = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentPosition < 0 || currentPosition >= tabCount) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (currentPositionOffset > 0 && currentPosition < tabCount - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += (next.getLeft() - left) * currentPositionOffset;
            right += (next.getRight() - right) * currentPositionOffset;
        }
        indicatorPaint.setColor(indicatorColor);
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
