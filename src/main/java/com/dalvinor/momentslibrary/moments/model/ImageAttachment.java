/*
 * Describes one image attached to a moment by its file name and pixel size, serialised as a JSON
 * string with keys file, width and height. Its local copy is looked up in the ContextHolder cache
 * under the Md5Util hash of the file name.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.io.File;

public final class ImageAttachment extends Attachment {
    public ImageAttachment(JSONObject json) {
        this.file = json.getString("file");
        // A missing width or height becomes 0, so callers must accept an unknown size.
        setWidth(json.containsKey("width") ? json.getInteger("width") : 0);
        setHeight(json.containsKey("height") ? json.getInteger("height") : 0);
    }

    public ImageAttachment(String fileName, int width, int height) {
        this.file = fileName;
        setWidth(width);
        setHeight(height);
    }

    public String file;
    public int width;
    public int height;


    @Override
    public final String toJson() {
        JSONObject json = new JSONObject();
        json.put("file", file);
        json.put("width", width);
        json.put("height", height);
        return json.toJSONString();
    }

    private String getFileName() {
        return file;
    }

    public final File getLocalFile() {
        // Uses the same key that getCacheKey computes, so both refer to the same cached file.
        return ContextHolder.getInstance().getCacheFile(Md5Util.md5(file));
    }

    private String getCacheKey() {
        return Md5Util.md5(file);
    }

    private int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    private int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }
}
