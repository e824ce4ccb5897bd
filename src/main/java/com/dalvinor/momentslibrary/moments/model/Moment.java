/*
 * Represents one feed post: author, text, time, location, visibility, tag ids and attachments,
 * plus local bookkeeping such as sync status, version and retry count. fromJson fills the fields
 * from a JSON object and keeps that object's text in cachedJson. toJson returns the cached text
 * unchanged while it begins with '{', and rebuilds and caches it only when no valid cache exists.
 * Tag names are resolved through the shared MomentsConfig tag list, and buildMediaItems turns
 * image and video attachments into local file entries.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.helper.TextFormatter;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 动态
 */
public final class Moment {

    public boolean removed = false;
    public boolean pinned;

    /**
     * Defaults used when the JSON has no visible key; fromJson always overwrites attachmentType.
     */
    public Visibility visibility = Visibility.PUBLIC;
    public Attachment.AttachmentType attachmentType = Attachment.AttachmentType.NONE;
    private List<Long> tagIds;
    public String groupName;
    public String content;
    /**
     * sequence, syncStatus, localVersion and serverOffset feed getSequenceIfValid, where a
     * negative value in any of the last three invalidates the sequence.
     */
    public long sequence = 0l;
    private List<Attachment> attachments;
    public long localVersion = 0l;
    public long position = 0l;
    public long syncStatus = 0l;
    public long retryCount = 0l;
    public long serverOffset = 0l;
    public int shareType;
    /**
     * None of the setters reset this cache, so toJson keeps returning the earlier text after a
     * field changes.
     */
    private String cachedJson;
    public List<MediaItem> mediaItems;
    public String uniqueId;
    public long cursorId;
    public long newsId;

    public User author;
    public CommentList comments;
    public Date createTime;
    public GeoLocation location;
    public PraiseInfo state;

    /**
     * Delegates to fromJson, so a null object leaves every field at its default and uniqueId null.
     */
    public Moment(JSONObject json) {
        this.fromJson(json);
    }

