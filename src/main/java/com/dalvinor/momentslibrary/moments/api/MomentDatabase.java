/*
 * Per-user SQLite store for moments: one moments table, a schema built once at version 1, and a
 * read-write lock shared with the AsyncTask classes in this package. Writes go through task
 * objects that take writeLock on a worker thread. The finder methods here and the loader tasks
 * take readLock and map rows back to Moment objects through readMoment and fillMoment.
 * Tag-filtered queries first try SQLite's instr(); on an SQLiteException they clear the shared
 * instrSupported flag, so that query and every later one use LIKE. syncState tracks sync progress:
 * 0 pending, 1 synced, -1 after MarkPublishFailedTask.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * moments db helper
 */
public final class MomentDatabase extends SQLiteOpenHelper {
    // cleared once instr() fails, so tag filters fall back to LIKE
    boolean instrSupported = true;
    /**
     * Kept as given; only its lowercased form feeds the database file name.
     */
    String userKey;

    /**
     * Package-level access to the LIKE clause for the loader classes; they call
     * buildTagInstrClause directly because it is public.
     */
    static String tagLikeClause(long tagId) {
        return buildTagLikeClause(tagId);
    }

    public MomentDatabase(Context context, String userKey) {
        // The file name is Md5Util.md5 of the lowercased userKey plus _moments.db, so keys that
        // differ only in case share a file. A null userKey throws here.
        super(context, Md5Util.md5(userKey.toLowerCase()) + "_moments.db", null, 1);
        try {
            // Opens the same file directly once to switch on write-ahead logging, then closes it.
            // A failure is printed and the helper is still constructed.
            SQLiteDatabase db = context.openOrCreateDatabase(Md5Util.md5(userKey.toLowerCase()) + "_moments.db",
                    Context.MODE_PRIVATE, null);
            db.enableWriteAheadLogging();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.userKey = userKey;
    }

    private String getUserKey(){
        return userKey;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Id autoincrements and is the anchor the Newer and Older loaders compare against. The
        // version and count columns default to 0 for rows inserted without them.
        db.execSQL("CREATE TABLE moments ( Id integer primary key autoincrement, uuid varchar(32), cursorId bigint, momentId bigint, writerId varchar(50), publishDate bigint, moment text, tags varchar(30), ver integer DEFAULT 0, praiseVer integer DEFAULT 0, praiseCount integer DEFAULT 0, commentVer integer DEFAULT 0, commentCount integer DEFAULT 0, contentVer integer DEFAULT 0, isDeleted integer DEFAULT 0, syncState integer DEFAULT 0 );");
        // The unique uuid index rejects a second row with the same uuid. SQLite still lets several
        // rows with a null uuid coexist; such rows are reached by Id.
        db.execSQL("CREATE UNIQUE INDEX moments_uuid ON moments(uuid);");
        db.execSQL("CREATE INDEX moments_cursorId ON moments(cursorId);");
        db.execSQL("CREATE INDEX moments_tags ON moments(tags);");
        db.execSQL("CREATE INDEX moments_isDeleted ON moments(isDeleted);");
        db.execSQL("CREATE INDEX moments_syncState ON moments(syncState);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * One lock pair guards the whole store. Tasks hold writeLock around every insert or update,
     * and readers hold readLock, so a read waits while a write is in progress and several reads
     * can overlap.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();

    /**
     * Each write method starts a fresh AsyncTask and returns at once; the row changes later on a
     * worker thread.
     */
    public final void saveMoment(Moment news) {
        new UpdateMomentTask(this, news).execute();
    }

    private void gotMomentComments(Moment news) {
        new UpdateCommentVersionTask(this, news).execute();
    }

    private void gotMomentPraise(Moment news) {
        new UpdatePraiseCountTask(this, news).execute();
    }

    private void deletedMoment(Moment news) {
        new MarkDeletionConfirmedTask(this, news).execute();
    }

    private void deleteMoment(Moment news) {
        new MarkDeletionPendingTask(this, news).execute();
    }

    private void markPublishFailed(Moment news) {
        new MarkPublishFailedTask(this, news).execute();
    }

    private void markPublished(Moment news) {
        new MarkPublishedTask(this, news).execute();
    }

    private void publishMoment(Moment item, MomentsCallbacks.BooleanCallback callback) {
        new InsertPendingMomentTask(this, item, callback).execute();
    }

    private void saveMoments(List<Moment> mments, MomentsCallbacks.BooleanCallback callback) {
        // An empty list skips the task and reports true synchronously on the calling thread.
        if (mments.size() == 0) {
            callback.onChanged(true);
            return;
        }
        new InsertMomentsTask(this, mments, callback).execute();
    }

    public final Moment findByUuid(String momentGroupName, String uuid) {
        // getReadableDatabase runs before the lock is taken; only the query and the cursor work
        // run under readLock.
        SQLiteDatabase database = this.getReadableDatabase();
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND uuid = ?";
        Cursor cursor = null;

        this.readLock.lock();
        try {
            cursor = database.rawQuery(sql, new String[]{uuid});
            // uuid is unique, so there is at most one row. If readMoment throws, the loop moves on
            // and the method ends up returning null.
            while(cursor.moveToNext()){
                try {
                    return readMoment(momentGroupName, cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignore){
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readLock.unlock();
        }
        return null;
    }

    public final Moment findByMomentId(long momentId) {
        SQLiteDatabase database = this.getReadableDatabase();
        // momentId is a long, so concatenating it cannot change the statement's shape. The group
        // name passed on is null.
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND momentId = " + momentId;

        Cursor cursor = null;

        this.readLock.lock();
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                try {
                    return readMoment(null, cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignore){
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.readLock.unlock();
        }
        return null;
    }

    /**
     * Copies stored columns into an existing moment instead of building a new one. fillMoment
     * keeps the moment's newsId and cursorId when they are already positive.
     */
    private void loadFieldsByUuid(String groupName, Moment news) {
        Cursor cursor = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND uuid = ?";

        this.readLock.lock();
        try {
            cursor = database.rawQuery(sql, new String[]{news.uniqueId});
            while (cursor.moveToNext()) {
                try {
                    fillMoment(groupName, cursor, news);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readLock.unlock();
        }
    }

    private void loadUnsynced(MomentsCallbacks.ListCallback callback) {
        new UnsyncedMomentLoader(this, callback).execute();
    }

    private void loadDeletedUnsynced(MomentsCallbacks.ListCallback callback) {
        // The readable handle is opened on the calling thread and handed to the loader, whereas
        // loadUnsynced's loader opens its own.
        SQLiteDatabase db = this.getReadableDatabase();
        new UnsyncedDeletedMomentLoader(this, db, callback).execute();
    }

    public final Moment findLatest() {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql;

        this.readLock.lock();
        try {
            // tagId is fixed at -1, so both clauses stay empty and either path selects the
            // non-deleted row with the highest cursorId.
            long tagId = -1L;
            String silentTagClause = "";
            String tagClause = "";
            if (tagId > 0) {
                silentTagClause = buildTagInstrClause(tagId);
                tagClause = buildTagLikeClause(tagId);
            }
            // If the first query throws SQLiteException, instrSupported becomes false and the next
            // block runs the LIKE form immediately, so a single call still returns a result.
            if (instrSupported) {
                try {
                    sql = "SELECT * FROM moments WHERE isDeleted != 1 " + silentTagClause;
                    sql += " ORDER BY cursorId DESC LIMIT 1";
                    cursor = db.rawQuery(sql, null);
                } catch (SQLiteException e){
                    e.printStackTrace();
                    instrSupported = false;
                }
            }
            if (!instrSupported) {
                sql = "SELECT * FROM moments WHERE isDeleted != 1 " + tagClause;
                sql += " ORDER BY cursorId DESC LIMIT 1";
                cursor = db.rawQuery(sql, null);
            }
            // If both queries failed the cursor is null; the resulting exception lands in the
            // outer catch and null is returned.
            while (cursor.moveToNext()) {
                try {
                    return readMoment(null, cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readLock.unlock();
        }
        return null;
    }

    private void loadNewer(String momentGroupName, long tyeId, long cursorId, MomentsCallbacks.ListCallback callback) {
        SQLiteDatabase db = getReadableDatabase();
        // tyeId is passed through as the loader's tag filter and cursorId as its anchor row Id.
        new NewerMomentsLoader(this, cursorId, tyeId, db, momentGroupName, callback).execute();
    }

    public final void loadOlder(String momentGroupName, long tyeId, long cursorId, MomentsCallbacks.ListCallback callback) {
        SQLiteDatabase db = getReadableDatabase();
        new OlderMomentsLoader(this, cursorId, tyeId, db, momentGroupName, callback).execute();
    }

    @NonNull
    private static String buildTagLikeClause(long tagId) {
        // For tagId 7 the clause matches a tags value equal to 7, or one containing ,7, as in
        // 3,7,9. It begins with and, so it can follow any WHERE condition.
        return " and ( tags = \"" + tagId + "\" or tags like \"%," + tagId + ",%\") ";
    }

    @NonNull
    public static String buildTagInstrClause(long tagId) {
        // Matches the same values as buildTagLikeClause but through instr(). Callers treat an
        // SQLiteException from it as instr() being unavailable and switch to the LIKE form.
        return " and ( tags = \"" + tagId + "\" or instr(tags,\"," + tagId + ",\") > 0) ";
    }

    static Moment readMoment(String groupName, Cursor cursor) {
        // Only uuid and the stored moment text go to the constructor; every other field comes from
        // fillMoment.
        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        String content = cursor.getString(cursor.getColumnIndex("moment"));


        Moment moment = new Moment(uuid, content);

        fillMoment(groupName, cursor, moment);

        return moment;
    }

    /**
     * Each column is read into the same field that UpdateMomentTask and InsertMomentsTask write it
     * from (ver to sequence, praiseVer to localVersion, and so on). Keep both sides in step when a
     * column changes. Praises and comments come from their own stores, keyed by uniqueId.
     */
    static Moment fillMoment(String groupName, Cursor cursor, Moment moment) {
        moment.groupName = groupName;

        // Values already set on the moment win: the stored momentId and cursorId are used only
        // when the field is zero or negative.
        if (moment.newsId <= 0) {
            moment.newsId = cursor.getLong(cursor.getColumnIndex("momentId"));
        }

        if (moment.cursorId <= 0) {
            moment.cursorId = cursor.getLong(cursor.getColumnIndex("cursorId"));
        }

        // The row Id lands in shareType, which the update tasks use as their key when uniqueId is
        // null.
        moment.shareType = cursor.getInt(cursor.getColumnIndex("Id"));

        // pinned is true only for syncState -1, the value MarkPublishFailedTask writes.
        moment.pinned = cursor.getInt(cursor.getColumnIndex("syncState")) == -1;

        moment.sequence = cursor.getLong(cursor.getColumnIndex("ver"));

        moment.localVersion = cursor.getLong(cursor.getColumnIndex("praiseVer"));
        moment.setPosition(cursor.getLong(cursor.getColumnIndex("praiseCount")));

        moment.syncStatus = cursor.getLong(cursor.getColumnIndex("commentVer"));
        moment.retryCount = cursor.getLong(cursor.getColumnIndex("commentCount"));

        moment.serverOffset = cursor.getLong(cursor.getColumnIndex("contentVer"));

        moment.state = PraiseManager.getInstance().getDbHelper().findPraise(moment.uniqueId);

        moment.comments = CommentRepository.getInstance().getCache().getComments(moment.uniqueId);
        return moment;
    }

    /**
     * check if there is any moment older than specified moment before which has the specified tag.
     */
    public final boolean hasMomentsBefore(long tyeId, long cursorId) {
        // Counts non-deleted rows whose Id is below the cursorId argument, with the tag clause
        // appended. COUNT always yields exactly one row.
        String sql = "SELECT Count(cursorId) FROM moments WHERE isDeleted != 1 AND Id < " + cursorId;
        boolean result = false;
        Cursor cursor = null;
        this.readLock.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            String silentTagClause = "";
            String tagClause = "";
            // A tyeId of zero or less means no tag filter.
            if (tyeId > 0) {
                silentTagClause = buildTagInstrClause(tyeId);
                tagClause = buildTagLikeClause(tyeId);
            }
            if (instrSupported) {
                try {
                    cursor = db.rawQuery(sql + silentTagClause, null);
                } catch (SQLiteException e){
                    e.printStackTrace();
                    instrSupported = false;
                }
            }
            // No catch surrounds this method's body. If the LIKE fallback also fails, the
            // exception reaches the caller after the finally has closed the cursor and released
            // the lock.
            if (!instrSupported) {
                cursor = db.rawQuery(sql + tagClause, null);
            }

            while (cursor.moveToNext()) {
                try {
                    long count = cursor.getLong(0);
                    // For example, a count of 3 gives true, while a count of 0 leaves result
                    // false.
                    if (count > 0) {
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.readLock.unlock();
        }
        return result;
    }

    public final long findLatestCursorId() {
        // Stays 0 when the table has no non-deleted rows or the query fails.
        long latestCursorId = 0;
        Cursor cursor = null;
        this.readLock.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String sql = "SELECT cursorId FROM moments WHERE isDeleted != 1 ORDER BY cursorId DESC LIMIT 1";
                cursor = db.rawQuery(sql, null);
                // LIMIT 1 gives at most one row, so the loop assigns at most once.
                while (cursor.moveToNext()) {
                    try {
                        long lcid = cursor.getLong(0);
                        latestCursorId = lcid;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ignore){
        } finally {
            this.readLock.unlock();
        }
        return latestCursorId;
    }
}
