/*
 * Turns a tap on an indicator point into a page change of the fragment's ViewPager. The pager's
 * page listener then moves the indicator.
 */
package com.dalvinor.momentslibrary.moments.views;

import com.dalvinor.momentslibrary.utils.views.PagePoints;

final class PointClickListener implements PagePoints.OnPointClickListener {
    final FacesFragment fragment;

    PointClickListener(FacesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPointClick(int point) {
        this.fragment.pager.setCurrentItem(point);
    }
}
