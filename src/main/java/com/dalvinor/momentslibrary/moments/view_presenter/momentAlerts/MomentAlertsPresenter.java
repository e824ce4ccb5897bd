/*
 * Loads message alerts from the local MessageDatabase for the alerts view. loadAlerts reads rows
 * above a cursor, newest first, and attaches each notice's moment from MomentsManager. It then
 * hands the list to the view through a callback on the calling thread. The constructor registers
 * the presenter with its view, and detach clears the view so later results are dropped.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.api.MessageCallbacks;
import com.dalvinor.momentslibrary.moments.api.MessageDatabase;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsContract.AlertsPresenter;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsContract.AlertsView;

import java.util.ArrayList;
import java.util.List;

public final class MomentAlertsPresenter implements AlertsPresenter {
    private MessageManager manager;
    AlertsView view;

    public MomentAlertsPresenter(MessageManager messageManager, AlertsView alertsView) {
        this.manager = messageManager;
        this.view = alertsView;
        alertsView.accept(this);
    }

    public final void setTitle(String title) {
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final void detach() {
        this.view = null;
    }

    public final void resume() {
    }

    public final void loadAlerts(long maxCursor) {
        Cursor cursor = null;
        MessageCallbacks.MessagesCallback callback = new MessageCallbacks.MessagesCallback() {
            public final void onMessages(List<MomentNotice> list) {
                if (MomentAlertsPresenter.this.view != null) {
                    MomentAlertsPresenter.this.view.showAlerts(list);
                }
            }
        };
        MessageDatabase database = this.manager.getDatabase();
        // The cursor is appended as a long. For example, maxCursor 40 selects rows with cursorID
        // 41 and up, highest first, so the newest alert comes first.
        String sql = "SELECT * FROM messages WHERE cursorID > " + maxCursor + " ORDER BY cursorID DESC ";
        // The read lock covers opening the database, running the query and iterating the rows. The
        // outer finally releases it even if getReadableDatabase throws.
        database.readLock.lock();
        try {
            SQLiteDatabase readableDatabase = database.getReadableDatabase();
            try {
                cursor = readableDatabase.rawQuery(sql, null);
                List<MomentNotice> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // The try around each row means a row that fails to convert or resolve is
                    // logged and skipped without losing the rows around it.
                    try {
                        MomentNotice notice = MessageDatabase.fromCursor(cursor);
                        notice.moment = MomentsManager.getInstance().getMomentById(notice.newsId);
                        // notices whose moment is no longer known are skipped
                        if (notice.moment != null) {
                            list.add(notice);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The view is updated while the read lock is still held and before the cursor is
                // closed.
                callback.onMessages(list);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            database.readLock.unlock();
        }
    }
}
