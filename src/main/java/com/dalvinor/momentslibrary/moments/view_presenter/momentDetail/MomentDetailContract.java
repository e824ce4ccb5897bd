/*
 * Pairs the comment presenter and view for a moment's detail screen. The view gets its presenter
 * through accept, and asks for a page using the moment's newsId and the last comment's cursor. It
 * receives either showComments or showLoadError.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.view_presenter.Consumer;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

import java.util.List;

public interface MomentDetailContract {

    public interface CommentsPresenter extends Presenter {
        void loadComments(long newsID, long cursorID);
    }

    public interface CommentsView extends Consumer<CommentsPresenter> {
        void showLoadError();

        void showComments(List<Comment> list);
    }

}
