/*
 * Relays call-state events from the call manager as service broadcasts, and the failure broadcast
 * carries a string resource id. It also times the call screen against notification through the
 * service's pendingNotify flag, which DelayedNotifyRunnable clears.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.beltatra.model.BroadcastActions;
import com.beltatra.net.CallManager;

import kxh.vstyle.cn.R;

final class CallEventListener
  implements CallManager.CallStateListener
{
  final CoreService service;

  CallEventListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onHangup()
  {
    Intent intent = new Intent(BroadcastActions.callHangup());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onCallStarted()
  {
    Intent intent = new Intent(BroadcastActions.callCalling());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onCallFailed()
  {
    Intent intent = new Intent(BroadcastActions.callError());
    Bundle bundle = new Bundle();
    // The extra holds a resource id, not text, so the receiver resolves it against its own
    // resources.
    bundle.putInt(BroadcastActions.callErrorId(), R.string.call_error);
    intent.putExtras(bundle);
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onStatusChecked(boolean accepting)
  {
    // An accepted incoming call opens the call screen; it sets pendingNotify and notifies after
    // 1500 ms. Each accepted call posts its own runnable on the calling thread's looper.
    if (accepting)
    {
      this.service.startCallActivity();
      this.service.pendingNotify = true;
      new Handler().postDelayed(new DelayedNotifyRunnable(this), 1500L);
    }
    else if (!this.service.pendingNotify)
    {
      // A rejected check notifies at once only when no delayed notify is pending; otherwise the
      // posted runnable covers it, and a second notify is avoided.
      CoreService.scheduleNotify(this.service);
    }
  }
}
