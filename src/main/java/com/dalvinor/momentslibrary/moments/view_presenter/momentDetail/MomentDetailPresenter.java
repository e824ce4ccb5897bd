/*
 * Fetches pages of comments for a moment through the remote API and forwards them to the detail
 * view. loadComments sends a /comment/get request. A CommentsResponseHandler built from the
 * repository, the callback and newsID handles the response. The constructor registers the
 * presenter with its view, and detach clears the view so late results are ignored.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import com.dalvinor.momentslibrary.moments.api.CommentCallbacks;
import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.api.CommentsResponseHandler;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailContract.CommentsPresenter;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailContract.CommentsView;

import java.util.HashMap;
import java.util.List;

public final class MomentDetailPresenter implements CommentsPresenter {
    private CommentRepository model;
    CommentsView view;

    public MomentDetailPresenter(CommentRepository commentRepository, CommentsView commentsView) {
        this.model = commentRepository;
        this.view = commentsView;
        commentsView.accept(this);
    }

    public final void setTitle(String title) {
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final void detach() {
        this.view = null;
    }

    public final void resume() {
    }

    public final void loadComments(long newsID, long cursorID) {
        CommentRepository repository = this.model;
        CommentCallbacks.MomentsCallback callback = new CommentCallbacks.MomentsCallback() {
            public final void onLoaded(List<Comment> list) {
                // The view is checked on each result, so nothing is delivered after detach has
                // cleared it.
                if (MomentDetailPresenter.this.view != null) {
                    MomentDetailPresenter.this.view.showComments(list);
                }
            }

            public final void onFailed() {
                if (MomentDetailPresenter.this.view != null) {
                    MomentDetailPresenter.this.view.showLoadError();
                }
            }
        };
        // For example, newsID 5 with cursorID 0 sends target_id 5, next_cursor_id 0 and count 30
        // to fetch the first page.
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("target_id", newsID);
        map.put("next_cursor_id", cursorID);
        map.put("count", 30);
        MomentsApi.getInstance().sendRequest(false, "/comment/get", map, new CommentsResponseHandler(repository, callback, newsID));
    }
}
