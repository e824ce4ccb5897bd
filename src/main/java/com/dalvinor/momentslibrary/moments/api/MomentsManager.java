/*
 * Keeps a local store of moments in step with a server and tells registered item listeners when a
 * moment changes. Publishing stores a pending row, uploads each media file, then posts the moment
 * through putMoment, which records the server ids, marks the row published and notifies listeners.
 * Fetching a timeline asks for entries past the newest stored cursor, refreshes their versions
 * through syncStatuses, inserts them and answers every queued list callback. Deleting marks the
 * row first and confirms it after the server replies, and syncPendingMoments retries unfinished
 * posts and deletions. All of this shares one cached database, a loading flag and a queue of
 * waiting callbacks.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lazily created single instance: the fields below hold one user's state and one open database
 * for every caller.
 */
public final class MomentsManager implements MomentsCallbacks
{
    /**
     * Item listeners that notifyListeners calls with each moment that was published, refreshed or
     * removed; being a set, a listener registered twice is still called once.
     */
    public HashSet<MomentsCallbacks.ItemCallback> listeners = new HashSet<>();
    /**
     * Created on first use by getInstance.
     */
    private static MomentsManager instance = null;
    public Context context;
    public String userId;
    /**
     * Only one database is held at a time; getDatabase replaces it whenever the requested key
     * differs, so alternating between groups opens a new one on each switch.
     */
    private MomentDatabase database;
    private AtomicBoolean loading = new AtomicBoolean(false);     //是否正在加载朋友圈数据
    /**
     * Callbacks waiting for the timeline request in flight; fetchTimeline adds only non-null
     * callbacks, and takePendingCallbacks empties the list when a reply arrives.
     */
    private List<ListCallback> pendingCallbacks = new ArrayList<>(2);

    public static MomentsManager getInstance()
    {
        if (instance == null) instance = new MomentsManager();
        return instance;
    }

    /**
     * Maps a group to a storage key and returns the cached database, opening a new one when the
     * key changes. Null selects the current user's key from getUserId, and any other value gets a
     * suffix, so group "abc" uses key "abc_look". An empty string is not null and so becomes
     * "_look".
     */
    public final MomentDatabase getDatabase(String group)
    {
        String userKey;
        if (group == null)
        {
            userKey = getUserId();
        }
        else
        {
            userKey = group + "_look";
        }
        // Reuses the open database only when its key matches exactly; otherwise the old instance
        // is dropped and a new one is built for the new key.
        if (database == null || !database.userKey.equals(userKey))
        {
            database = new MomentDatabase(context, userKey);
        }
        return database;
    }

    private void setContext(Context context)
    {
        this.context = context;
    }

    public final String getUserId()
    {
        // Callers never see null here, so a user id that was never set gives an empty key.
        return userId == null ? "" : userId;
    }

    private void setUserId(String userId)
    {
        // Assigns only when the value differs; assigning the same value again would leave the
        // field unchanged anyway.
        if (this.userId == null || !this.userId.equals(userId))
        {
            this.userId = userId;
        }
    }

    private void addListener(ItemCallback itemCallback)
    {
        if (!listeners.contains(itemCallback))
        {
            listeners.add(itemCallback);
        }
    }

    private void removeListener(ItemCallback itemCallback)
    {
        if (listeners.contains(itemCallback))
        {
            listeners.remove(itemCallback);
        }
    }

    private void notifyListeners(Moment moment)
    {
        // Listeners are called one after another on the calling thread, in the set's iteration
        // order, which is not the order they were added.
        for (ItemCallback itemCallback : listeners)
        {
            itemCallback.onLoaded(moment);
        }
    }

    private boolean hasMomentInRange(String group, long start, long end)
    {
        // The range is handed to the database's hasMomentsBefore unchanged.
        return getDatabase(group).hasMomentsBefore(start, end);
    }

