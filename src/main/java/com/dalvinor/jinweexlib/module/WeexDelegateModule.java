/*
 * Forwards a JavaScript `call(action, params, callback)` to the SDK's delegate adapter, together
 * with this module's instance; nothing happens when no adapter is set.
 */
package com.dalvinor.jinweexlib.module;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WeexDelegateModule extends WXModule {
	
	@JSMethod(uiThread=true)
	public void call(String action, JSONObject params, JSCallback callback) {
        if (JINWeexSDKEngine.getDelegateAdapter() != null) {
        	JINWeexSDKEngine.getDelegateAdapter().call(action, params, callback, mWXSDKInstance);
        }
    }

}
