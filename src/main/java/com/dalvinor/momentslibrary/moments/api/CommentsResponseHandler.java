package com.dalvinor.momentslibrary.moments.api;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.CommentList;

/**
 * Hands one page of a /comment/get reply to the callback without caching it. The moment id is left
 * empty because only the news id is known here.
 */
public final class CommentsResponseHandler implements MomentsApi.ResultCallback {
    final CommentRepository repository;
    final CommentCallbacks.MomentsCallback callback;
    final long newsId;

    public CommentsResponseHandler(CommentRepository repository, CommentCallbacks.MomentsCallback callback, long newsId) {
        this.repository = repository;
        this.callback = callback;
        this.newsId = newsId;
    }

    @Override
    public final void onFinish(final boolean b) {
        if (callback != null) {
            callback.onFailed();
        }
    }

    @Override
    public final void onSuccess(final JSONObject jsonObject, final boolean b) {
        if (b) {
            final CommentList list = new CommentList("", newsId, jsonObject.getJSONArray("comments"));
            if (callback != null) {
                callback.onLoaded(list.comments);
            }
        }
    }
}