    /**
     * Turns the moment's attachments into upload items and posts the moment when they are done. An
     * image gives one item, while a video gives two, the video file and its cover image, both
     * flagged as not an image. Moments without a uniqueId are skipped entirely.
     */
    final void uploadAttachments(final Moment moment)
    {
        if (moment.uniqueId != null)
        {
            // The list is rebuilt on every call, so a retried moment starts with a fresh set of
            // uploads rather than leftovers from a previous attempt.
            moment.mediaItems = new ArrayList<>();
            for (Attachment attachment : moment.getAttachments())
            {
                if (attachment instanceof ImageAttachment)
                {
                    ImageAttachment imageAttachment = (ImageAttachment) attachment;
                    Moment.MediaItem mediaItem = moment.new MediaItem();
                    mediaItem.path = imageAttachment.getLocalFile().getPath();
                    mediaItem.name = imageAttachment.file;
                    mediaItem.isImage = true;
                    moment.mediaItems.add(mediaItem);
                }
                if (attachment instanceof VideoAttachment)
                {
                    VideoAttachment videoAttachment = (VideoAttachment) attachment;
                    Moment.MediaItem videoItem = moment.new MediaItem();
                    videoItem.path = videoAttachment.getLocalFile().getPath();
                    videoItem.name = videoAttachment.file;
                    videoItem.isImage = false;
                    moment.mediaItems.add(videoItem);
                    Moment.MediaItem coverItem = moment.new MediaItem();
                    coverItem.path = videoAttachment.getLocalImage().getPath();
                    coverItem.name = videoAttachment.getImage();
                    coverItem.isImage = false;
                    moment.mediaItems.add(coverItem);
                }
            }
            final List<Moment.MediaItem> list = moment.mediaItems;
            if (list.size() > 0)
            {
                for (final Moment.MediaItem mediaItem : list)
                {
                    // Every upload starts at once, with no ordering between them; the callbacks
                    // can therefore arrive in any order, and removeMediaItem decides when the last
                    // one is finished.
                    MomentsApi.getInstance().uploadFile(mediaItem.path, mediaItem.name, mediaItem.isImage, new MomentsApi.ResultCallback()
                    {
                        @Override
                        public final void onSuccess(JSONObject data, boolean ok)
                        {
                            // the moment is posted once its last media item is uploaded
                            if (moment.removeMediaItem(mediaItem, true))
                            {
                                putMoment(moment);
                            }
                        }

                        @Override
                        public final void onFinish(boolean networkError)
                        {
                            // A finished upload, network error or not, removes its item with
                            // false. Only the success path passes true, and only that path can
                            // trigger the post.
                            moment.removeMediaItem(mediaItem, false);
                        }
                    });
                }
                // Returning here keeps the moment from being posted now; with media present, only
                // the upload callbacks call putMoment.
                return;
            }
            // With no media items the moment goes to the server immediately.
            putMoment(moment);
        }
    }

    /**
     * Builds the request for /news/put from the moment's fields. Tags and attachments are sent as
     * JSON strings inside the parameter map, and the attachment key is included only when the type
     * is not NONE. The visibility and attachment type are always sent.
     */
    final void putMoment(final Moment moment)
    {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("unique_id", moment.uniqueId);
        params.put("content", moment.content);
        params.put(("visible"), moment.visibility.value());
        if (moment.location != null)
        {
            params.put("geo", moment.location.toJson());
        }
        if (moment.getTagIds().size() > 0)
        {
            JSONArray tagArray = new JSONArray();
            for (Long tagId : moment.getTagIds())
            {
                tagArray.add(tagId);
            }
            params.put("tag_list", tagArray.toJSONString());
        }
        params.put("attachment_type", moment.attachmentType.value());
        if (moment.attachmentType != Attachment.AttachmentType.NONE)
        {
            JSONArray attachmentArray = new JSONArray();
            for (Attachment attachment : moment.getAttachments())
            {
                // Each attachment's toJson string is parsed back into an object so the array
                // serializes as nested objects rather than quoted strings.
                attachmentArray.add(JSONObject.parseObject(attachment.toJson()));
            }
            params.put("attachment", attachmentArray.toJSONString());
        }
        MomentsApi.getInstance().sendRequest(true, "/news/put", params, new MomentsApi.ResultCallback()
        {
            @Override
            public final void onSuccess(JSONObject data, boolean ok)
            {
                getClass().getName();
                new StringBuilder("putMoment success = ").append(data.toJSONString());
                // The server's cursor_id and id are copied onto the moment before anything else,
                // because the database update, the praise record and the comment cache all key on
                // newsId.
                long cursorId = data.getLong("cursor_id");
                long id = data.getLong("id");
                moment.newsId = id;
                moment.cursorId = cursorId;
                MomentDatabase momentDatabase = getDatabase(moment.groupName);
                // The row is marked published in the background, while listeners are notified
                // right away with the same moment, so a listener may run before that update
                // finishes.
                new MarkPublishedTask(momentDatabase, moment).execute();
                notifyListeners(moment);
                PraiseManager praiseManager = PraiseManager.getInstance();
                String uniqueId = moment.uniqueId;
                long newsId = moment.newsId;
                PraiseInfo praiseInfo = moment.state;
                // Creates the local praise record for the new news id from the moment's current
                // praise state, so later praise updates have a row to work with.
                praiseManager.getDbHelper().savePraise(uniqueId, newsId, praiseInfo, false, false, null);
                CommentRepository.getInstance().cacheComments(moment.uniqueId, moment.newsId, moment.comments);
            }

            @Override
            public final void onFinish(boolean networkError)
            {
                getClass().getName();
            }
        });
    }

