package com.beltatra.service;

import com.beltatra.net.ApiHelper;
import com.beltatra.net.AuthorizeManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.LoginInfoCallback;
import com.beltatra.util.KeyedCipher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Handles the authorization outcome. Success installs the new session on the message queue and the
 * connection; every other outcome clears the reconnecting flag.
 */
final class AuthorizeResultListener
  implements AuthorizeManager.AuthorizeListener
{
  final CoreService service;

  AuthorizeResultListener(CoreService service)
  {
    this.service = service;
  }

  @Override
  public final void onResult(AuthorizeManager.AuthorizeResult result)
  {
    if (result == AuthorizeManager.AuthorizeResult.VALID_SUCCESS)
    {
      this.service.loginName = this.service.accountManager.loginId;
      this.service.password = this.service.accountManager.password;
      this.service.messageQueue.serverUrl = this.service.accountManager.serverUrl;
      this.service.messageQueue.tokenId = this.service.accountManager.tokenId;
      ApiHelper apiHelper = this.service.messageQueue;
      // The token key is stored on the helper and also kept locally to build the cipher keys.
      // The call number restarts at zero along with the new cipher.
      long sessionKey = apiHelper.tokenKey = this.service.accountManager.tokenKey;
      apiHelper.callNumber = 0L;
      // both cipher keys start from the little-endian bytes of the session key
      ByteBuffer buffer = ByteBuffer.allocate(8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(sessionKey);
      byte[] keyBytes = buffer.array();
      apiHelper.cipher = new KeyedCipher();
      // Each byte is widened to the range 0..255, so -1 becomes 255. For example,
      // 0x0102030405060708 gives keys that start 8, 7, 6, 5, 4, 3, 2, 1.
      for (int i = 0; i < keyBytes.length; i++)
      {
        apiHelper.cipher.mSendKey[i] = (short)(keyBytes[i] & 0xff);
        apiHelper.cipher.mRecvKey[i] = (short)(keyBytes[i] & 0xff);
      }
      this.service.connectionManager.setSessionToken(this.service.accountManager.tokenId);
      LoginSession loginSession = this.service.connectionManager;
      // Sent even while a sync's GetLoginInfo is pending: only this answer finishes the sign-in.
      ApiHelper.getInstance().sendRequest("/api/user/GetLoginInfo", null, false, false, new LoginInfoCallback(loginSession));
      // The login result itself is broadcast once the login info has been saved (StateTask).
      CoreService.sendConnectedBroadcast(this.service);
    }
    else if ((this.service.signedIn) && (result == AuthorizeManager.AuthorizeResult.VALID_FAIL))
    {
      // A failed validation counts as a session failure only after sign-in. Before sign-in it
      // falls through to the generic result broadcast.
      this.service.reconnecting = false;
      CoreService.handleSessionFailed(this.service);
    }
    else if (result == AuthorizeManager.AuthorizeResult.SESSION_ALREADY_EXISTS)
    {
      this.service.reconnecting = false;
      CoreService.handleSessionDropped(this.service);
    }
    else
    {
      // This also covers every result not matched above, with -1 and an empty string as the
      // extras.
      this.service.reconnecting = false;
      CoreService.sendResultBroadcast(this.service, result, -1, "");
    }
  }
}
