package com.beltatra.service;

import com.beltatra.net.RecentMessageManager;
import com.beltatra.utils.Logger2;

final class CoreService$13
  implements RecentMessageManager.ChangeListener
{
  final CoreService service;

  CoreService$13(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onChanged()
  {
    Logger2.ignoreEvent();
    // Each change starts its own save task; changes are not merged.
    new CoreService$13$1(this).execute();
  }
}
