package com.beltatra.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.beltatra.view.LazyViewPager;

import java.util.List;

/**
 * The main tabs' adapter: a tab's fragment is created only when the pager first asks for it.
 */
public class FragmentLazyViewPagerAdapter extends FragmentViewPagerAdapter {

    public FragmentLazyViewPagerAdapter(FragmentManager fragmentManager, LazyViewPager viewPager, List<Fragment> fragments) {
        super(fragmentManager, viewPager, fragments);
    }
}
