/*
 * Adds a support-library fragment to a layout container in one committed transaction. The helper
 * is private, so it can be reached only from inside this class.
 */
package com.dalvinor.jinweexlib.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentUtil {

    /**
     * add fragment
     *
     * @param fragmentManager 管理fragment
     * @param fragment fragment
     * @param id 所在布局id
     */
    private static void addFragment(FragmentManager fragmentManager, Fragment fragment, int id) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(id, fragment);
        fragmentTransaction.commit();
    }
}
