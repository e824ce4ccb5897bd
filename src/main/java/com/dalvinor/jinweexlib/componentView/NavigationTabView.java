package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

/**
 * The tab strip of a pages-navigation component: one text tab per title, the selected tab in its
 * own colour and size. In tab mode the tabs share the width equally; in middle mode tabs that do
 * not fill the strip are centred. Sizes are in pixels.
 */
public class NavigationTabView extends ScrollTabView {

    private TabSelectionListener listener;
    private int spacing = 0;
    private int color = 0XFF888888;
    private int selectedColor = 0XFF000000;
    private int textSize;
    private int selectedTextSize;
    private boolean tabMode = false;
    private int selected = 0;

    public NavigationTabView(Context context) {
        super(context);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());
        selectedTextSize = textSize;
    }

    public void setOnTabSelectedListener(TabSelectionListener listener) {
        this.listener = listener;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        layoutTabs();
    }

    public void setColor(int color) {
        this.color = color;
        updateTabs();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        updateTabs();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        updateTabs();
    }

    public void setSelectedTextSize(int selectedTextSize) {
        this.selectedTextSize = selectedTextSize;
        updateTabs();
    }

    public void setMiddleMode(boolean middleMode) {
        tabsContainer.setGravity(middleMode ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    public void setTabMode(boolean tabMode) {
        this.tabMode = tabMode;
        layoutTabs();
    }

    public void setTitles(JSONArray titles) {
        tabsContainer.removeAllViews();
        tabCount = titles == null ? 0 : titles.size();
        for (int i = 0; i < tabCount; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setText(titles.getString(i));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabsContainer.addView(tab);
        }
        layoutTabs();
        setIndex(selected);
    }

    private void layoutTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setPadding(spacing / 2, 0, spacing / 2, 0);
            tab.setLayoutParams(tabMode ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void updateTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == selected ? selectedColor : color);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == selected ? selectedTextSize : textSize);
        }
    }

    /**
     * Selects a tab as a tap does, and tells the listener.
     */
    public void selectTab(int index) {
        if (index < 0 || index >= tabCount) {
            return;
        }
        int previous = selected;
        if (index != previous) {
            setIndex(index);
        }
        if (listener != null) {
            if (index == previous) {
                listener.onTabReselected(index);
            } else {
                listener.onTabUnselected(previous);
                listener.onTabSelected(index);
            }
        }
    }

    /**
     * Shows a tab as selected without telling the listener. The index is kept for titles that come
     * later.
     */
    public void setIndex(int index) {
        selected = index;
        currentPosition = index;
        currentPositionOffset = 0;
        updateTabs();
        scrollToChild(index, 0, true);
        invalidate();
    }
}
