/*
 * Forwards message-manager events to the service. Changes to a single message become broadcasts
 * keyed by the message uuid. Load events clear related notifications or team times, then recompute
 * the service wake lock.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Message2;
import com.beltatra.net.MessageManager;

final class MessageEventListener
  implements MessageManager.MessageListener
{
  final CoreService service;

  MessageEventListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onMessageUpdated(Message2 message)
  {
    Intent intent = new Intent(BroadcastActions.messageCanceled());
    Bundle bundle = new Bundle();
    // Both message broadcasts put the uuid under the same messageSendUuid key; only the action
    // differs.
    bundle.putString(BroadcastActions.messageSendUuid(), message.uuid);
    intent.putExtras(bundle);
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onMessageRemoved(Message2 message)
  {
    Intent intent = new Intent(BroadcastActions.messageSend());
    Bundle bundle = new Bundle();
    bundle.putString(BroadcastActions.messageSendUuid(), message.uuid);
    intent.putExtras(bundle);
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onUserLoaded(boolean loaded)
  {
    if (loaded)
      CoreService.clearUnreadNotification(this.service);
    // updateWakeLock runs whether or not anything loaded, so each load event refreshes the wake
    // lock.
    this.service.updateWakeLock();
  }

  @Override
  public final void onTeamLoaded(boolean read, long teamId)
  {
    // teamTimes is keyed by team id; the entry is removed only when the team was read and an entry
    // exists.
    if (read)
      if (this.service.teamTimes.indexOfKey(teamId) >= 0)
        this.service.teamTimes.remove(teamId);
    this.service.updateWakeLock();
  }

  @Override
  public final void onAppLoaded(boolean loaded)
  {
    if (loaded)
      CoreService.cancelDropNotification(this.service);
    this.service.updateWakeLock();
  }

  @Override
  public final void onRefresh()
  {
    this.service.notifyNewMessages(false);
  }
}