    private Moment(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    private long getServerOffset() {
        return serverOffset;
    }

    private void setServerOffset(long serverOffset) {
        this.serverOffset = serverOffset;
    }

    private String getGroupName() {
        return groupName;
    }

    private void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    private long getRetryCount() {
        return retryCount;
    }

    private CommentList getComments() {
        return comments;
    }

    private void setComments(CommentList comments) {
        this.comments = comments;
    }

    private void setRetryCount(long retryCount) {
        this.retryCount = retryCount;
    }

    private void setLocation(GeoLocation location) {
        this.location = location;
    }

    private long getSyncStatus() {
        return syncStatus;
    }

    private void setSyncStatus(long syncStatus) {
        this.syncStatus = syncStatus;
    }

    private Date getCreateTime() {
        return createTime;
    }

    public final void setPosition(long position) {
        // Negative positions are clamped, so -3 is stored as 0.
        this.position = position >= 0 ? position : 0;
    }

    private void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    private long getPosition() {
        return position;
    }

    private void setAttachmentType(Attachment.AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    private Attachment.AttachmentType getAttachmentType() {
        return attachmentType;
    }

    private Visibility getVisibility() {
        return visibility;
    }

    private void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    private long getLocalVersion() {
        return localVersion;
    }

    private void setLocalVersion(long localVersion) {
        this.localVersion = localVersion;
    }

    private PraiseInfo getState() {
        return state;
    }

    private void setState(PraiseInfo state) {
        this.state = state;
    }

    public final boolean isStateEnabled() {
        // Without a PraiseInfo the result is false; otherwise it is that object's mePraise flag.
        return state == null ? false : state.mePraise;
    }


    private boolean isPinned() {
        return pinned;
    }

    private void setPinned(boolean pinned){
        this.pinned = pinned;
    }

    private long getSequence() {
        return sequence;
    }

    private void setSequence(long sequence) {
        this.sequence = sequence;
    }

    private boolean isRemoved() {
        return removed;
    }

    private void markRemoved() {
        this.removed = true;
    }

    private int getShareType() {
        return shareType;
    }

    private void setShareType(int shareType) {
        this.shareType = shareType;
    }

    /**
     * Returns the sequence only when syncStatus, localVersion and serverOffset are all zero or
     * more; for example, syncStatus -1 yields -1 whatever the sequence is.
     */
    public final long getSequenceIfValid() {
        return getSyncStatus() >= 0 && getLocalVersion() >= 0 && getServerOffset() >= 0 ? getSequence() : -1;
    }

    /**
     * fromJson may set uniqueId from unique_id, so it is reassigned afterwards and the given id
     * wins; video attachments built inside fromJson keep whatever id was current then.
     */
    private Moment(String uniqueId, JSONObject json) {
        this(json);
        this.uniqueId = uniqueId;
    }

    public Moment() {
        // A new moment gets a random unique id passed through Md5Util; every other field keeps its
        // default until set.
        this(Md5Util.md5(UUID.randomUUID().toString()));
    }

    public Moment(String uniqueId, String json) {
        this(uniqueId, JSONObject.parseObject(json));
    }

    public final void fromJson(JSONObject json) {
        if (json != null) {
            // unique_id replaces the current id only when the key exists, so an id assigned
            // locally survives parsing an object without one.
            this.uniqueId = json.containsKey("unique_id") ? json.getString("unique_id") : this.uniqueId;
            // Both values are unboxed from Long, so cursor_id and news_id must be present.
            this.cursorId = json.getLong("cursor_id");
            this.newsId = json.getLong("news_id");
            this.content = TextFormatter.collapseBlankLines(json.getString("content"));
            this.createTime = TimeFormatUtil.parse(json.getString("create_time"));
            this.author = new User(json.getJSONObject("user"));
            if (json.containsKey("geo")) {
                // geo holds a nested JSON string, as GeoLocation.toJson writes it, so it is
                // fetched as a string and parsed again.
                this.location = new GeoLocation(JSON.parseObject(json.getString("geo")));
            }
            if (json.containsKey("visible")) {
                this.visibility = Visibility.valueOf(json.getInteger("visible").intValue());
            }
            // tagIds is always replaced with a fresh list, which stays empty when tag_list is
            // absent.
            this.tagIds = new ArrayList<>();
            JSONArray tagIds = json.getJSONArray("tag_list");
            if (tagIds != null) {
                for (int i = 0; i < tagIds.size(); i ++) {
                    this.tagIds.add(tagIds.getLong(i));
                }
            }

            this.attachments = new ArrayList<>();
            // attachment_type is required, since it is unboxed. An unknown code becomes NONE, and
            // the attachment array is then ignored.
            this.attachmentType = Attachment.AttachmentType.valueOf(json.getInteger("attachment_type").intValue());
            if (this.attachmentType != Attachment.AttachmentType.NONE) {
                JSONArray attachments = json.getJSONArray("attachment");
                if (attachments != null) {
                    for (int i = 0; i < attachments.size(); i ++) {
                        // Entries for which createAttachment returns null, such as MUSIC or
                        // TRANSFER, are skipped rather than stored.
                        Attachment bean = Attachment.createAttachment(this.uniqueId, this.attachmentType, attachments.getJSONObject(i));
                        if (bean != null) {
                            this.attachments.add(bean);
                        }
                    }
                }
            }
            // Caching the input text makes toJson return exactly what was parsed, including keys
            // this class does not model.
            this.cachedJson = json.toJSONString();
        }
    }

    public final String toJson() {
        // The cache is rebuilt only when it is null or does not start with '{'.
        if (this.cachedJson == null || !this.cachedJson.startsWith("{")) {
            JSONObject json = new JSONObject();

            json.put("unique_id", this.uniqueId);
            json.put("cursor_id", new Long(this.cursorId));
            json.put("news_id", new Long(this.newsId));
            json.put("content", this.content);
            json.put("create_time", TimeFormatUtil.format(this.createTime));
            // Requires a non-null author; its JSON object is turned into text and parsed back
            // before being nested.
            json.put("user", JSON.parseObject(this.author.toJson().toJSONString()));
            if (this.location != null)
                json.put("geo", this.location.toJson());

            json.put("visible", this.visibility.value());
            json.put("attachment_type", this.attachmentType.value());
            if (this.attachments != null && this.attachments.size() > 0) {
                JSONArray array = new JSONArray();
                for (Attachment bean : this.attachments) {
                    // Each attachment serialises to a string, which is parsed back so the array
                    // holds nested objects rather than quoted strings.
                    array.add(JSON.parseObject(bean.toJson()));
                }
                json.put("attachment", array);
            }
            // Empty attachment and tag lists are left out entirely, and fromJson reads their
            // absence back as empty lists.
            if (this.tagIds != null && this.tagIds.size() > 0) {
                JSONArray array = new JSONArray();
                for (Long bean : this.tagIds) {
                    array.add(bean);
                }
                json.put("tag_list", array);
            }

            this.cachedJson = json.toJSONString();
        }

        return this.cachedJson;
    }

    private String getContent() {
        return this.content;
    }

    private void setContent(String content) {
        this.content = content;
    }

    public final List<Attachment> getAttachments() {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }
        return this.attachments;
    }

    public final List<Long> getTagIds() {
        if (this.tagIds == null) {
            this.tagIds = new ArrayList<>();
        }
        return this.tagIds;
    }

    /**
     * Wraps every id in commas: ids [3, 7] give ",3,7," and no tags give ",". A substring test for
     * ",7," therefore cannot match the id 17.
     */
    public final String getTagIdsString() {
        String string = ",";

        if (this.tagIds != null) {
            for (int i = 0; i < this.tagIds.size(); i ++) {
                string += this.tagIds.get(i);
                string += ",";
            }
        }

        return string;
    }

    /**
     * Looks up each tag id in the shared MomentsConfig index and joins the non-empty names with
     * commas, skipping ids with no matching tag. For example, ids [3, 9] where only 3 is known as
     * "Travel" give "Travel".
     */
    public final String getTagNames() {
        String result = "";

        if (this.tagIds != null) {
            for (int i = 0; i < this.tagIds.size(); i ++) {
                long tagId = this.tagIds.get(i);
                MomentsConfig config = MomentsConfig.getInstance();
                // 按需建立标签id索引
                if (config.tagIndex == null) {
                    // The index is built from config.tags on first use and stored on the shared
                    // config, so it is not rebuilt here once it is non-null.
                    config.tagIndex = new HashMap<Long, Tag>(config.tags.size());
                    for (Tag bean : config.tags) {
                        config.tagIndex.put(bean.id, bean);
                    }
                }
                String tagName = config.tagIndex.containsKey(tagId) ? config.tagIndex.get(tagId).name : "";
                if (tagName != null && tagName.length() > 0) {
                    result += (result.length() > 0 ? "," : "") + tagName;
                }
            }
        }

        return result;
    }

    /**
     * Removes the item only when remove is true, then reports whether the list is now empty; a
     * null list always reports false. MediaItem does not override equals, so only the same
     * instance is removed.
     */
    public final boolean removeMediaItem(MediaItem media, boolean remove) {
        if (this.mediaItems != null && remove)
            this.mediaItems.remove(media);
        return this.mediaItems != null && this.mediaItems.size() == 0;
    }

    private String getUniqueId() {
        return this.uniqueId;
    }

    private void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    private long getCursorId() {
        return this.cursorId;
    }

    private void setCursorId(long cursorId) {
        this.cursorId = cursorId;
    }

    private long getNewsId() {
        return this.newsId;
    }

    private void setNewsId(long newsId) {
        this.newsId = newsId;
    }

    private User getAuthor() {
        return this.author;
    }

    private void setAuthor(User author) {
        this.author = author;
    }

    private GeoLocation getLocation() {
        return this.location;
    }

    /**
     * Rebuilds mediaItems from scratch. Each image adds one entry; each video adds two, first the
     * video file and then its cover image, both with isImage false. Other attachment types add
     * nothing.
     */
    private List<MediaItem> buildMediaItems() {
        this.mediaItems = new ArrayList<>();
        for (Attachment bean : this.getAttachments()) {
            if (bean instanceof ImageAttachment) {
                ImageAttachment image = (ImageAttachment) bean;
                MediaItem media = new MediaItem();
                media.path = image.getLocalFile().getPath();
                media.name = image.file;
                media.isImage = true;
                this.mediaItems.add(media);
            }
            if (bean instanceof VideoAttachment) {
                VideoAttachment video = (VideoAttachment) bean;
                MediaItem media = new MediaItem();
                media.path = video.getLocalFile().getPath();
                media.name = video.file;
                media.isImage = false;
                this.mediaItems.add(media);

                media = new MediaItem();
                media.path = video.getLocalImage().getPath();
                media.name = video.getImage();
                media.isImage = false;
                this.mediaItems.add(media);
            }
        }

        return this.mediaItems;
    }
    /**
     * A non-static inner class, so each item holds a reference to its enclosing Moment and can
     * only be created from one.
     */
    public final class MediaItem {
        public String path;
        public String name;
        public boolean isImage;

        private String getPath() {
            return path;
        }

        private String getName() {
            return name;
        }

        private boolean isImage() {
            return isImage;
        }
    }
}
