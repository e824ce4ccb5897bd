/*
 * Turns a loaded batch of messages into system notifications. Each message not yet notified is
 * marked as notified, and silent-marker messages are then skipped. Every other message gets a
 * notification that opens MainActivity, with sound and vibration added from settings unless the
 * batch is quiet. Notification ids are recorded on the service so the list can be trimmed to five
 * entries, and a broadcast to the embedded engine follows.
 */
package com.beltatra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.beltatra.activity.MainActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Iterator;
import java.util.List;

import kxh.vstyle.cn.R;

final class MessageNotificationCallback
  implements MessageDao.LoadCallback
{
  final CoreService service;
  final boolean quiet;
  final IMClientApplication application;

  MessageNotificationCallback(CoreService service, boolean quiet, IMClientApplication application)
  {
    this.service = service;
    this.quiet = quiet;
    this.application = application;
  }

  @Override
  public final void onMessagesLoaded(List<Message2> messages)
  {
    NotificationManager notificationManager = (NotificationManager)this.service.getSystemService(Context.NOTIFICATION_SERVICE);
    Iterator<Message2> iterator = messages.iterator();
    while (iterator.hasNext())
    {
      Message2 message = iterator.next();
      if (message.isNotified())
        continue;
      // The message is marked before the silent check, so a silent message is also never
      // considered again.
      message.notified = true;
      if ("%silent%".equalsIgnoreCase(message.content))
        continue;
      BitmapDrawable drawable = (BitmapDrawable)this.service.getResources().getDrawable(R.drawable.ic_launcher);
      Bitmap bitmap = drawable.getBitmap();
      String text = message.getPreviewText(this.service.getBaseContext());
      Intent intent = new Intent(this.service, MainActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
      // PendingIntent, which is updated in place.
      PendingIntent pendingIntent = PendingIntent.getActivity(this.service.getApplicationContext(), 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = new Notification.Builder(this.service.getApplicationContext()).setAutoCancel(true).setContentTitle(text).setContentText(text).setSmallIcon(R.drawable.ic_notify).setContentIntent(pendingIntent).setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setOngoing(false).build();
      if (!this.quiet)
        notification.tickerText = text;
      notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
      // The LED blinks 1000 ms on and 500 ms off.
      notification.ledARGB = -16711936;
      notification.ledOffMS = 500;
      notification.ledOnMS = 1000;
      int i;
      // A quiet batch still shows notifications but adds no ticker, sound or vibration.
      if (!this.quiet)
      {
        if (IMClientApplication.getSettingsManager().vibrateOnReceive)
        {
          i = notification.defaults;
          notification.defaults = (i | Notification.DEFAULT_VIBRATE);
        }
        if (IMClientApplication.getSettingsManager().playSoundOnReceive)
        {
          i = notification.defaults;
          notification.defaults = (i | Notification.DEFAULT_SOUND);
        }
      }
      // The id comes from the sender, so a new message from the same sender replaces that sender's
      // earlier notification; for example, senderId 2147483648 gives 2147483648 % 2147483647 = 1.
      int notificationId = (int)(message.senderId % Integer.MAX_VALUE);
      this.service.notificationIds.add(new Integer(notificationId));
      notificationManager.notify(notificationId, notification);
      MiPushClient.clearNotification(this.service.getApplicationContext());
    }
    // keep at most five notifications, dropping the oldest
    while (this.service.notificationIds.size() > 5)
    {
      // Index 0 holds the oldest id because ids are appended at the end.
      Integer oldestId = this.service.notificationIds.get(0);
      this.service.notificationIds.remove(0);
      notificationManager.cancel(oldestId.intValue());
    }
    JINWeexSDKEngine.broadcastMessage(this.service, "notifacation");
  }
}
