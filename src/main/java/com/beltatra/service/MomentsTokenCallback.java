/*
 * Handles the moments token reply. On success it hands the whole JSON to the moments SDK and
 * records data.app_id as the apps manager's moment push app id.
 */
package com.beltatra.service;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.ApiHelper;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

final class MomentsTokenCallback
  implements ApiHelper.ResultCallback
{
  final MomentsTokenFetcher outer;

  MomentsTokenCallback(MomentsTokenFetcher outer)
  {
    this.outer = outer;
  }

  @Override
  public final boolean onResult(boolean success, int code, JSONObject response)
  {
    if ((success) && (response != null))
      try
      {
        IMClientApplication.getMomentsManager();
        MomentsSdk.handleLoginResponse(response.toJSONString());
        long appId = response.getJSONObject("data").getLong("app_id");
        IMClientApplication.getAppsManager().momentPushAppId = appId;
      }
      catch (Exception e)
      {
        // A parse failure, such as a missing data object, is only logged, and onResult still
        // returns true.
        e.printStackTrace();
      }
    return true;
  }
}
