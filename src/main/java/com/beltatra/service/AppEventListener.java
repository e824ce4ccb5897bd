/*
 * Turns app-manager events into service broadcasts. A single app's badge change carries that app's
 * id, while bulk badge changes and app-list changes send bare intents, and receivers then re-read
 * the state themselves.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.AppManager;

final class AppEventListener
  implements AppManager.Listener
{
  final CoreService service;

  AppEventListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onBadgeChanged(AppInfo appInfo)
  {
    Intent intent = new Intent(BroadcastActions.appBadgeChange());
    Bundle bundle = new Bundle();
    // The extra key is the shared action prefix plus "appId", so a receiver must build the same
    // key to read the id.
    bundle.putLong(BroadcastActions.actionPrefix() + "appId", appInfo.getId());
    intent.putExtras(bundle);
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onBadgesChanged()
  {
    Intent intent = new Intent(BroadcastActions.appsBadgesReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onAppsChanged()
  {
    Intent intent = new Intent(BroadcastActions.appsReady());
    this.service.sendBroadcast(intent);
  }
}
