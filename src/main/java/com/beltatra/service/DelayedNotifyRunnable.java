/*
 * Runs 1500 ms after an accepted call: it performs the deferred notify, then clears pendingNotify
 * so that later status checks can notify directly.
 */
package com.beltatra.service;

final class DelayedNotifyRunnable
  implements Runnable
{
  final CallEventListener outer;

  DelayedNotifyRunnable(CallEventListener outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    CoreService.scheduleNotify(this.outer.service);
    this.outer.service.pendingNotify = false;
  }
}
