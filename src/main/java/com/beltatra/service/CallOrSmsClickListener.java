/*
 * Handles the choice made in the call-or-text dialog built for tel: links. It matches the tapped
 * label against string resources and starts either a phone call or an SMS compose activity from
 * the service context, and shows a toast when the activity cannot start.
 */
package com.beltatra.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

import kxh.vstyle.cn.R;

final class CallOrSmsClickListener
  implements DialogInterface.OnClickListener
{
  final MomentsAppDelegate outer;
  final List items;
  final String phoneUri;

  CallOrSmsClickListener(MomentsAppDelegate outer, List items, String phoneUri)
  {
    this.outer = outer;
    this.items = items;
    this.phoneUri = phoneUri;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // Matching is by label text, so the items list must hold these same resource strings in the
    // current locale.
    if (((String)this.items.get(which)).equals(this.outer.service.getString(R.string.call_phone_no)))
    {
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(this.phoneUri));
      try
      {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.outer.service.startActivity(intent);
      }
      catch (Exception e)
      {
        Toast.makeText(this.outer.service.getApplicationContext(), this.outer.service.getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
      }
    }
    if (((String)this.items.get(which)).equals(this.outer.service.getString(R.string.sms_phone_no)))
    {
      // The SMS URI reuses the number, so for example "tel:12345" becomes "smsto:12345".
      Uri uri = Uri.parse("smsto:" + this.phoneUri.replace("tel:", ""));
      Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
      intent.putExtra("sms_body", "");
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.setComponent(null);
      intent.setSelector(null);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try
      {
        this.outer.service.startActivity(intent);
      }
      catch (Exception e)
      {
        Toast.makeText(this.outer.service.getApplicationContext(), this.outer.service.getString(R.string.send_sms_fail), Toast.LENGTH_SHORT).show();
      }
    }
  }
}
