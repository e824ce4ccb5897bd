package com.beltatra.service;

import com.beltatra.app.IMClientApplication;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.LoginSession;
import com.beltatra.net.ForwardingResultCallback;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

final class MomentsTokenFetcher
  implements MomentsSdk.ApiCallback
{
  final CoreService service;
  final IMClientApplication application;

  MomentsTokenFetcher(CoreService service, IMClientApplication application)
  {
    this.service = service;
    this.application = application;
  }

  @Override
  public final void onTokenRequired()
  {
    LoginSession loginSession = IMClientApplication.getAppManager();
    MomentsTokenCallback callback = new MomentsTokenCallback(this);
    // Runs whenever the moments SDK asks for a token. The reply is wrapped by
    // ForwardingResultCallback and handed to MomentsTokenCallback.
    ApiHelper.getInstance().sendRequest("/api/app/GetMomentsToken", null, true, false, new ForwardingResultCallback(loginSession, callback));
  }
}
