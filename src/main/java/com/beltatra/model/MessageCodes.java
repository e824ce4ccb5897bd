/*
 * Defines short codes for user, app and team events, grouped under section headings, plus two
 * codes at 50 and 60 outside those groups. Every value is distinct. The team group skips 14, 15
 * and 20, so a new code must be checked against the existing values rather than assumed from
 * position.
 */
package com.beltatra.model;

/**
 * 消息ID
 */
public final class MessageCodes {

    /*----------用户---------*/
    /**
     * 用户在线状态改变
     */
    public static final short CHANGE_STATE = 0;
    /**
     * 注销用户
     */
    public static final short DROP_USER = 1;
    /**
     * 更换头像
     */
    public static final short CHANGE_PHOTO = 2;
    /**
     * 更换显示名
     */
    public static final short CHANGE_DISPLAY_NAME = 3;
    /**
     * 更换签名
     */
    public static final short CHANGE_SING = 4;
    /**
     * 更新备注名
     */
    public static final short UPDATE_REMARK = 5;
    /**
     * 成为好友
     */
    public static final short NEW_FRIEND = 6;
    /**
     * 好友被删除
     */
    public static final short REMOVE_FRIEND = 7;


    /*----------APP----------*/
    /**
     * 消息
     */
    public static final short MESSAGE = 8;
    /**
     * 订阅
     */
    public static final short SUBSCRIBE = 9;


    /*----------群组----------*/
    /**
     * 成员加入群组
     */
    public static final short JOIN_TEAM = 10;
    /**
     * 成员离开群组
     */
    public static final short LEAVE_TEAM = 11;
    /**
     * 新建群组
     */
    public static final short NEW_TEAM = 12;
    /**
     * 群组名片更新
     */
    public static final short TEAM_MEMBER_NAME_CHANGED = 13;
    /**
     * 解散群组
     */
    public static final short DISBAND_TEAM = 16;
    /**
     * 群组权限变更
     */
    public static final short TEAM_MANAGER_CHANGED = 17;
    /**
     * 群组全体禁言
     */
    public static final short TEAM_GAG_CHANGED = 18;
    /**
     * 群组名称变更
     */
    public static final short TEAM_NAME_CHANGED = 19;
    /**
     * 群组消息提醒变更
     */
    public static final short TEAM_MESSAGE_REMIND_CHANGED = 21;
    /**
     * 群组成员变更
     */
    public static final short TEAM_MEMBER_CHANGED = 22;
    /**
     * 组织机构变更
     */
    public static final short COMPANY_STRUCTURE_CHANGED = 23;
    /**
     * 群组公告更改
     */
    public static final short TEAM_BULLETIN_CHANGED = 24;

    /**
     * Sits apart from the user, app and team ranges, next to CHECK_UNREAD at 60.
     */
    public static final short NOTIFY_EVENT = 50;
    /**
     * 查询消息
     */
    public static final short CHECK_UNREAD = 60;

}
