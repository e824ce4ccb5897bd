package com.dalvinor.momentslibrary.utils.photo;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos picked before the picker list opened; the list screens count them against the limit.
 */
public final class SelectionManager {
    private static final List<PhotoItem> selectedList = new ArrayList<PhotoItem>();

    public static List<PhotoItem> getSelectedList() {
        return selectedList;
    }
}