    /**
     * Publishes a new moment, or sends one again after a failure: the row is stored as pending
     * first (a row already stored stays as it is), and uploading only starts once that succeeds.
     */
    public final void sendMoment(final Moment moment)
    {
        // Every moment sent from here is stamped with the current user as author, or an empty id
        // when none is set.
        moment.author = new User(getUserId());
        MomentDatabase momentDatabase = getDatabase(moment.groupName);
        new InsertPendingMomentTask(momentDatabase, moment, new PublishCallback(this, moment, null)).execute();
    }

    /**
     * Stores a moment that has no server id yet as a pending row, so the sync publishes it.
     */
    public final void savePendingMoment(String group, Moment moment)
    {
        new InsertPendingMomentTask(getDatabase(group), moment, null).execute();
    }

    /**
     * Inserts moments read from the server; rows already stored by uuid are left as they are.
     */
    public final void saveMoments(String group, List<Moment> moments, BooleanCallback callback)
    {
        new InsertMomentsTask(getDatabase(group), moments, callback).execute();
    }

    public final void removeMoment(final Moment moment)
    {
        // The local row is marked first, so it stays flagged even if the request below fails;
        // syncPendingMoments later sends such moments through this method again.
        MomentDatabase momentDatabase = getDatabase(moment.groupName);
        new MarkDeletionPendingTask(momentDatabase, moment).execute();

        HashMap<String,Object> params = new HashMap<>(1);
        // A moment the server never assigned an id to is addressed by its uniqueId with news_id
        // set to zero. Once newsId is positive, the id alone is sent.
        if(moment.newsId <= 0L)
        {
            params.put("news_id", Integer.valueOf(0));
            params.put("unique_id", moment.uniqueId);
        } else
        {
            params.put("news_id", Long.valueOf(moment.newsId));
        }
        MomentsApi api = MomentsApi.getInstance();
        api.sendRequest(true, "/news/remove", params,new MomentsApi.ResultCallback(){
            @Override
            public final void onSuccess(JSONObject data, boolean ok)
            {
                MomentDatabase removedDatabase = getDatabase(moment.groupName);
                // Only a successful reply confirms the deletion locally; onFinish does nothing, so
                // a failed request leaves the row pending.
                new MarkDeletionConfirmedTask(removedDatabase, moment).execute();
            }

            @Override
            public final void onFinish(boolean networkError)
            {
            }
        } );
    }


    public final Moment getMomentByUuid(String group, String uuid)
    {
        // The group selects the database and is also passed to the lookup, which reads by uuid.
        return getDatabase(group).findByUuid(group, uuid);
    }

    public final Moment getMomentById(long momentId)
    {
        // Always reads the current user's own database, never a group's.
        return getDatabase(null).findByMomentId(momentId);
    }

