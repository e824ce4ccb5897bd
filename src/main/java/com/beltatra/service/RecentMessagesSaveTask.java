/*
 * Saves keep-alive and conversation data in the background, then broadcasts recentMessagesChanged
 * on the main thread, so receivers read state that has already been saved.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.beltatra.model.BroadcastActions;

final class RecentMessagesSaveTask extends AsyncTask
{
  final RecentMessagesListener outer;

  RecentMessagesSaveTask(RecentMessagesListener outer)
  {
    this.outer = outer;
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    // The keep-alive manager is saved before the conversation manager, and both go into the
    // service preferences.
    this.outer.service.keepAliveManager.save(this.outer.service.prefs, this.outer.service.getApplicationContext());
    this.outer.service.conversationManager.save(this.outer.service.prefs, this.outer.service.getApplicationContext());
    return null;
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    Intent intent = new Intent(BroadcastActions.recentMessagesChanged());
    this.outer.service.sendBroadcast(intent);
  }
}
