/*
 * Runs after a DAO operation, whatever its success flag. It drops every non-message item and every
 * message whose uuid is already in existingUuids, appends the remaining messages again, then asks
 * the adapter to reload without refresh.
 */
package com.beltatra.activity;

import com.beltatra.db.MessageDao;

import java.util.ArrayList;
import java.util.List;

final class ChatAdapterReloadCallback
  implements MessageDao.ResultCallback
{
  final ChatActivity.ChatAdapter adapter;

  ChatAdapterReloadCallback(ChatActivity.ChatAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void onResult(boolean success)
  {
    List list = new ArrayList(this.adapter.items.size());
    for (int i = 0; i < this.adapter.items.size(); i++)
    {
      // keep only messages not already tracked by the adapter
      if ((this.adapter.items.get(i).type == ChatActivity.ChatItemType.MESSAGE)
          && (!this.adapter.existingUuids.containsKey(this.adapter.items.get(i).message.uuid)))
        list.add(this.adapter.items.get(i).message);
    }
    // The filtered copy must exist before clearing, since the loop above reads the very list being
    // emptied.
    this.adapter.items.clear();
    ChatActivity.ChatAdapter.appendMessages(this.adapter, list);
    // The reload is asked for only after the reduced list is in place.
    this.adapter.reloadMessages(false);
  }
}
