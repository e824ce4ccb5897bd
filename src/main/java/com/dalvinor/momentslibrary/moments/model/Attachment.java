/*
 * Defines the abstract base for a moment's attachments and the integer-coded type enum used to
 * choose a concrete subclass when JSON is read. createAttachment switches on the type: IMAGE,
 * VIDEO and LINK build their subclass from the JSON object, and every other type yields null,
 * which callers must skip. Each subclass writes itself back out as a JSON string through toJson.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 附件基类
 */
public abstract class Attachment {
    public static enum AttachmentType {
        NONE(0),
        IMAGE(1), // 图片
        VIDEO(2), // 视频
        MUSIC(3), // 音乐
        LINK(4), // 链接
        TRANSFER(5), // 转发
        ;
        private int value = 0;

        private AttachmentType(int value) {
            this.value = value;
        }

        /**
         * Maps a stored integer code back to a constant; any unknown code, such as 9 or -1, falls
         * back to NONE instead of throwing.
         */
        public static AttachmentType valueOf(int value) {
            switch (value) {
                case 0: return NONE;
                case 1: return IMAGE;
                case 2: return VIDEO;
                case 3: return MUSIC;
                case 4: return LINK;
                case 5: return TRANSFER;
                default: return NONE;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * Parses the raw text first, so the same null result applies here for NONE, MUSIC and
     * TRANSFER.
     */
    private static Attachment parseAttachment(String momentId, AttachmentType attachmentType, String attachment) {
        return createAttachment(momentId, attachmentType, JSON.parseObject(attachment));
    }

    public static Attachment createAttachment(String momentId, AttachmentType attachmentType, JSONObject attachment) {
        switch (attachmentType) {
            case IMAGE: return new ImageAttachment(attachment);
            // Only the video variant receives the moment id, which it folds into its local cache
            // name.
            case VIDEO: return new VideoAttachment(attachment, momentId);
            case LINK: return new LinkAttachment(attachment);
            default:
                return null;
        }
    }

    abstract public String toJson();

}
