/*
 * On each recent-messages change, starts a RecentMessagesSaveTask, which saves conversation state
 * off the main thread and then broadcasts.
 */
package com.beltatra.service;

import com.beltatra.net.RecentMessageManager;
import com.beltatra.utils.Logger2;

final class RecentMessagesListener
  implements RecentMessageManager.ChangeListener
{
  final CoreService service;

  RecentMessagesListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onChanged()
  {
    Logger2.ignoreEvent();
    new RecentMessagesSaveTask(this).execute();
  }
}