    /**
     * Runs the query on the calling thread and fills the given moment in place from each matching
     * row that is not marked deleted. When no row matches, the moment is left as it was.
     */
    public final void loadMomentByUuid(String group, Moment moment)
    {
        Cursor cursor = null;
        MomentDatabase momentDatabase = getDatabase(group);
        SQLiteDatabase readableDatabase = momentDatabase.getReadableDatabase();
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND uuid = ?";
        // The database's read lock is held for the whole query and cursor walk and is released in
        // the outer finally, whether or not the query throws.
        momentDatabase.readLock.lock();
        try
        {
            try
            {
                cursor = readableDatabase.rawQuery(sql, new String[]{moment.uniqueId});
                while (cursor.moveToNext())
                {
                    try
                    {
                        // A row that fails to convert is logged and skipped, and the loop
                        // continues with the next row.
                        MomentDatabase.fillMoment(group, cursor, moment);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            // a failed query leaves the moment unchanged
        }
        finally
        {
            momentDatabase.readLock.unlock();
        }
    }

    /**
     * Sends the server the version of up to eleven moments with a positive newsId, then applies
     * the reply to the in-memory moments in the list. For each one it starts a separate refetch of
     * comments, praise users or the full moment whenever the matching server version differs.
     */
    public final void syncStatuses(final String group, final List<Moment> list, final BooleanCallback booleanCallback)
    {
        JSONObject versions = new JSONObject();
        Iterator<Moment> it = list.iterator();
        int i = 0;
        while (true)
        {
            if (!it.hasNext())
            {
                break;
            }
            Moment moment = it.next();
            // Entries are added while the counter is at most 10 and the counter only grows for
            // moments with a newsId, so at most eleven are included. Moments past that point are
            // still iterated but ignored; a repeated newsId overwrites its earlier key and still
            // uses up a slot.
            if (i <= 10)
            {
                if (moment.newsId > 0)
                {
                    versions.put(String.valueOf(moment.newsId), moment.getSequenceIfValid());
                    i++;
                }
            }
        }
        // With nothing to ask about, no request is made and the callback is told true at once.
        if (versions.size() == 0)
        {
            if (booleanCallback != null)
            {
                booleanCallback.onChanged(true);
                return;
            }
            return;
        }
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("news_ver_list", versions.toJSONString());
        MomentsApi.getInstance().sendRequest(true, "/news/get_status", params, new MomentsApi.ResultCallback()
        {
            private Moment findByNewsId(long newsId)
            {
                Iterator<Moment> iterator = list.iterator();
                while (iterator.hasNext())
                {
                    Moment moment = iterator.next();
                    if (moment.newsId == newsId)
                    {
                        return moment;
                    }
                }
                return null;
            }

            @Override
            public final void onSuccess(JSONObject data, boolean ok)
            {
                if (data.containsKey("status"))
                {
                    JSONArray statuses = data.getJSONArray("status");
                    for (int i = 0; i < statuses.size(); i++)
                    {
                        final JSONObject status = statuses.getJSONObject(i);
                        long newsId = status.getLong("news_id");
                        Moment matched;
                        // Linear search that takes the first moment in the list with this newsId;
                        // statuses for ids not in the list are skipped.
                        Iterator<Moment> it = list.iterator();
                        while (true)
                        {
                            if (!it.hasNext())
                            {
                                matched = null;
                                break;
                            }
                            matched = it.next();
                            if (matched.newsId == newsId)
                            {
                                break;
                            }
                        }
                        if (matched != null)
                        {
                            // A status counts as live unless it carries removed equal to 1; a
                            // missing key counts as live.
                            if (!status.containsKey("removed") || status.getInteger("removed").intValue() != 1)
                            {
                                matched.sequence = status.getLong("ver");
                                // praise_count is passed to setPosition and comment_count is
                                // stored in retryCount, exactly as named on the moment.
                                matched.setPosition(status.getLong("praise_count"));
                                matched.retryCount = status.getLong("comment_count");
                                if (matched.syncStatus != status.getLong("comments_ver"))
                                {
                                    // Setting -1 before the refetch means that if the refetch
                                    // fails, the next sync still sees a mismatch unless the server
                                    // reports -1 itself. The real version is written only in
                                    // onSaved.
                                    matched.syncStatus = -1;
                                    CommentRepository commentRepository = CommentRepository.getInstance();
                                    final Moment moment = matched;
                                    CommentCallbacks.SaveCallback saveCallback = new CommentCallbacks.SaveCallback()
                                    {
                                        @Override
                                        public final void onSaved(boolean success)
                                        {
                                            // The new version is recorded in onSaved only when
                                            // its success argument is true.
                                            if (!success)
                                            {
                                                return;
                                            }
                                            moment.syncStatus = status.getLong("comments_ver");
                                            MomentDatabase momentDatabase = MomentsManager.this.getDatabase(group);
                                            new UpdateCommentVersionTask(momentDatabase, moment).execute();
                                            MomentsManager.this.notifyListeners(moment);
                                        }
                                    };
                                    HashMap<String, Object> commentParams = new HashMap<>(2);
                                    commentParams.put("target_id", Long.valueOf(moment.newsId));
                                    // Asks for the first 30 comments of this news id;
                                    // CommentFetchCallback hands the result to the repository,
                                    // which reports back through saveCallback.
                                    commentParams.put("count", 30);
                                    MomentsApi.getInstance().sendRequest(false, "/comment/get", commentParams, new CommentFetchCallback(commentRepository, saveCallback, moment));
                                }
                                if (matched.localVersion != status.getLong("praise_ver"))
                                {
                                    // Same pattern for praises: -1 marks the praise list as stale
                                    // until the 50 praise users are fetched and onResult reports
                                    // success.
                                    matched.localVersion = -1;
                                    PraiseManager praiseManager = PraiseManager.getInstance();
                                    final Moment momentForPraise = matched;
                                    PraiseCallbacks.PraiseResultCallback praiseCallback = new PraiseCallbacks.PraiseResultCallback()
                                    {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                            if (success)
                                            {
                                                momentForPraise.localVersion = status.getLong("praise_ver");
                                                MomentDatabase momentDatabase = MomentsManager.this.getDatabase(group);
                                                new UpdatePraiseCountTask(momentDatabase, momentForPraise).execute();
                                                MomentsManager.this.notifyListeners(momentForPraise);
                                            }
                                        }
                                    };
                                    HashMap<String, Object> praiseParams = new HashMap<>(2);
                                    praiseParams.put("news_id", Long.valueOf(momentForPraise.newsId));
                                    praiseParams.put("count", 50);
                                    MomentsApi.getInstance().sendRequest(false, "/news/get_praise_users", praiseParams, new PraiseFetchCallback(praiseManager, praiseCallback, momentForPraise));
                                }
                                // A changed update_ver means the moment's content changed, so the
                                // whole moment is fetched again by id and saved with the new
                                // version only after that succeeds.
                                if (matched.serverOffset != status.getLong("update_ver"))
                                {
                                    matched.serverOffset = -1;
                                    final Moment momentForUpdate = matched;
                                    PraiseCallbacks.PraiseResultCallback updateCallback = new PraiseCallbacks.PraiseResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            if(success)
                                            {
                                                momentForUpdate.serverOffset = status.getLong("update_ver");
                                                getDatabase(group).saveMoment(momentForUpdate);
                                                notifyListeners(momentForUpdate);
                                            }
                                        }
                                    };
                                    fetchMomentById(momentForUpdate, updateCallback);
                                }
                            }
                            else
                            {
                                matched.removed = true;
                            }
                            // Saved right away with any -1 markers still in place, before the
                            // refetches above complete; their callbacks save the moment again
                            // later with the new versions.
                            MomentsManager.this.getDatabase(group).saveMoment(matched);
                            if (matched.removed)
                            {
                                // Removed moments are announced here; live moments are announced
                                // only by the refetch callbacks, when one of them succeeds.
                                MomentsManager.this.notifyListeners(matched);
                            }
                        }
                    }
                }
                // Reports true once the reply has been applied, without waiting for the comment,
                // praise or moment refetches started above.
                if (booleanCallback != null)
                {
                    booleanCallback.onChanged(true);
                }
            }

            @Override
            public final void onFinish(boolean networkError)
            {
                // Any failure reported through onFinish answers the caller with false.
                if (booleanCallback != null)
                {
                    booleanCallback.onChanged(false);
                }
            }
        });
    }

