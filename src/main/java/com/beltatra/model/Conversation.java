package com.beltatra.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2.MessageType;
import com.beltatra.model.Message2.SessionType;
import com.beltatra.net.ContactManager;
import com.beltatra.net.OnlineUserCache;

import java.io.Serializable;
import java.util.Date;

public final class Conversation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * @see #getUnreadCount(Context)
     * @see #setUnreadCount(int)
     */
    private int unreadCount = -1;
    /**
     * @see #getCategoryID()
     * @see #setCategoryID(long)
     */
    private long categoryID;
    /**
     * @see #getCategory()
     * @see #setCategory(Message2.SessionType)
     */
    private SessionType category;

    /**
     * 待办标记
     */
    private boolean todo = false;

    /**
     * Null until a message is loaded or set, or until a date is restored from JSON; toJSONString
     * leaves the key out while this is null.
     */
    private Date date = null;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Transient, so Java serialization drops it; a restored Conversation reloads it on its next
     * getMessage call.
     */
    private transient Message2 message = null;

    public boolean isTodo() {
        return todo;
    }

    public void setTodo(boolean todo) {
        this.todo = todo;
    }

    /**
     * Queries MessageDao only while no message is cached, so a session with no stored message is
     * queried again on every call.
     */
    public Message2 getMessage(Context context) {
        if (this.message == null) {
            message = MessageDao.getInstance().getLatestMessage(category, categoryID);
        }
        if (message != null && getCategory() == SessionType.USER_MESSAGE) {
            OnlineUserCache.getInstance();
            // 本地没有该用户时从服务器获取用户信息
            if (OnlineUserCache.loadUser(this.getCategoryID(), false, true) == null) {
                ContactManager.getInstance().fetchUserInfo(this.getCategoryID(), null);
            }
        }

        if (message != null) {
            // Keeps date in step with the loaded message, so a later toJSONString persists that
            // send time.
            this.setDate(message.sendDate);
        }
        return message;
    }

    /**
     * 转换成可持久化的对象
     *
     * @return 转化后的json字符串
     */
    public String toJSONString() {
        String result = "";
        JSONObject c = new JSONObject();
        try {
            // category must be set before this call, because value() is invoked on it and only
            // JSONException is caught. On a JSONException the method returns result's initial
            // empty string.
            c.put("category", this.category.value());
            c.put("categoryID", this.categoryID);
            c.put("todo", this.todo);
            if (this.date != null) {
                c.put("date", this.date);
            }
            result = c.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 从json字符串中转换本对象, 丢弃原有的对象
     *
     * @param conversationJSON json字符串
     * @return 生成的本对象
     */
    public static Conversation fromJSONString(String conversationJSON) {
        Conversation conversation = new Conversation();
        try {
            JSONObject parsed = JSON.parseObject(conversationJSON);
            if (parsed != null) {
                conversation.setCategory(Message2.SessionType.valueOf(parsed.containsKey("category") ? parsed.getIntValue("category") : 0));
                conversation.setCategoryID(parsed.containsKey("categoryID") ? parsed.getLong("categoryID") : -1);
                conversation.setTodo(parsed.containsKey("todo") ? parsed.getBoolean("todo") : false);
                if (parsed.containsKey("date")) {
                    conversation.setDate(parsed.getDate("date"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conversation;
    }

    public void setMessage(Message2 message) {
        // 消息处于CANCELING状态时, 不修改原消息
        if((message == null) || (message.contentType != MessageType.CANCELING)) {
            this.message = message;
            if (this.message != null) {
                this.setDate(this.message.sendDate);
            }
            // Makes the next getUnreadCount query MessageDao again instead of returning the stale
            // count.
            this.unreadCount = -1;
        }
    }

    /**
     * 获取未读消息数
     *
     * @return 未读消息数
     */
    public int getUnreadCount(Context context) {
        // Any negative value, including one passed to setUnreadCount, counts as not yet counted.
        if (unreadCount < 0) {
            unreadCount = MessageDao.getInstance().countUnread(category, categoryID);
        }
        return unreadCount;
    }
    public int getHasAtMe(Context context){
        // No caching here: each call runs a fresh countUnreadAtMe query.
        return MessageDao.getInstance().countUnreadAtMe(category,categoryID);
    }

    /**
     * 设置未读消息数
     *
     * @param value 未读消息数
     */
    public void setUnreadCount(int value) {
        // getUnreadCount returns this value unchanged until setMessage resets it to -1.
        unreadCount = value;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
    }

    public SessionType getCategory() {
        return category;
    }

    public void setCategory(SessionType category) {
        this.category = category;
    }

    /**
     * 聊天对象
     *
     * @see #getCategory()
     * @see #getCategoryID()
     */
    private transient Object target;

    /**
     * Resolves the chat partner by category, as a user, a team or an app looked up by categoryID.
     * For other categories, or when a lookup returns null, target stays null and the lookup runs
     * again on the next call. category must be non-null, since a switch on a null enum throws
     * NullPointerException.
     */
    public Object getTarget(Context context) {
        if (target == null) {
            context.getApplicationContext();
            switch (this.getCategory()) {
                case USER_MESSAGE:
                    target = IMClientApplication.getUserManager().loadUser(this.getCategoryID(), false, true);
                    break;
                case TEAM_MESSAGE:
                    target = IMClientApplication.getTeamManager().getTeam(this.getCategoryID(), false);
                    break;
                case APP_MESSAGE:
                    target = IMClientApplication.getAppsManager().getAppById(this.getCategoryID());
                    break;
                default:
                    break;
            }
        }

        return target;
    }
}
