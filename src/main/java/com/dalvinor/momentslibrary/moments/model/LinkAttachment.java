/*
 * Describes a shared link by its title, url, summary content and preview image, read from and
 * written to a JSON object with the same four keys.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.Md5Util;

public final class LinkAttachment extends Attachment {
    public LinkAttachment(JSONObject json) {
        this.title = json.getString("title");
        this.url = json.getString("url");
        this.content = json.getString("content");
        this.image = json.getString("image");
    }

    public LinkAttachment(String title, String content, String image, String url) {
        this.title = title;
        this.url = url;
        this.content = content;
        this.image = image;
    }

    public String title;
    public String url;
    public String content;
    private String image;

    public final String getImage() {
        // Never returns null, so getImageKey always hashes a string; a missing image becomes an
        // empty string.
        return image != null ? image : "";
    }

    private String getContent() {
        return content;
    }

    private String getUrl() {
        return url;
    }

    private String getTitle() {
        return title;
    }

    private String getImageKey() {
        return Md5Util.md5(getImage());
    }

    @Override
    public final String toJson() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("url", url);
        json.put("content", content);
        // Writes the raw field, so a null image stays null here even though getImage reports it as
        // empty.
        json.put("image", image);
        return json.toJSONString();
    }
}
