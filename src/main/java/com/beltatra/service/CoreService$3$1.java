package com.beltatra.service;

final class CoreService$3$1
  implements Runnable
{
  final CoreService$3 outer;

  CoreService$3$1(CoreService$3 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    CoreService.scheduleNotify(this.outer.service);
    // pendingNotify is cleared after the delayed notify, so immediate state changes notify again.
    this.outer.service.pendingNotify = false;
  }
}
