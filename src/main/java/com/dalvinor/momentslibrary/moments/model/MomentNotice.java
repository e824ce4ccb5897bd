/*
 * Holds a notification about a praise, comment or cancelled praise on a moment, read from a JSON
 * object whose full text is kept in rawJson. The related Moment is not read from the JSON and
 * stays null until assigned.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.TimeFormatUtil;

import java.util.Date;

/**
 * 动态通知
 */
public final class MomentNotice {
    // 通知类型枚举
    public enum NoticeType {
        PRAISE(0), // 点赞
        COMMENT(1), // 评论
        CANCEL_PRAISE(2) //取消点赞
        ;
        private int value = 0;

        private NoticeType(int value) {
            this.value = value;
        }

        /**
         * Unknown codes fall back to PRAISE, so an unrecognised type is treated as a praise rather
         * than failing.
         */
        public static NoticeType valueOf(int value) {
            switch (value) {
                case 0:
                    return NoticeType.PRAISE;
                case 1:
                    return NoticeType.COMMENT;
                case 2:
                    return  NoticeType.CANCEL_PRAISE;
                default:
                    return NoticeType.PRAISE;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    public MomentNotice() {
    }

    public MomentNotice(JSONObject json) {
        this.content = json.getString("content");
        // cursor_id and news_id are unboxed from Long, and type is unboxed before reaching
        // valueOf(int), so all three keys must be present.
        this.cursorId = json.getLong("cursor_id");
        this.newsId = json.getLong("news_id");
        this.sender = new User(json.getJSONObject("sender"));
        this.createTime = TimeFormatUtil.parse(json.getString("create_time"));
        this.type = NoticeType.valueOf(json.getInteger("type"));
        // Keeps the full input text, including keys that are not mapped to fields.
        this.rawJson = json.toJSONString();
    }


    public NoticeType type;
    public long cursorId;
    public long newsId;
    public User sender;
    public String content;
    public Date createTime;
    public Moment moment;
    public String rawJson;

    private Moment getMoment() {
        return moment;
    }

    private void setMoment(Moment moment) {
        this.moment = moment;
    }

    private String getRawJson() {
        return rawJson;
    }

    private NoticeType getType() {
        return type;
    }

    private long getNewsId() {
        return newsId;
    }

    private long getCursorId() {
        return cursorId;
    }

    private User getSender() {
        return sender;
    }

    private Date getCreateTime() {
        return createTime;
    }

    private String getContent() {
        return content;
    }
}
