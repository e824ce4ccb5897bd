/*
 * Holds a user's open id, name, photo and title; the JSON constructor reads them from snake_case
 * keys and toJson writes the same four keys back, so a User survives a round trip through JSON.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

import com.dalvinor.momentslibrary.utils.Md5Util;

/**
 * 用户信息类
 */
public final class User {
    public String   openId = "";
    private String  name = "";
    private String  photo = "";
    private String  title = "";

    /**
     * Fields may be null after JSON parsing, so these getters turn null into an empty string.
     */
    public final String getTitle(){
        return title == null ? "" : title;
    }

    private String getDisplayName() {
        String url = getPhoto();
        return Md5Util.md5(url);
    }

    public final String getPhoto(){
        return photo == null ? "" : photo;
    }

    public final String getName() {
        return name == null ? "" : name;
    }

    private String getOpenId(){
        return openId;
    }

    /**
     * Only openId is set here; name, photo and title stay empty strings.
     */
    public User(String _openId) {
        openId = _openId;
    }

    public User(JSONObject jsonObject) {
        openId = jsonObject.getString("open_id");
        name = jsonObject.getString("name");
        photo = jsonObject.getString("photo");
        title = jsonObject.getString("title");
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("open_id", openId);
        jsonObject.put("name", name);
        jsonObject.put("photo", photo);
        jsonObject.put("title", title);
        return jsonObject;
    }

    private String toJsonString() {
        return toJson().toJSONString();
    }
}
