/*
 * Describes a video attached to a moment by its file, cover image, byte size and duration,
 * serialised under the keys file, image, size and time. The video's local path comes from the file
 * name joined with the owning moment id, while the cover image is cached through ContextHolder
 * under the Md5Util hash of its name.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.io.File;

public final class VideoAttachment extends Attachment {
    public VideoAttachment(JSONObject json, String momentId) {
        this.momentId = momentId;
        this.file = json.getString("file");
        this.image = json.getString("image");
        // A missing size or time defaults to 0.
        this.size = json.containsKey("size") ? json.getLong("size") : 0;
        this.time = json.containsKey("time") ? json.getInteger("time") : 0;
    }

    public VideoAttachment(String momentId, String fullName, String image, long size, int time) {
        this.momentId = momentId;
        this.file = fullName;
        this.image = image;
        this.size = size;
        this.time = time;
    }

    /**
     * Supplied at construction and never written by toJson, so it must be passed in again whenever
     * the JSON is read.
     */
    private String momentId;
    public String file;
    private String image;
    private long size;
    private int time;

    public final File getLocalFile() {
        // The plain cache name goes to getCachePath without hashing, unlike the cover image.
        String key = getCacheName();
        return new File(ContextHolder.getInstance().getCachePath(key));
    }

    public final File getLocalImage() {
        return ContextHolder.getInstance().getCacheFile(Md5Util.md5(getImage()));
    }

    /**
     * File "v.mp4" with moment id "m1" gives "v.mp4_m1"; a null moment id gives "v.mp4_null" by
     * string concatenation.
     */
    public final String getCacheName() {
        return file + "_" + momentId;
    }

    @Override
    public final String toJson() {
        JSONObject json = new JSONObject();
        json.put("file", file);
        json.put("image", image);
        json.put("size", size);
        json.put("time", time);
        return json.toJSONString();
    }

    private String getFullName() {
        return file;
    }

    /**
     * Never returns null, so getLocalImage and getImageKey always hash a string.
     */
    public final String getImage() {
        return image != null ? image : "";
    }

    private long getSize() {
        return size;
    }

    private int getTime() {
        return time;
    }

    private String getImageKey() {
        return Md5Util.md5(getImage());
    }
}
