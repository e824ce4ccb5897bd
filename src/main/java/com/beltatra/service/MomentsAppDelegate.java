/*
 * Implements the moments SDK's callbacks on top of the core service. It maps SDK users to cached
 * contacts for profile display and sharing, opens the app's image browser and map screens, routes
 * URLs and links to the app launcher, and forwards badge changes as a broadcast. Location picking
 * stores the SDK's result callback on the service and registers the service's location receiver
 * before it opens the map, so the picked result comes back through that receiver.
 */
package com.beltatra.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;

import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.PoiLocation;
import com.beltatra.net.OnlineUserCache;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

final class MomentsAppDelegate
  implements MomentsSdk.MomentsDelegate
{
  final CoreService service;

  MomentsAppDelegate(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onBadgesChanged()
  {
    Intent intent = new Intent(BroadcastActions.appsBadgesReady());
    this.service.sendBroadcast(intent);
  }

  @Override
  public final void onShowUser(Activity activity, User user)
  {
    this.service.getApplication();
    IMClientApplication.getUserManager();
    // Contacts are looked up by the SDK user's openId; an unknown user opens nothing.
    Contact contact = OnlineUserCache.getUser(user.openId, Boolean.valueOf(true));
    if (contact != null)
      ObjectInfoActivity.startByUser(activity, contact, true);
  }

  @Override
  public final void onRequestUserInfo(User user, MomentsSdk.ShareCallback callback)
  {
    this.service.getApplication();
    IMClientApplication.getUserManager();
    Contact contact = OnlineUserCache.getUser(user.openId, Boolean.valueOf(true));
    // A cached contact with an empty or null real name gets parsePhones(null) called on it and
    // then takes the SDK user's name.
    if ((contact != null) && ((contact.getRealName() == null) || (contact.getRealName().length() == 0)))
    {
      contact.parsePhones(null);
      contact.setRealName(user.getName());
    }
    // The share carries the real name, an empty second field, the avatar and the avatar URI; with
    // no contact, all four fields are empty strings.
    if (contact != null)
      callback.onShare(contact.getRealName(), "", contact.getAvatar(this.service.getApplicationContext()), contact.getAvatarUri(this.service.getApplicationContext(), false));
    else
      callback.onShare("", "", "", "");
  }

  @Override
  public final void onPickLocation(Activity activity, MomentsSdk.ResultCallback resultCallback)
  {
    // The callback is stored before the receiver is registered, so the receiver has somewhere to
    // hand the picked location when the result action arrives.
    this.service.locationCallback = resultCallback;
    IntentFilter filter = new IntentFilter();
    filter.addAction("baiduMapLocationResult");
    this.service.registerReceiver(this.service.locationReceiver, filter);
    BaiduMapActivity.open(activity, null, 999);
  }

  @Override
  public final boolean onShowImages(Activity activity, ArrayList<String> imageUrls, ArrayList<String> thumbFiles, int defaultIndex)
  {
    Intent intent = new Intent(activity, ImageBrowserActivity.class);
    // Remote URLs are optional, but the thumbnail list and the start index are always passed;
    // NEW_TASK is added because the intent is started from the service context.
    if (imageUrls != null)
      intent.putStringArrayListExtra("imageBrowserImagesUrl", imageUrls);
    intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", thumbFiles);
    intent.putExtra("imageBrowserDefaultIndex", defaultIndex);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.service.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    return true;
  }

  @Override
  public final void onShowLocation(Activity activity, GeoLocation location)
  {
    // The SDK location is copied field by field, and the map opens with request code -1, unlike
    // the 999 used for picking.
    PoiLocation poiLocation = new PoiLocation();
    poiLocation.setBaiduLat(location.latitude);
    poiLocation.setBaiduLng(location.longitude);
    poiLocation.setAddress(location.address);
    poiLocation.setCity(location.city);
    poiLocation.setName(location.name);
    BaiduMapActivity.open(activity, poiLocation, -1);
  }

  @Override
  public final boolean onOpenUrl(Activity activity, String url)
  {
    if (url.startsWith("tel:"))
    {
      // phone links offer a choice between calling and texting
      List items = new ArrayList();
      items.add(this.service.getString(R.string.call_phone_no));
      items.add(this.service.getString(R.string.sms_phone_no));
      // The dialog items and the click listener share one list, so the listener can map the tapped
      // index back to its label.
      AlertDialog dialog = new AlertDialog.Builder(activity).setItems((CharSequence[])items.toArray(new String[0]), new CallOrSmsClickListener(this, items, url)).create();
      dialog.getWindow().setGravity(Gravity.BOTTOM);
      dialog.show();
    }
    else
    {
      // Every URL that is not a tel: link goes to the app launcher.
      AppLauncher.openApp(activity, null, url, "", "", true, true);
    }
    return true;
  }

  @Override
  public final boolean onOpenLink(Activity activity, LinkAttachment link)
  {
    AppLauncher.openApp(activity, null, link.url, null, null, true);
    return true;
  }
}
