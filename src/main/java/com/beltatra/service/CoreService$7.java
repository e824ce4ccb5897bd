package com.beltatra.service;

import com.beltatra.app.IMClientApplication;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.LoginSession;
import com.beltatra.net.ForwardingResultCallback;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

final class CoreService$7
  implements MomentsSdk.ApiCallback
{
  final CoreService service;
  final IMClientApplication application;

  CoreService$7(CoreService service, IMClientApplication application)
  {
    this.service = service;
    this.application = application;
  }

  @Override
  public final void onTokenRequired()
  {
    LoginSession loginSession = IMClientApplication.getAppManager();
    CoreService$7$1 callback = new CoreService$7$1(this);
    // Runs whenever the moments SDK asks for a token. The reply is wrapped by ForwardingResultCallback and
    // handed to CoreService$7$1.
    ApiHelper.getInstance().sendRequest("/api/app/GetMomentsToken", null, true, false, new ForwardingResultCallback(loginSession, callback));
  }
}
