/*
 * Holds a link's id, name and url, filled from a fastjson object whose keys match the field names.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 链接对象类
 */
public final class LinkInfo {
    public long    id;
    public String  name = "";
    public String  url = "";

    private long getId(){
        return id;
    }

    private String getName(){
        return name;
    }

    private String getUrl(){
        return url;
    }

    public LinkInfo(JSONObject jsonObject) {
        // getLong returns a boxed Long, so a JSON object without an "id" key makes this unboxing
        // throw NullPointerException.
        id = jsonObject.getLong("id");
        name = jsonObject.getString("name");
        url = jsonObject.getString("url");
    }

    private JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("url", url);
        return jsonObject;
    }
}
