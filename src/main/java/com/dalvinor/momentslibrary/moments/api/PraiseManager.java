/*
 * Keeps the praise state for the current user: context and userId must be set before any database
 * use, because getDbHelper builds PraiseDbHelper from them. Saves go to the local table first as
 * pending and then to the server, and a successful reply rewrites the row as synced. syncPraises
 * resends up to ten pending rows through PraiseSyncCallback.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.HashMap;

public final class PraiseManager implements PraiseCallbacks {

    public Context context;
    public String userId;
    private static PraiseManager INSTANCE = null;
    private PraiseDbHelper dbHelper ;

    public static PraiseManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new PraiseManager();
        return INSTANCE;
    }

    /**
     * Reopens the helper whenever userId differs from the one it was built with, closing the old
     * one first, so each user works on a separate database file.
     */
    public final PraiseDbHelper getDbHelper() {
        if (dbHelper == null || !dbHelper.userId.equals(userId)) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = new PraiseDbHelper(context, userId);
        }
        return dbHelper;
    }

    private void setContext(Context newValue) {
        context = newValue;
    }

    private String getUserId() {
        return userId;
    }

    private void setUserId(String newValue) {
        userId = newValue;
    }

    private void fetchPraiseUsers(Moment moment, PraiseCallbacks.PraiseResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("news_id", moment.newsId);
        params.put("count", 50);
        MomentsApi.getInstance().sendRequest(false, "/news/get_praise_users", params, new PraiseFetchCallback(this, callback, moment));
    }

    private void savePraiseLocal(String momentId, long momentLongId, PraiseInfo praise) {
        getDbHelper().savePraise(momentId, momentLongId, praise, false, false, null);
    }

    public final void savePraise(String momentId, long momentLongId, PraiseInfo praiseInfo) {
        // The row is written as pending (syncState 1) before the request, so if the request fails,
        // or momentLongId is 0 or less, the praise stays queued for syncPraises.
        getDbHelper().savePraise(momentId, momentLongId, praiseInfo, true, false, null);

        if (momentLongId > 0){
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("news_id", momentLongId);
            params.put("praise", praiseInfo != null  && praiseInfo.mePraise ? 1 : 0);
            MomentsApi.getInstance().sendRequest(true, "/news/praise", params, new MomentsApi.ResultCallback() {

                @Override
                public final void onSuccess(JSONObject response, boolean needDecode) {
                    if (needDecode){
                        // Only a decoded success marks the row synced; onFinish does nothing, so
                        // failures leave it pending.
                        getDbHelper().savePraise(momentId, momentLongId, praiseInfo, true, true, null);
                    }
                }

                @Override
                public final void onFinish(boolean success) {
                }
            });
        }
    }

    private void attachPraise(Moment discoverEvent) {
        discoverEvent.state = getDbHelper().findPraise(discoverEvent.uniqueId);
    }

    private void syncPraises() {
        PraiseDbHelper helper = getDbHelper();
        PraiseCallbacks.PraiseListCallback callback = new PraiseSyncCallback(this);
        // Each loaded row goes back through savePraise, which marks it pending again and then
        // synced once the server accepts it.
        new UnsyncedPraiseLoader(helper, callback).execute();
    }

}
