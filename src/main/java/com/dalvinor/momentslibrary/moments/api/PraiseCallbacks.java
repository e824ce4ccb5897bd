/*
 * Callback types for praise storage: one reports whether a save succeeded, the other hands over a
 * loaded list of praises.
 */
package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.List;

public interface PraiseCallbacks {
    interface PraiseResultCallback {
        void onResult(boolean saved);
    }

    interface PraiseListCallback {
        void onPraisesLoaded(List<PraiseInfo> praises);
    }
}
