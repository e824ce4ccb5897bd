/*
 * Wraps a scrollable TabLayout and reports tab selections by index to a TabSelectedListener.
 * setTabs compares the new titles with the current tabs, and only when they differ does it store
 * the titles and selection, mark them dirty and request a layout. The next onLayout then rebuilds
 * every tab. The internal listener is detached during the rebuild, so the programmatic selection
 * is not reported, and reattached afterwards; that reattachment is also the first point at which
 * it is registered.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.List;

import kxh.vstyle.cn.R;

public class ListTabsView extends FrameLayout {

    private TabLayout tabLayout;
    private List<String> tabTitles;
    /**
     * The index of the tab to be selected in the next rebuild.
     */
    private int selectedTab;
    private TabSelectedListener listener;

    public interface TabSelectedListener {
        void onTabSelected(int index);
    }

    public void setOnTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // With no listener set, selections are ignored.
            if (listener != null) {
                tab.getText().toString();
                // The listener receives the tab's position, not its title.
                listener.onTabSelected(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    public ListTabsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_tabs_item, this, true);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    public ListTabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListTabsView(Context context) {
        this(context, null);
    }


    /**
     * Set by setTabs and cleared by onLayout once the tabs have been rebuilt.
     */
    private boolean tabsDirty = false;

    public void setTabs(List<String> tabTitles, int selectedTab) {
        boolean dirty = false;
        // Current tabs "A","B" against new titles "A","C": the sizes match, index 1 differs, so
        // dirty becomes true. Identical titles return early without storing selectedTab, so a
        // changed selected index on its own has no effect.
        if (tabLayout.getTabCount() != tabTitles.size()) {
            dirty = true;
        } else {
            for (int i = 0; i < tabTitles.size(); i++) {
                if (!tabLayout.getTabAt(i).getText().toString().equals(tabTitles.get(i))) {
                    dirty = true;
                    break;
                }
            }
        }
        if (!dirty) {
            return;
        }
        this.tabTitles = tabTitles;
        this.selectedTab = selectedTab;
        tabsDirty = true;

        requestLayout();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (tabsDirty) {
            // Cleared first so that later layout passes do not rebuild the tabs again.
            tabsDirty = false;
            tabLayout.removeAllTabs();

            // Rebuild the tabs without notifying the selection listener
            tabLayout.setOnTabSelectedListener(null);


            for (int i = 0; i < tabTitles.size(); i++) {
                TabLayout.Tab tab = tabLayout.newTab().setText(tabTitles.get(i));
                // Only the tab whose position equals selectedTab is added as selected.
                tabLayout.addTab(tab, selectedTab == i ? true : false);
            }

            tabLayout.setOnTabSelectedListener(tabSelectedListener);

        }
    }
}
