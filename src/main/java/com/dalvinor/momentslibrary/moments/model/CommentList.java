/*
 * Keeps the comments of one moment in two lists: comments for confirmed entries and
 * pendingComments for local entries not yet confirmed. Both lists start null and are created on
 * first use. getCommentsJson and getPendingJson serialise them to the two JSON array strings that
 * the four-argument constructor reads back. applyComment, addPendingComment and
 * commitPendingComment move entries between the lists, matching by uuid or commentId, and set
 * removed on dropped entries so any other holder of the same Comment object sees it.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class CommentList {
    public String momentId;
    public long newsId;

    public List<Comment> comments;
    public List<Comment> pendingComments;

    public CommentList(String momentId, long newsId) {
        this.momentId = momentId;
        this.newsId = newsId;
    }

    /**
     * A null array leaves comments null rather than empty.
     */
    public CommentList(String momentId, long newsId, JSONArray commentList) {
        this(momentId, newsId);
        if (commentList != null) {
            comments = new ArrayList<>(commentList.size());
            for (int i = 0; i < commentList.size(); i ++) {
                comments.add(new Comment(commentList.getJSONObject(i)));
            }
        }
    }

    /**
     * Both strings go through JSON.parseArray; the private constructor fills comments first, then
     * pendingComments.
     */
    public CommentList(String momentId, long newsId, String anchorJson, String pendingJson) {
        this(momentId, newsId, JSON.parseArray(anchorJson), JSON.parseArray(pendingJson));
    }

    private CommentList(String momentId, long newsId, JSONArray comments, JSONArray pendings) {
        this(momentId, newsId, comments);
        if (pendings != null) {
            pendingComments = new ArrayList<>(pendings.size());
            for (int i = 0; i < pendings.size(); i++) {
                pendingComments.add(new Comment(pendings.getJSONObject(i)));
            }
        }
    }

    private String getMomentId() {
        return momentId;
    }

    private long getNewsId() {
        return newsId;
    }

    /**
     * Reconciles an incoming comment. One with a positive commentId is queued as pending, while
     * one with commentId 0 drops the pending entry that shares its uuid. It then drops the first
     * confirmed entry matching either by commentId, only when positive, or by uuid. For example,
     * an incoming comment with id 42 replaces confirmed comment 42 and waits in pending.
     */
    private void applyComment(Comment comment) {
        if (pendingComments == null) {
            pendingComments = new ArrayList<>();
        }

        if (comment.commentId > 0) {
            pendingComments.add(comment);
        } else {
            // 查找是否有重复评论
            for (Comment bean : pendingComments) {
                if (bean.uuid != null && comment.uuid != null && bean.uuid.equals(comment.uuid)) {
                    bean.removed = true;
                    // Removing during the for-each works only because the loop breaks immediately;
                    // continuing to iterate could throw ConcurrentModificationException.
                    pendingComments.remove(bean);
                    break;
                }
            }
        }

        if (comments != null) {
            // 查找id是否有相同评论
            for (Comment bean : comments) {
                if (comment.commentId > 0 && bean.commentId == comment.commentId) {
                    bean.removed = true;
                    comments.remove(bean);
                    break;
                } else if (bean.uuid != null && comment.uuid != null && bean.uuid.equals(comment.uuid)) {
                    bean.removed = true;
                    comments.remove(bean);
                    break;
                }
            }
        }
    }

    private void addPendingComment(Comment comment) {
        if (pendingComments == null)
            pendingComments = new ArrayList<>();

        pendingComments.add(comment);
    }

    /**
     * Moves the pending entry with the same uuid into comments, unless it was marked removed in
     * the meantime, in which case it is only dropped. Only the first match moves, and nothing
     * happens when pending is null or no uuid matches.
     */
    private void commitPendingComment(Comment comment) {
        if (pendingComments != null) {
            for (Comment bean : pendingComments) {
                if (bean.uuid != null && comment.uuid != null && bean.uuid.equals(comment.uuid)) {
                    pendingComments.remove(bean);
                    if (!bean.removed) {
                        if (comments == null) {
                            comments = new ArrayList<>();
                        }
                        comments.add(bean);
                    }
                    break;
                }
            }
        }
    }

    private void clearPending() {
        pendingComments = null;
    }

    /**
     * A null or empty list yields an empty string, not an empty JSON array.
     */
    public final String getCommentsJson() {
        if (comments != null && comments.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (Comment bean : comments) {
                jsonArray.add(bean.toJson());
            }

            return jsonArray.toJSONString();
        }
        return "";
    }

    public final String getPendingJson() {
        if (pendingComments != null && pendingComments.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (Comment bean : pendingComments) {
                jsonArray.add(bean.toJson());
            }
            return jsonArray.toJSONString();
        }
        return "";
    }

    private List<Comment> getComments() {
        return comments;
    }

    private List<Comment> getPendingComments() {
        return pendingComments;
    }

    /**
     * True when any confirmed comment exists, or when at least one pending comment is not marked
     * removed; removed flags on confirmed comments are not checked.
     */
    private boolean hasVisibleComments() {
        if (comments != null && comments.size() > 0)
            return true;
        if (pendingComments != null && pendingComments.size() > 0) {
            int i = 0;
            for (Comment bean : pendingComments) {
                if (!bean.removed) {
                    i++;
                }
            }
            return i > 0;
        }
        return false;
    }
}
