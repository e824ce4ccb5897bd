/*
 * Adds a fragment into the container view with the given id in one transaction; commit only
 * schedules it, so the fragment attaches on a later main-thread pass.
 */
package com.dalvinor.momentslibrary.moments.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentUtils {
    private static void addFragment(FragmentManager fragmentManager, Fragment newFragment, int toViewId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(toViewId, newFragment);
        transaction.commit();
    }
}
