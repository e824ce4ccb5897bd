package com.dalvinor.momentslibrary.moments.api;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Replaces moment.comments with the comments of a /comment/get reply and stores them as synced,
 * then reports the save result to the callback.
 */
final class CommentFetchCallback implements MomentsApi.ResultCallback {
    final CommentRepository repository;
    final CommentCallbacks.SaveCallback callback;
    final Moment moment;

    CommentFetchCallback(CommentRepository repository, CommentCallbacks.SaveCallback callback, Moment moment) {
        this.repository = repository;
        this.callback = callback;
        this.moment = moment;
    }

    @Override
    public final void onFinish(final boolean b) {
        if (callback != null) {
            callback.onSaved(false);
        }
    }

    @Override
    public final void onSuccess(final JSONObject jsonObject, final boolean b) {
        if (b) {
            final CommentList comments = new CommentList(moment.uniqueId, moment.newsId, jsonObject.getJSONArray("comments"));
            moment.comments = comments;
            repository.getCache().saveComments(moment.uniqueId, moment.newsId, comments, true, true, callback);
        }
    }
}
