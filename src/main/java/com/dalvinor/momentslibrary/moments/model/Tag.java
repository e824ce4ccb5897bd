/*
 * Holds a moment tag's id and name, read from the "id" and "name" keys of a fastjson object.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * Moment标签对象类
 */
public final class Tag {
    public long   id;      //标签id
    public String  name = "";  //标签名称

    private long getId(){
        return id;
    }

    private String getName(){
        return name;
    }

    public Tag(JSONObject jsonObject) {
        // A missing "id" key makes the boxed Long unbox null and throw.
        id = jsonObject.getLong("id");
        name = jsonObject.getString("name");
    }

    private JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        return jsonObject;
    }
}
