/*
 * Holds one comment on a moment and converts it to and from the JSON object form used for storage.
 * A new comment gets a random uuid passed through Md5Util, which serves as its identity before a
 * commentId is known; CommentList matches comments by that uuid. The JSON constructor and toJson
 * use the same snake_case keys, so a comment written by toJson can be read back.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.helper.TextFormatter;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.TimeFormatUtil;

import java.util.Date;
import java.util.UUID;

/**
 * 评论
 */
public final class Comment {
    /**
     * Only the uuid is set; commentId stays 0, which CommentList.applyComment treats differently
     * from a positive id.
     */
    public Comment() {
        this.uuid = Md5Util.md5(UUID.randomUUID().toString());
    }

    public Comment(JSONObject json) {
        this.uuid = json.getString("uuid");
        // getLong returns a Long that is unboxed into a primitive field, so cursor_id and
        // comment_id must be present or a NullPointerException follows.
        this.cursorId = json.getLong("cursor_id");
        this.commentId = json.getLong("comment_id");
        this.content = TextFormatter.collapseBlankLines(json.getString("content"));
        this.user = new User(json.getJSONObject("user"));
        this.createTime = TimeFormatUtil.parse(json.getString("create_time"));
        // A missing removed key means not removed.
        this.removed = json.containsKey("removed") ? json.getBoolean("removed") : false;
        // Parent fields appear only on replies; absent keys leave parentUser null and
        // parentCommentId at 0.
        if (json.containsKey("parent_user"))
            this.parentUser = new User(json.getJSONObject("parent_user"));
        if (json.containsKey("parent_comment_id"))
            this.parentCommentId = json.getLong("parent_comment_id");
    }

    private long cursorId;
    public long commentId;
    public String uuid;
    public String content;
    public User user;
    public Date createTime;
    public User parentUser;
    public long parentCommentId;
    public boolean removed;

    public long getCursorId() {
        return cursorId;
    }

    private long getCommentId() {
        return commentId;
    }

    private String getContent() {
        return content;
    }

    private User getUser() {
        return user;
    }

    private User getParentUser() {
        return parentUser;
    }

    private long getParentCommentId() {
        return parentCommentId;
    }

    private Date getCreateTime() {
        return createTime;
    }

    private void setContent(String content) {
        this.content = content;
    }

    private void setUser(User user) {
        this.user = user;
    }

    private void setParentUser(User parentUser) {
        this.parentUser = parentUser;
    }

    private void setParentCommentId(long parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    private void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    private String getUuid() {
        return uuid;
    }

    private boolean isRemoved() {
        return removed;
    }

    private void markRemoved() {
        removed = true;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("uuid", uuid);
        json.put("cursor_id", cursorId);
        json.put("comment_id", commentId);
        json.put("content", content);
        json.put("user", user.toJson());
        json.put("create_time", TimeFormatUtil.format(createTime));
        json.put("removed", removed);
        if (parentUser != null)
            json.put("parent_user", parentUser.toJson());
        // parentCommentId is written only when positive, matching the constructor that reads it
        // only when present, so a top-level comment round-trips with 0.
        if (parentCommentId > 0)
            json.put("parent_comment_id", parentCommentId);

        return json;
    }
}
