/*
 * Stand-in for the Weex SDK's com.taobao.weex.bridge.JSCallback (plain stand-in of the engine): a
 * page's callback, handed to module methods.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
