package com.beltatra.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows the given fragments as the pager's pages and becomes the pager's adapter. A fragment is
 * added when its page is first needed; a page leaving the pager keeps its fragment, and the
 * page's object is the fragment's view.
 */
public class FragmentViewPagerAdapter extends PagerAdapter {
    protected final FragmentManager fragmentManager;
    protected final List<Fragment> fragments;

    public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
        viewPager.setAdapter(this);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().add(fragment, fragment.getClass().getSimpleName() + position)
                    .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        View view = fragment.getView();
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
