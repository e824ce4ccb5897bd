package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.CommentList;

import java.util.List;

/**
 * Pushes each list returned by UnsyncedCommentLoader through syncComments.
 */
public final class CommentSyncCallback implements CommentCallbacks.CommentsCallback {
    final CommentRepository repository;

    public CommentSyncCallback(CommentRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void onLoaded(List<CommentList> commentLists) {
        for (CommentList list : commentLists) {
            repository.syncComments(list.momentId, list.newsId, list);
        }
    }
}
