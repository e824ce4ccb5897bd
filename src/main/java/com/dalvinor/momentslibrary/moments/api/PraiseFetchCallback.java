/*
 * Handles the server reply for a moment's praise users: it copies the version and praise data onto
 * the Moment and stores them as synced. PraiseSaveCallback then passes the save outcome on to the
 * caller's callback.
 */
package com.dalvinor.momentslibrary.moments.api;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

final class PraiseFetchCallback implements MomentsApi.ResultCallback {
    final PraiseManager manager;
    final PraiseCallbacks.PraiseResultCallback callback;
    final Moment moment;

    PraiseFetchCallback(PraiseManager managerRef, PraiseCallbacks.PraiseResultCallback callbackRef, Moment momentRef) {
        this.manager = managerRef;
        this.callback = callbackRef;
        this.moment = momentRef;
    }

    @Override
    public final void onFinish(boolean success) {
        if (callback != null)
            callback.onResult(false);
    }

    @Override
    public final void onSuccess(JSONObject response, boolean needDecode) {
        // When needDecode is false the reply is ignored here. The save uses status true, so the
        // row gets syncState 0 and the sync loader does not resend it.
        if (needDecode) {
            moment.localVersion = response.getLong("ver");
            PraiseInfo praise = new PraiseInfo(response);
            moment.state = praise;
            manager.getDbHelper().savePraise(moment.uniqueId, moment.newsId, praise, true, true, new PraiseSaveCallback(this));
        }
    }
}
