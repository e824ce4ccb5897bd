/*
 * Scans system messages loaded by MessageDao and decides which alert to surface. Canceled messages
 * are skipped. An active push that is flagged as successful has its notification canceled and is
 * saved back as canceled. Among the other active pushes, only the first whose expiry day has not
 * passed, in list order, is handed to the manager's MessageCallback.
 */
package com.beltatra.net;

import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;

import java.util.Date;
import java.util.List;

public final class AlertMessageCallback implements MessageDao.LoadCallback {
    /**
     * Held but not read by the scan; the notification manager is reached through
     * IMClientApplication.
     */
    final RecentMessageManager manager;
    /**
     * Receives at most one message per load: the first alert that qualifies.
     */
    final RecentMessageManager.MessageCallback callback;
    public AlertMessageCallback(RecentMessageManager manager, RecentMessageManager.MessageCallback callback) {
		super();
		this.manager = manager;
		this.callback = callback;
	}

	@Override
    public void onMessagesLoaded(List<Message2> messages) {
        // Cleared once an alert has been delivered, so later unexpired pushes in the same list are
        // neither shown nor checked.
        boolean loadAlert=true;

        for (Message2 message : messages) {
            if(message.isCanceled()){
                // ignore
            }
            else
            if(message.getSystemPush().isActive()) {
                if (message.isSuccessFlagged()) {
                    manager.context.getApplicationContext();
                    IMClientApplication.getNotifyManager().cancelNotification(message);

                    // Persisting the canceled flag makes later loads skip this message through the
                    // first branch.
                    message.canceled=true;
                    MessageDao.getInstance().saveMessage(message,true,null);
                } else if (loadAlert) {
                    Message2.SystemPush systemPush = message.getSystemPush();
                            boolean showAlert;
                            if (!systemPush.isActive()) {
                                showAlert = false;
                            } else if (systemPush.expireDate == null) {
                                showAlert = true;
                            } else {
                                // the alert stays visible until the end of its last day
                                Date now = new Date();
                                // Example: an expire date at 09:00 becomes 23:59:59 of that day,
                                // so a check at 18:00 that day still shows the alert. The change
                                // is made on the message's own Date object.
                                systemPush.expireDate.setHours(23);
                                systemPush.expireDate.setMinutes(59);
                                systemPush.expireDate.setSeconds(59);

                                showAlert = now.before(systemPush.expireDate);
                            }
                    if (showAlert) {
                        callback.onMessage(message);
                        loadAlert = false;
                    }
                }
            }
        }
    }
}
