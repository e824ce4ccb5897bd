/*
 * Holds who praised a moment: the users list is filled from a fastjson "users" array, one User per
 * entry, and toJson writes that list back as a JSON array string. The JSON constructor sets only
 * mePraise and users, so momentId and time keep their defaults, null and 0.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Moment点赞信息类
 */
public final class PraiseInfo {
    public String  momentId = null;     //帖子id

    public long    time = 0;             //点赞时间
    public boolean mePraise = false;   //我自己是否赞过了
    public List<User>  users = new ArrayList<>();   //所有点赞的人

    public PraiseInfo() {}

    private long getTime(){
        return time;
    }

    private void setTime(long _time){
        time = _time;
    }

    private String getMomentId() {
        return momentId;
    }

    private void setMomentId(String _momentId){
        momentId = _momentId;
    }

    private void setMePraise(boolean _mePraise){
        mePraise = _mePraise;
    }

    public PraiseInfo(JSONObject jsonObject) {
        // The "me_praise" key must be present: getBoolean yields a boxed Boolean, and a missing
        // key unboxes null and throws.
        mePraise = jsonObject.getBoolean("me_praise");
        // Without a "users" key the list stays empty rather than null.
        if (jsonObject.containsKey("users")) {
            JSONArray jsonArray = jsonObject.getJSONArray("users");
            for (int i = 0; i < jsonArray.size(); i++) {
                User user = new User(jsonArray.getJSONObject(i));
                users.add(user);
            }
        }
    }

    private boolean isMePraise(){
        return mePraise;
    }

    /**
     * Only the first user whose openId equals the given id is removed; a second entry with the
     * same id stays.
     */
    private void removeUser(String _openid) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).openId.equals(_openid)) {
                users.remove(i);
                break;
            }
        }
    }

    private List<User> getUsers(){
        return users;
    }

    /**
     * Only the users are written, e.g. two users give "[{...},{...}]"; momentId, time and mePraise
     * are not included.
     */
    public final String toJson() {
        JSONArray jsonArray = new JSONArray();
        for (User user : users) {
            jsonArray.add(JSONObject.parseObject(user.toJson().toJSONString()));
        }
        return jsonArray.toJSONString();
    }
}
