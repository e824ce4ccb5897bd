/*
 * Handles login-session events for the core service. A successful login before sign-in marks the
 * service signed in and starts core services, push and a state task; once signed in, login results
 * only set backgroundReconnect. Profile, option and data updates only save the connection manager;
 * menu, app and tab events also broadcast a ready action. When login info arrives, a signed-in
 * service saves its managers, merges deferred requests and uploads into the live queues and
 * schedules an alarm. A service not yet signed in instead loads conversations and fetches apps,
 * teams, structure, remarks, stars, friends and status.
 */
package com.beltatra.service;

import android.content.Intent;

import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Group;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.AuthorizeManager;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.TeamManager;
import com.beltatra.utils.Logger2;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class SessionEventListener
  implements LoginSession.SessionListener
{
  final CoreService service;

  SessionEventListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final boolean isRelogin()
  {
    // Once onStatusChanged in the contact listener has cleared firstLogin, every later login counts
    // as a relogin.
    return !this.service.accountManager.firstLogin;
  }

  @Override
  public final void onPasswordChanged(String password)
  {
    // The new password is stored on the service and the state is saved at once.
    this.service.password = password;
    this.service.saveState();
  }

  @Override
  public final void onLoginResult(boolean success)
  {
    // Before sign-in, a failed login is reported as SERVER_ERROR with code -1 and an empty
    // message; once signed in, backgroundReconnect becomes the negation of success.
    if (!this.service.signedIn)
    {
      if (!success)
      {
        CoreService.sendResultBroadcast(this.service, AuthorizeManager.AuthorizeResult.SERVER_ERROR, -1, "");
      }
      else
      {
        this.service.signedIn = true;
        CoreService.resetDropped(this.service);
        CoreServiceManager.getInstance(this.service.getApplication()).start();
        this.service.startPushService(true);
        // StateTask is an inner class of CoreService, so it is created on this.service; silent is
        // set to false before execute.
        CoreService.StateTask stateTask = this.service.new StateTask(true);
        stateTask.silent = false;
        stateTask.execute(new Void[0]);
      }
    }
    else
      this.service.backgroundReconnect = (success ^ true);
    // Push notifications are cleared after every login result, whether it succeeded or failed.
    MiPushClient.clearNotification(this.service.getApplicationContext());
  }

  @Override
  public final void onProfileUpdated()
  {
    // Only the connection manager is saved here; no broadcast follows.
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
  }

  @Override
  public final void onMeMenusReady()
  {
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.meMenusReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onContactsMenusReady()
  {
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.contactsMenusReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onOptionsUpdated()
  {
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
  }

  @Override
  public final void onAppsReady()
  {
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.appsReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onTabsReady()
  {
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.tabsReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onDataUpdated()
  {
    this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
  }

  @Override
  public final void onLoginInfoReady()
  {
    Logger2.ignoreEvent();
    // reconnecting is cleared on both paths, before the signed-in check.
    this.service.reconnecting = false;
    if (this.service.signedIn)
    {
      this.service.startPushService(true);
      this.service.accountManager.save(this.service.prefs, this.service.getApplicationContext());
      this.service.connectionManager.save(this.service.prefs, this.service.getApplicationContext());
      this.service.messageQueue.save(this.service.prefs, this.service.getApplicationContext());
      ApiHelper apiHelper = this.service.messageQueue;
      Logger2.ignoreEvent();
      // move requests deferred while offline back into the live queues
      int pendingCount;
      // pendingCount is read before the merge. For example, 0 pending and 3 deferred make a queue
      // of 3 and sendPendingRequest starts it, while 2 pending and 3 deferred make a queue of 5
      // and no send is started here.
      synchronized (apiHelper.pendingRequests)
      {
        pendingCount = apiHelper.pendingRequests.size();
        Iterator iterator = apiHelper.deferredRequests.iterator();
        while (iterator.hasNext())
          ((ArrayList)apiHelper.pendingRequests).add(iterator.next());
        apiHelper.deferredRequests.clear();
      }
      if (pendingCount == 0)
        apiHelper.sendPendingRequest();
      int uploadCount;
      // Uploads follow the same rule: startNextUpload runs only when the upload queue was empty
      // before the deferred uploads were appended.
      synchronized (apiHelper.uploadQueue)
      {
        uploadCount = apiHelper.uploadQueue.size();
        Iterator iterator = apiHelper.deferredUploads.iterator();
        while (iterator.hasNext())
          ((ArrayList)apiHelper.uploadQueue).add(iterator.next());
        apiHelper.deferredUploads.clear();
      }
      if (uploadCount == 0)
        apiHelper.startNextUpload();
      // The return skips the data fetch below, which runs only before sign-in.
      CoreService.scheduleAlarm(this.service);
      return;
    }
    // Not yet signed in: restore saved conversations, then fetch the account's data, passing the
    // firstLogin flag to each fetch that takes it.
    this.service.conversationManager.load(this.service.prefs, this.service.getApplicationContext());
    this.service.connectionManager.refreshTabs();
    this.service.friendManager.fetchApps(this.service.accountManager.firstLogin);
    this.service.friendManager.fetchSubscriptions(this.service.accountManager.firstLogin);
    this.service.friendManager.fetchAppBadges();
    // With a team count of zero, the team lists, the groups and the team cache are emptied instead
    // of fetched, so no stale teams remain.
    if (this.service.connectionManager.teamCount > 0)
    {
      this.service.chatManager.fetchJoinTeams(this.service.accountManager.firstLogin);
    }
    else
    {
      ContactManager teamContacts = this.service.chatManager;
      teamContacts.defaultTeams.clear();
      teamContacts.ungroupedTeams.clear();
      Iterator groupIterator = teamContacts.teamGroups.iterator();
      while (groupIterator.hasNext())
      {
        Group group = (Group)groupIterator.next();
        // Each group is cleared before the group list itself is cleared.
        group.clear();
      }
      teamContacts.teamGroups.clear();
      TeamManager.getInstance();
      TeamManager.clearCache();
    }
    this.service.chatManager.fetchStructure(this.service.accountManager.firstLogin);
    this.service.chatManager.fetchRemarks(this.service.accountManager.firstLogin);
    // the star list (GetUserData "Starlist")
    this.service.chatManager.loadStars();
    this.service.chatManager.fetchFriends(this.service.accountManager.firstLogin);
    this.service.chatManager.fetchStatus(this.service.accountManager.firstLogin);
  }
}
