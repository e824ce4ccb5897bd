package com.dalvinor.momentslibrary.moments.views;

import android.support.v4.view.ViewPager;

/**
 * Keeps the page dots in sync when the user swipes between pages. The other callbacks are not
 * used.
 */
final class PageChangeListener implements ViewPager.OnPageChangeListener {
    final FacesFragment fragment;

    PageChangeListener(FacesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public final void onPageSelected(int i) {
        this.fragment.pagePoints.setPageIndex(i);
    }

    @Override
    public final void onPageScrollStateChanged(int i) {

    }
}
