/*
 * Rewrites an existing moment row from the in-memory moment, on a worker thread under the write
 * lock. It marks the row synced (syncState 1) and refreshes its version and count columns,
 * timestamp, stored JSON and tags. It only updates: a moment with no matching row is not inserted.
 * No callback is ever set.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class UpdateMomentTask extends AsyncTask<Object, Object, Object> {
    final MomentDatabase database;
    final Moment moment;
    final MomentsCallbacks.BooleanCallback callback;

    UpdateMomentTask(MomentDatabase database, Moment moment) {
        super();
        this.database = database;
        this.moment = moment;
        this.callback = null;
    }

    @Override
    protected final Object doInBackground(Object[] os) {
        database.writeLock.lock();
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            // isDeleted is only ever raised to 1 here. A moment with removed false leaves the
            // stored flag as it was, so a deleted row is not restored.
            if (moment.removed) {
                values.put("isDeleted", Integer.valueOf(1));
            }

            values.put("syncState", Integer.valueOf(1));
            // uuid, cursorId, momentId and writerId are not in this set, so they keep their stored
            // values.
            values.put("ver", Long.valueOf(moment.getSequenceIfValid()));
            values.put("praiseVer", Long.valueOf(moment.localVersion));
            values.put("praiseCount", Long.valueOf(moment.position));
            values.put("commentVer", Long.valueOf(moment.syncStatus));
            values.put("commentCount", Long.valueOf(moment.retryCount));
            values.put("contentVer", Long.valueOf(moment.serverOffset));
            values.put("publishDate", Long.valueOf(moment.createTime.getTime()));
            values.put("moment", moment.toJson());
            values.put("tags", moment.getTagIdsString());
            String selection;
            String[] selectionArgs;
            // Selection works as in the other update tasks: uuid when set, otherwise Id taken from
            // shareType.
            if (moment.uniqueId == null) {
                selection = "Id = ? ";
                selectionArgs = new String[]{String.valueOf(moment.shareType)};
            } else {
                selection = "uuid = ? ";
                selectionArgs = new String[]{moment.uniqueId};
            }

            new StringBuilder("saveMoment result = ").append(db.update("moments", values, selection, selectionArgs));
        } catch (Exception e) {
            new StringBuilder("saveMoment fail = ").append(e.toString());
            e.printStackTrace();
            return new Boolean(false);
        } finally {
            database.writeLock.unlock();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        if(callback != null){
            callback.onChanged(o == null);
        }
    }
}
