package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentList;

import java.util.List;

/**
 * Callback types used by CommentDatabase. SaveCallback gets true when the row was written without
 * error.
 */
public interface CommentCallbacks {

    /** Stores the list as it is. */
    void cacheComments(String momentId, long newsId, CommentList comments);

    /** Stores the list as pending and sends its pending comments. */
    void syncComments(String momentId, long newsId, CommentList comments);

    // 评论接口
    interface CommentsCallback {
        void onLoaded(List<CommentList> commentLists);
    }

    // 保存评论接口
    interface SaveCallback {
        void onSaved(boolean success);
    }

    // 动态接口
    interface MomentsCallback {
        void onLoaded(List<Comment> comments);
        void onFailed();
    }
}
