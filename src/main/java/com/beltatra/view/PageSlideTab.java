/*
 * Shows one tab per page of a LazyViewPager in a horizontally scrolling strip and keeps the tabs'
 * highlight in step with the pager. setPager installs the private PageChangeRelay as the pager's
 * listener and then builds the tabs with populateTabs. The relay turns scroll and selection events
 * into a pixel scrollTarget and a selected page index. updateTabStates then turns both into each
 * TabButton's selected flag and partial-highlight percent, and the events are passed on to any
 * listener set with setOnPageChangeListener. When the middle button is enabled and the page count
 * is even, an extra child with position -1 sits in the middle of the strip, so child indices and
 * page indices differ after that point.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import kxh.vstyle.cn.R;

public class PageSlideTab extends HorizontalScrollView {
    // @formatter:off
    public static interface TabIconProvider {
        /**
         * Adapters that implement this get icon tabs instead of text tabs. Both methods are also
         * called with position -1 for the middle button, so implementations must accept it.
         */
        Bitmap getTabIcon(int position);
        Bitmap getTabSelectedIcon(int position);
    }
    // @formatter:on

    private final LinearLayout tabContainer;
    /**
     * Paint for the line along the top edge; its width and colour are read from resources once, in
     * the constructor.
     */
    private final Paint dividerPaint;

    /**
     * The single relay installed on the pager. It updates this view first and then forwards each
     * event to pageChangeListener.
     */
    private final PageChangeRelay pageChangeRelay = new PageChangeRelay();
    private LazyViewPager pager;
    private LazyViewPager.OnPageChangeListener pageChangeListener;
    private OnClickListener middleTabClickListener;

    private LinearLayout.LayoutParams tabLayoutParams;
    private DisplayMetrics displayMetrics;
    private Locale locale;

    /**
     * Holds the number of pages until populateTabs finishes, and the number of children, counting
     * the middle button, after that.
     */
    private int tabCount;
    private int currentPage = 0;
    /**
     * Page index, not child index, of the selected page.
     */
    private int selectedPosition = 0;
    private float currentPositionOffset = 0f;
    private boolean tabJustClicked;
    /**
     * Pixel position of the pager's scroll within the strip: the left edge of the current page's
     * tab plus the scrolled fraction of its width. updateTabStates measures every highlight from
     * it.
     */
    private int scrollTarget = 0;
    private int tabWidth;
    private int tabOffset = 0;
    private boolean useMiddleButton = false;
    /**
     * True only when the middle button was requested and the page count is even; populateTabs sets
     * it.
     */
    private boolean hasMiddleButtonTab = false;

    public PageSlideTab(Context context) {
        this(context, null);
    }

    public PageSlideTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageSlideTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(this.getResources().getDimension(R.dimen.tab_split_height));
        dividerPaint.setColor(this.getResources().getColor(R.color.tab_split_color));

        // Stretches the tab strip to at least the width of this view.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this call the divider line would not be
        // painted.
        setWillNotDraw(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabContainer);

        displayMetrics = this.getResources().getDisplayMetrics();
        tabOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabOffset,
                displayMetrics);

        if (locale == null) {
            locale = this.getResources().getConfiguration().locale;
        }
    }

    public LazyViewPager.OnPageChangeListener getOnPageChangeListener() {
        return pageChangeListener;
    }

    public void setOnPageChangeListener(LazyViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public OnClickListener getOnClickMiddleTabListener() {
        return middleTabClickListener;
    }

    public void setOnClickMiddleTabListener(OnClickListener listener) {
        middleTabClickListener = listener;
    }

    private boolean isUseMiddleButton() {
        return useMiddleButton;
    }

    public void setUseMiddleButton(boolean useMiddleButton) {
        this.useMiddleButton = useMiddleButton;
    }

    public LazyViewPager getPager() {
        return pager;
    }

    /**
     * setUseMiddleButton must be called before this, because populateTabs reads the flag only
     * here.
     */
    public void setPager(LazyViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.setOnPageChangeListener(pageChangeRelay);
        populateTabs();
    }

    /**
     * position is a child index, so past the middle button it is one more than the page index. The
     * child must be a TabButton, which only icon tabs are. Out-of-range positions are ignored.
     */
    public void setBadgeValue(int position, String value) {
        if (position >= 0 && position < tabContainer.getChildCount()) {
            TabButton tabbar = (TabButton) tabContainer.getChildAt(position);
            tabbar.setBadge(value);
        }
    }

    /**
     * Clears the old tabs first, so it can be called again after the adapter's pages change.
     */
    public final void populateTabs() {
        tabContainer.removeAllViews();

        this.tabCount = pager.getAdapter().getCount();
        // An odd page count gets no middle button, since the button could not sit between two
        // equal halves.
        hasMiddleButtonTab = (useMiddleButton && (tabCount % 2 == 0));

        // An extra slot is reserved for the middle button
        tabWidth = displayMetrics.widthPixels / Math.max(1, hasMiddleButtonTab ? tabCount + 1 : tabCount);
        // Example: a 1080-pixel-wide display with 4 pages and a middle button gives 1080 / 5 = 216
        // pixels per tab. Math.max keeps an empty adapter from dividing by zero.
        tabLayoutParams = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < tabCount; i++) {
            // The choice is made per adapter, so the tabs are either all TabButtons or all plain
            // TextViews, apart from the middle button.
            if (pager.getAdapter() instanceof TabIconProvider) {
                String text = pager.getAdapter().getPageTitle(i).toString();
                Bitmap tabIcon = ((TabIconProvider) pager.getAdapter()).getTabIcon(i);
                Bitmap tabSelectedIcon = ((TabIconProvider) pager.getAdapter()).getTabSelectedIcon(i);
                addIconTab(i, text, tabIcon, tabSelectedIcon);
            } else {
                String title = pager.getAdapter().getPageTitle(i).toString();
                addTextTab(i, title);
            }

            // With 4 pages, tabCount / 2 is 2, so the middle button is added right after page 1,
            // giving children p0, p1, middle, p2, p3. The adapter is cast to TabIconProvider here
            // in every case, and getPageTitle must accept -1.
            if (hasMiddleButtonTab && ((i + 1) == (tabCount / 2))) {
                String text = pager.getAdapter().getPageTitle(-1).toString();
                Bitmap tabIcon = ((TabIconProvider) pager.getAdapter()).getTabIcon(-1);
                Bitmap tabSelectedIcon = ((TabIconProvider) pager.getAdapter()).getTabSelectedIcon(-1);
                addIconTab(-1, text, tabIcon, tabSelectedIcon);
            }
        }

        if (hasMiddleButtonTab) {
            // From here on tabCount counts children; updateTabStates and scrollToTabOffset rely on
            // this when they map child indices to page indices.
            tabCount = tabCount + 1;
        }

        selectedPosition = pager.getCurrentItem();
        // Marks the selected tab at once, before layout has given the children their positions.
        updateTabStates();

        // Sync the tab state with the current page once laid out
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes the sync run only once.
                // scrollToTabOffset needs child left edges, and those are valid only after layout.
                PageSlideTab.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                currentPage = pager.getCurrentItem();
                scrollToTabOffset(currentPage, 0);
            }
        });
    }

    /**
     * Runs after each change to selectedPosition or scrollTarget. Only TabButton children are
     * updated; plain text tabs are skipped.
     */
    public final void updateTabStates() {
        for (int i = 0; i < tabCount; i++) {
            int pos = i;
            if (hasMiddleButtonTab) {
                // With 5 children, (5 - 1) / 2 is 2, so child 2 is the middle button and children
                // 3..4 map to pages 2..3.
                if (i == ((tabCount - 1) / 2)) {
                    pos = -1;
                } else if (i > ((tabCount - 1) / 2)) {
                    pos = i - 1;
                }
            } else {
                pos = i;
            }

            View v = tabContainer.getChildAt(i);
            if (v instanceof TabButton) {
                TabButton tab = (TabButton) v;
                tab.setSelected(pos == selectedPosition);

                // target is the selected tab's left edge, assuming every tab is tabWidth wide and
                // shifting past the middle button. Example: with 216-pixel tabs, 5 children and
                // selected page 2, the test 2 + 1 > 2 holds, so target is 3 * 216 = 648.
                int target = ((hasMiddleButtonTab && (selectedPosition + 1) > ((tabCount - 1) / 2))
                        ? selectedPosition + 1 : selectedPosition) * tabWidth;

                if (tab.isSelected()) {
                    // percent is how many tab widths the strip is away from the selected tab.
                    // Example: with target 216 and scrollTarget 270, percent is 0.25, so the
                    // selected tab gets 0.75.
                    float percent = ((float) Math.abs(scrollTarget - target) / tabWidth);

                    // After a tab click the new tab shows fully at once. tabJustClicked stays set
                    // until scrollTarget lands exactly on target.
                    if (tabJustClicked) {
                        tab.setNearSelectedPercent(1f);
                    } else {
                        float value = 1f - percent;
                        tab.setNearSelectedPercent(value);
                    }

                    if (percent == 0) {
                        tabJustClicked = false;
                    }
                } else if (pos - selectedPosition == 1 && !tabJustClicked) {
                    if (scrollTarget > target) {
                        int tabTarget = tabWidth + target;
                        float value = 1f - ((float) Math.abs(scrollTarget - tabTarget) / tabWidth);
                        tab.setNearSelectedPercent(value);
                    } else {
                        tab.setNearSelectedPercent(0f);
                    }
                } else if (selectedPosition - pos == 1 && !tabJustClicked) {
                    if (scrollTarget < target) {
                        int tabTarget = target - tabWidth;
                        float value = 1f - ((float) Math.abs(scrollTarget - tabTarget) / tabWidth);
                        tab.setNearSelectedPercent(value);
                    } else {
                        tab.setNearSelectedPercent(0f);
                    }
                } else {
                    tab.setNearSelectedPercent(0f);
                }
            }
        }
    }

    /**
     * Title-only tab for adapters without icons. It is not a TabButton, so it gets no badge or
     * highlight handling.
     */
    private void addTextTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();

        addTab(position, tab);
    }

    /**
     * position -1 marks the middle button.
     */
    private void addIconTab(final int position, String title, Bitmap tabIcon,
                            Bitmap tabSelectedIcon) {
        TabButton tab = new TabButton(getContext());
        tab.setTextColor(this.getResources().getColor(R.color.tab_text_color));
        tab.setTextColorSelected(this.getResources().getColor(
                R.color.tab_text_selected_color));
        tab.setText(title);
        tab.setBitmap(tabIcon);
        tab.setBitmapSelected(tabSelectedIcon);

        addTab(position, tab);
    }

    /**
     * Every tab shares the tabLayoutParams built in populateTabs, so each one is tabWidth wide.
     */
    private void addTab(final int position, final View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page tabs jump without smooth scrolling, and tabJustClicked makes the new tab
                // show as fully selected at once. The middle button instead calls
                // middleTabClickListener, and only when that listener is set.
                if (position >= 0) {
                    tabJustClicked = true;
                    pager.setCurrentItem(position, false);
                } else {
                    if (middleTabClickListener != null) {
                        middleTabClickListener.onClick(tab);
                    }
                }
            }
        });

        tabContainer.addView(tab, tabLayoutParams);
    }

    /**
     * Turns a page index and a pixel offset into scrollTarget, and refreshes tab states only when
     * the target actually moves.
     */
    private void scrollToTabOffset(int position, int offset) {
        // Returns early when there are no tabs, since getChildAt would then give null.
        if (tabCount == 0) {
            return;
        }
        if (hasMiddleButtonTab) {
            // Pages in the second half move one child to the right to skip the middle button; with
            // 5 children, page 2 becomes child 3.
            if ((position + 1) > ((tabCount - 1) / 2)) {
                position = position + 1;
            }
        }

        int newScrollTarget = tabContainer.getChildAt(position).getLeft() + offset;
        // tabOffset is left out only for the first tab at rest.
        if (position > 0 || offset > 0) {
            newScrollTarget -= tabOffset;
        }

        if (newScrollTarget != scrollTarget) {
            scrollTarget = newScrollTarget;
            updateTabStates();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws a horizontal line across the full width at the top edge.
        canvas.drawLine(0, 0, this.getWidth(), 0, dividerPaint);
    }

    private final class PageChangeRelay implements LazyViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // 0 is the idle scroll state
            if (state == 0) {
                // When scrolling settles, the target snaps to the current page. This lets the
                // percentages reach exactly 0 or 1 and lets tabJustClicked clear.
                scrollToTabOffset(pager.getCurrentItem(), 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float offset,
                                   int offsetPixels) {
            currentPage = position;
            currentPositionOffset = offset;
            float scrollOffset = offset;

            // The offset is the scrolled fraction of that tab's width; for example, 0.5 of a
            // 216-pixel tab adds 108 pixels.
            scrollToTabOffset(position,
                    (int) (scrollOffset * tabContainer.getChildAt(position).getWidth()));

            invalidate();

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, offset, offsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // position is a page index, which is what updateTabStates compares against.
            selectedPosition = position;
            updateTabStates();

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
