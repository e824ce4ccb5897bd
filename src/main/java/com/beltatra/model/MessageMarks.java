package com.beltatra.model;

/**
 * 消息标记
 */
public final class MessageMarks {
    /**
     * 用户ID
     */
    public static final String UID = "{UID}";

    /**
     * 用户登录后获得的token
     */
    public static final String TOKEN_ID = "{TokenID}";

    /**
     * 头像标记
     */
    public static final String PHOTO = "{Photo}";

    /**
     * MD5标记
     */
    public static final String MD5 = "{MD5}";

    /**
     * 阿里OSS存储Url地址
     */
    public static final String OSS_URL = "{OSSUrl}";

    /**
     * 图片的存储标记 开始和结束标记
     */
    public static final String IMAGE_MARK_START = "[IMG:", IMAGE_MARK_END = "]";
}
