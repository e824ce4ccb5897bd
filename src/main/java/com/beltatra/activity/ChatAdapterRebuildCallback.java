/*
 * Rebuilds a chat adapter's items after a DAO operation ends. It keeps only message items, clears
 * the list, appends those messages again and redraws. This runs whatever the success flag says.
 */
package com.beltatra.activity;

import com.beltatra.db.MessageDao;

import java.util.ArrayList;
import java.util.List;

final class ChatAdapterRebuildCallback
  implements MessageDao.ResultCallback
{
  final ChatActivity.ChatAdapter adapter;

  ChatAdapterRebuildCallback(ChatActivity.ChatAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void onResult(boolean success)
  {
    // The messages are copied out first because appendMessages refills the same items list that is
    // cleared below.
    List list = new ArrayList(this.adapter.items.size());
    for (int i = 0; i < this.adapter.items.size(); i++)
      if (this.adapter.items.get(i).type == ChatActivity.ChatItemType.MESSAGE)
        list.add(this.adapter.items.get(i).message);
    this.adapter.items.clear();
    ChatActivity.ChatAdapter.appendMessages(this.adapter, list);
    this.adapter.notifyDataSetChanged();
  }
}
