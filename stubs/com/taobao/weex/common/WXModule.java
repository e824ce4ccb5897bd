/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXModule (plain stand-in of the engine): the
 * base of native modules; WXModuleManager sets the instance before a page's call.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
