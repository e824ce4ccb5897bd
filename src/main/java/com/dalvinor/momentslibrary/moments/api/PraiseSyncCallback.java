/*
 * Resends each praise loaded from the pending rows through PraiseManager.savePraise, using the
 * stored time as the numeric moment id; an empty list does nothing.
 */
package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.List;

public final class PraiseSyncCallback implements PraiseCallbacks.PraiseListCallback {
    final PraiseManager manager;

    public PraiseSyncCallback(PraiseManager managerRef) {
        this.manager = managerRef;
    }

    @Override
    public final void onPraisesLoaded(List<PraiseInfo> praises) {
        for (PraiseInfo element : praises) {
            manager.savePraise(element.momentId, element.time, element);
        }
    }
}
