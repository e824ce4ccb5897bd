/*
 * Passes this module's instance id to `ComponentMemoryManager.show` when JavaScript calls `show`.
 */
package com.dalvinor.jinweexlib.module;

import com.dalvinor.jinweexlib.componentView.ComponentMemoryManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

public class WeexPagesHelperModule extends WXModule {
	
	@JSMethod(uiThread=true)
	public void show() {
        ComponentMemoryManager.show(mWXSDKInstance.getInstanceId());
    }

}
