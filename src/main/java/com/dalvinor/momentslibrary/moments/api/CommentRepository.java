/*
 * Loads, caches and syncs the comments of moments for the current user. Reads and writes go
 * through getCache, which keeps one CommentDatabase for the current openId and reopens it when
 * openId changes, so context and openId must be set before the first cache access. Pages of
 * comments come from "/comment/get" through response handlers that receive this repository and can
 * call back into cacheComments or syncComments. syncComments sends each pending local add or
 * removal to the server and reports the end of the batch to the database through onSyncFinished.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommentRepository implements CommentCallbacks {
    private static CommentRepository instance;
    static {CommentRepository.instance = null;}
    /**
     * Database opened for the openId current at the time; getCache replaces it lazily when that id
     * changes.
     */
    private CommentDatabase cache;
    public Context context;
    public String openId;

    public CommentRepository() {
        this.cache = null;
    }

    public static CommentRepository getInstance() {
        if (CommentRepository.instance == null) {
            CommentRepository.instance = new CommentRepository();
        }
        return CommentRepository.instance;
    }

    /**
     * The open database is reused only while its userId equals openId. For example, after openId
     * changes from one user to another, the old database is closed before one for the new user is
     * opened, so at most one stays open through this field.
     */
    public final CommentDatabase getCache() {
        if (this.cache == null || !this.cache.userId.equals(this.openId)) {
            if (this.cache != null) {
                this.cache.close();
            }
            this.cache = new CommentDatabase(this.context, this.openId);
        }
        return this.cache;
    }

    private void setContext(final Context context) {
        this.context = context;
    }

    private String getOpenId() {
        return this.openId;
    }

    private void setOpenId(final String openId) {
        this.openId = openId;
    }

    /**
     * Requests the first 30 comments of the moment with no cursor; CommentFetchCallback gets the
     * response together with the moment and the caller's callback.
     */
    private void fetchComments(final Moment moment, final SaveCallback callback) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        hashMap.put("target_id", moment.newsId);
        hashMap.put("count", 30);
        MomentsApi.getInstance().sendRequest(false, "/comment/get", hashMap, new CommentFetchCallback(this, callback, moment));
    }

    /**
     * Requests the 30 comments after cursorId for the moment with id newsId, the paging
     * counterpart of fetchComments.
     */
    private void fetchCommentsPage(final long newsId, final long cursorId, final MomentsCallback callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("target_id", newsId);
        params.put("next_cursor_id", cursorId);
        params.put("count", 30);
        MomentsApi.getInstance().sendRequest(false, "/comment/get", params, new CommentsResponseHandler(this, callback, newsId));
    }

    @Override
    public final void cacheComments(final String momentId, final long newsId, final CommentList list) {
        this.getCache().saveComments(momentId, newsId, list, false, false, null);
    }

    /**
     * Saves the list like cacheComments, but with the first flag of saveComments set. Then, only
     * for a positive newsId and a non-null pending list, it sends one request per pending comment.
     */
    @Override
    public final void syncComments(final String momentId, final long newsId, final CommentList list) {
        this.getCache().saveComments(momentId, newsId, list, true, false, null);
        if (newsId > 0L) {
            if (list.pendingComments != null) {
                final int size = list.pendingComments.size();
                // successCount counts successful requests and finishCount counts onFinish
                // calls. Sync ends when their sum reaches size. For example, with 3 pending
                // comments, 2 successes and 1 onFinish give 2 + 1 = 3.
                final AtomicInteger successCount = new AtomicInteger(0);
                final AtomicInteger finishCount = new AtomicInteger(0);
                for (final Comment comment : list.pendingComments) {
                    final HashMap<String, Object> params = new HashMap<String, Object>(2);
                    String path;
                    // Removals go to /comment/remove, and every other pending comment is posted to
                    // /comment/put.
                    if (comment.removed) {
                        path = "/comment/remove";
                    }
                    else {
                        path = "/comment/put";
                    }
                    if (comment.removed) {
                        // A removed comment that already has a server id is named by it. One that
                        // never got an id is sent with comment_id 0 and its uuid instead.
                        if (comment.commentId > 0L) {
                            params.put("comment_id", comment.commentId);
                        }
                        else {
                            params.put("comment_id", 0);
                            params.put("unique_id", comment.uuid);
                        }
                    }
                    else {
                        // A new comment carries the moment id, type 0, its uuid and its text, and
                        // adds the parent id only when it replies to another comment.
                        params.put("target_id", newsId);
                        params.put("type", 0);
                        params.put("unique_id", comment.uuid);
                        params.put("content", comment.content);
                        if (comment.parentCommentId > 0L) {
                            params.put("parent_comment_id", comment.parentCommentId);
                        }
                    }
                    MomentsApi.getInstance().sendRequest(true, path, params, new MomentsApi.ResultCallback() {
                        @Override
                        public final void onFinish(final boolean networkError) {
                            final int successes = successCount.get();
                            final int finishes = finishCount.incrementAndGet();
                            // cache here is the repository field, read at callback time, so a null
                            // database skips the notice; false marks that the batch ended through
                            // onFinish.
                            if (successes + finishes >= size && cache != null) {
                                cache.onSyncFinished(false);
                            }
                        }

                        @Override
                        public final void onSuccess(final JSONObject data, final boolean firstCaller) {
                            // Move the confirmed comment out of the pending list
                            if (list.pendingComments != null) {
                                // Matching is by uuid, and entries with a null uuid never match.
                                // The break right after remove ends the loop before the iterator
                                // advances over the changed list, which would otherwise throw
                                // ConcurrentModificationException.
                                for (final Comment pending : list.pendingComments) {
                                    if (pending.uuid != null && comment.uuid != null && pending.uuid.equals(comment.uuid)) {
                                        list.pendingComments.remove(pending);
                                        // A confirmed removal is only dropped from the pending
                                        // list, while a confirmed addition joins the visible
                                        // comments, creating that list if it is null.
                                        if (!pending.removed) {
                                            if (list.comments == null) {
                                                list.comments = new ArrayList<>();
                                            }
                                            list.comments.add(pending);
                                        }
                                        break;
                                    }
                                }
                            }
                            // Each success is written to the database at once, so progress already
                            // made stays cached even if later requests fail.
                            CommentRepository.this.cacheComments(momentId, newsId, list);
                            if (successCount.incrementAndGet() + finishCount.get() >= size) {
                                // Only when no request has reached onFinish by this point is the
                                // pending list cleared and the list saved once more.
                                if (finishCount.get() == 0) {
                                    list.pendingComments = null;
                                    CommentRepository.this.cacheComments(momentId, newsId, list);
                                }
                                if (cache != null) {
                                    cache.onSyncFinished(true);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void restoreComments(final Moment moment) {
        // Replaces whatever comments the moment held with those cached under its uniqueId for the
        // current user.
        moment.comments = CommentRepository.this.getCache().getComments(moment.uniqueId);
    }

    /**
     * Pushes each list that still has a pending change through syncComments.
     */
    private void reloadCachedComments() {
        // Runs against the current user's database; CommentSyncCallback ties the lists found back
        // to this repository.
        new UnsyncedCommentLoader(this.getCache(), new CommentSyncCallback(this)).execute();
    }
}
