/*
 * Passes a finished message load from the DAO to a chat adapter. It forwards the loaded list with
 * the refresh flag captured at construction to the adapter's static apply step.
 */
package com.beltatra.activity;

import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;

import java.util.List;

final class ChatAdapterLoadCallback
  implements MessageDao.LoadCallback
{
  final ChatActivity.ChatAdapter adapter;
  final boolean refresh;

  ChatAdapterLoadCallback(ChatActivity.ChatAdapter adapter, boolean refresh)
  {
    this.adapter = adapter;
    this.refresh = refresh;
  }

  @Override
  public final void onMessagesLoaded(List<Message2> messages)
  {
    ChatActivity.ChatAdapter.applyLoadedMessages(this.adapter, this.refresh, messages);
  }
}