    /**
     * Refreshes the moment in place from /news/get_by_id and reports true only when the reply is
     * ok and contains a news object. Every other outcome, including onFinish, reports false. A
     * null callback is allowed.
     */
    private void fetchMomentById(final Moment moment, final PraiseCallbacks.PraiseResultCallback callback)
    {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("news_id", Long.valueOf(moment.newsId));
        MomentsApi.getInstance().sendRequest(false, "/news/get_by_id", params, new MomentsApi.ResultCallback()
        {
            @Override
            public final void onSuccess(JSONObject data, boolean ok)
            {
                if(ok && data.containsKey("news"))
                {
                    moment.fromJson(data.getJSONObject("news"));
                    if(callback != null)
                    {
                        callback.onResult(true);
                        return;
                    }
                } else
                if(callback != null)
                {
                    callback.onResult(false);
                    return;
                }
            }

            @Override
            public final void onFinish(boolean networkError)
            {
                if(callback != null)
                {
                    callback.onResult(false);
                    return;
                }
            }
        });
    }

    /**
     * Only one timeline request runs at a time. A caller arriving while one is in flight is queued
     * and answered by that request's reply, with no new request sent. The request asks for up to
     * 1000 entries beyond the newest cursor already stored for the group.
     */
    public final void fetchTimeline(final String group, final ListCallback listCallback)
    {
        if (listCallback != null)
        {
            pendingCallbacks.add(listCallback);
        }
        // The flag is read and then set as two separate steps; it is cleared by whichever
        // callback, onSuccess or onFinish, runs first.
        if (!loading.get())
        {
            loading.set(true);
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("max_cursor_id", getLatestCursor(group));
            params.put("count", 1000);
            // A non-empty group selects one author's timeline. Null or empty selects the user's own
            // timeline.
            if (group != null && group.length() > 0)
            {
                params.put("author_open_id", group);
            }
            MomentsApi.getInstance().sendRequest(false, (group != null && group.length() > 0) ? "/news/timeline_by_user" : "/news/timeline", params, new MomentsApi.ResultCallback()
            {
                @Override
                public final void onSuccess(JSONObject data, boolean ok)
                {
                    loading.set(false);
                    // The callers queued so far are answered by this reply, and only by it.
                    final List<ListCallback> pendingCallbacks = takePendingCallbacks();
                    // A reply that is not ok or lacks news_list answers each queued caller with
                    // null.
                    if (!ok || !data.containsKey("news_list"))
                    {
                        for (ListCallback listCallback : pendingCallbacks)
                        {
                            if (listCallback != null)
                            {
                                listCallback.onListLoaded(null);
                            }
                        }
                        return;
                    }
                    JSONArray newsList = data.getJSONArray("news_list");
                    final List<Moment> moments = new ArrayList<>(newsList.size());
                    long latestCursor = getLatestCursor(group);
                    for (int i = 0; i < newsList.size(); i++)
                    {
                        JSONObject newsJson = newsList.getJSONObject(i);
                        Moment moment = new Moment(newsJson);
                        moment.groupName = group;
                        moments.add(moment);
                        // Each moment that raises the running maximum fires onBadgesChanged. With
                        // a stored cursor of 100 and replies 105, 103 and 110, it fires twice, at
                        // 105 and at 110.
                        if (moment.cursorId > latestCursor)
                        {
                            latestCursor = moment.cursorId;
                            if (MomentsSdk.getInstance().delegate != null)
                            {
                                MomentsSdk.getInstance().delegate.onBadgesChanged();
                            }
                        }
                    }
                    // The fetched moments are synced before they are stored, so the rows are
                    // inserted with refreshed versions. syncStatuses' success value is ignored,
                    // and insertion happens either way.
                    syncStatuses(group, moments, new BooleanCallback()
                    {
                        @Override
                        public final void onChanged(boolean success)
                        {
                            final MomentDatabase momentDatabase = MomentsManager.this.getDatabase(group);
                            final List<Moment> list = moments;
                            final BooleanCallback refreshTimeline = new BooleanCallback()
                            {
                                @Override
                                public final void onChanged(boolean saved)
                                {
                                    for (ListCallback callback : pendingCallbacks)
                                    {
                                        if (saved)
                                        {
                                            if (callback != null)
                                            {
                                                // Every queued caller gets the same list object;
                                                // callers should not modify it, since others share
                                                // it.
                                                callback.onListLoaded(list);
                                            }
                                        }
                                        else if (callback != null)
                                        {
                                            callback.onListLoaded(null);
                                        }
                                    }
                                }
                            };
                            final List<Moment> momentsToSave = moments;
                            // An empty reply skips the insert and answers each caller with an
                            // empty list, not null.
                            if (momentsToSave.size() == 0)
                            {
                                refreshTimeline.onChanged(true);
                                return;
                            }
                            new InsertMomentsTask(momentDatabase, momentsToSave, refreshTimeline).execute();
                        }
                    });
                }

                @Override
                public final void onFinish(boolean networkError)
                {
                    loading.set(false);
                    // On this path callers get onComplete instead of onListLoaded. The entries
                    // need no null check, since fetchTimeline queues only non-null callbacks.
                    final List<ListCallback> pendingCallbacks = takePendingCallbacks();
                    for (ListCallback listCallback : pendingCallbacks)
                    {
                        if (networkError)
                        {
                            ErrorCode errorCode = ErrorCode.NETWORK_ERROR;
                        }
                        else
                        {
                            ErrorCode errorCode = ErrorCode.SERVER_ERROR;
                        }
                        listCallback.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Copies and then clears the queue, so callers that arrive while this reply is delivered wait
     * for the next request instead of getting this one.
     */
    private List<ListCallback> takePendingCallbacks()
    {
        List<ListCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        return callbacks;
    }

    private void loadOlderMoments(String group, long start, ListCallback listCallback)
    {
        // Without an upper bound, Long.MAX_VALUE makes the range open-ended.
        getDatabase(group).loadOlder(group, start, Long.MAX_VALUE, listCallback);
    }

    private void loadOlderMoments(String group, long start, long end, ListCallback listCallback)
    {
        getDatabase(group).loadOlder(group, start, end, listCallback);
    }

    /**
     * The parameters come in the order end, begin, but the loader takes begin before end.
     */
    private void loadNewerMoments(final String group, long end, final long begin, final ListCallback loaderCallback)
    {
        MomentDatabase momentDatabase = getDatabase(group);
        SQLiteDatabase dbData = momentDatabase.getReadableDatabase();
        new NewerMomentsLoader(momentDatabase, begin, end, dbData, group, loaderCallback).execute();
    }

    private Moment getCurrentMoment() {
        // Passing userId as the group gives the key userId plus "_look", so this reads that key's
        // database, not the one getDatabase(null) returns.
        MomentDatabase momentDatabase = this.getDatabase(this.userId);
        return momentDatabase.findLatest();
    }

    private void refreshTimeline() {
        // Starts a fetch of the user's own timeline with no callback; any callers already queued
        // are answered by it.
        this.fetchTimeline(((String)null), ((ListCallback)null));
    }

    /**
     * Starts two background loaders on the user's own database. One loads moments never published
     * and either gives up on them or uploads them again. The other loads moments whose deletion
     * was never confirmed and sends each one through removeMoment again.
     */
    public final void syncPendingMoments()
    {
        MomentDatabase momentDatabase = this.getDatabase(((String)null));
        MomentsCallbacks.ListCallback pendingCallback = new MomentsCallbacks.ListCallback()
        {
            @Override
            public final void onComplete()
            {
            }

            @Override
            public final void onListLoaded(List<Moment> list)
            {
                Iterator<Moment> iterator = list.iterator();
                while(true)
                {
                    if(!iterator.hasNext())
                    {
                        return;
                    }
                    Moment moment = iterator.next();
                    long now = (new Date()).getTime();
                    Date date = moment.createTime;
                    // moments pending for a day or longer are not uploaded again
                    if(Math.abs(now - date.getTime()) >= 86400000L)
                    {
                        MomentDatabase expiredDatabase = MomentsManager.this.getDatabase(((String)null));
                        new MarkPublishFailedTask(expiredDatabase, moment).execute();
                        continue;
                    }
                    // Goes through the full publish path again, rebuilding and reuploading every
                    // media item before putMoment.
                    MomentsManager.this.uploadAttachments(moment);
                }
            }
        };
        new UnsyncedMomentLoader(momentDatabase, pendingCallback).execute();
        momentDatabase = this.getDatabase(((String)null));
        MomentsCallbacks.ListCallback removedCallback = new MomentsCallbacks.ListCallback()
        {
            @Override
            public final void onListLoaded(List<Moment> list)
            {
                Iterator<Moment> iterator = list.iterator();
                while(true)
                {
                    if(!iterator.hasNext())
                    {
                        return;
                    }
                    Moment moment = iterator.next();
                    new EmptyCallback() {};
                    // removeMoment marks the row pending again and resends the request, so a
                    // moment stays in this list until a server reply confirms it.
                    MomentsManager.this.removeMoment(moment);
                }
            }

            @Override
            public final void onComplete()
            {
            }
        };
        SQLiteDatabase readableDatabase = momentDatabase.getReadableDatabase();
        new UnsyncedDeletedMomentLoader(momentDatabase, readableDatabase, removedCallback).execute();
    }

    public final long getLatestCursor(String group)
    {
        // Reads the stored maximum cursor synchronously on the calling thread; fetchTimeline uses
        // it both as max_cursor_id and as the starting point when counting new entries for badges.
        return getDatabase(group).findLatestCursorId();
    }
}
