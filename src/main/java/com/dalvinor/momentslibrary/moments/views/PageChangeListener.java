/*
 * Keeps a FacesFragment's PagePoints indicator on the page the ViewPager has selected. Scroll
 * offsets and scroll state changes are ignored.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.support.v4.view.ViewPager;

final class PageChangeListener implements ViewPager.OnPageChangeListener {
    final FacesFragment fragment;

    PageChangeListener(FacesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        this.fragment.pagePoints.setPageIndex(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
