/*
 * Reacts to contact-manager updates by saving the chat manager's contact data to the service
 * preferences and broadcasting a matching ready action. Friends and groups are always saved;
 * structure and joined teams are saved only once signed in, but their broadcasts always go out. A
 * status change clears the first-login flag, which SessionEventListener.isRelogin reads, and
 * before sign-in it calls the connection manager's network handler instead of broadcasting.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.net.ContactManager;
import com.beltatra.utils.Logger2;

final class ContactEventListener
  implements ContactManager.ContactListener
{
  final CoreService service;

  ContactEventListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final boolean isOnline()
  {
    // Online needs both the signedIn flag and the service's signed-ready check; if either is
    // false, the contact manager sees the service as offline.
    return (this.service.signedIn) && (CoreService.isSignedReady(this.service));
  }

  @Override
  public final void onFriendsChanged()
  {
    Logger2.ignoreEvent();
    this.service.chatManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.friendReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onGroupsChanged()
  {
    Logger2.ignoreEvent();
    this.service.chatManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.companyReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onStructureChanged()
  {
    Logger2.ignoreEvent();
    // Saving is skipped before sign-in, but the broadcast still tells receivers that the structure
    // data is ready.
    if (this.service.signedIn)
      this.service.chatManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.structureReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onJoinTeamsChanged()
  {
    Logger2.ignoreEvent();
    if (this.service.signedIn)
      this.service.chatManager.save(this.service.prefs, this.service.getApplicationContext());
    Intent intent = new Intent(BroadcastActions.teamReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onStatusChanged()
  {
    // The flag is cleared before the branch, so even a status change that arrives before sign-in
    // makes later logins count as relogins.
    this.service.accountManager.firstLogin = false;
    if (!this.service.signedIn)
    {
      // Not yet signed in: instead of broadcasting status, the call passes true to the connection
      // manager's network-change handler.
      this.service.connectionManager.onNetworkChanged(true);
    }
    else
    {
      Logger2.ignoreEvent();
      Intent intent = new Intent(BroadcastActions.statusReady());
      this.service.sendBroadcast(intent);
    }
  }

  @Override
  public final void onUserUpdated(Contact contact)
  {
    // Recent messages are re-broadcast only when this user has a recent conversation. The
    // base-info broadcast always follows, carrying the userId.
    if (this.service.conversationManager.containsMessage(Message2.SessionType.USER_MESSAGE, contact.userId))
    {
      Intent changedIntent = new Intent(BroadcastActions.recentMessagesChanged());
      this.service.sendBroadcast(changedIntent);
    }
    Intent intent = new Intent(BroadcastActions.userBaseInfoReady());
    Bundle bundle = new Bundle();
    // The userId extra identifies which contact changed.
    bundle.putLong(BroadcastActions.userId(), contact.userId);
    intent.putExtras(bundle);
    this.service.sendBroadcast(intent);
  }
}
