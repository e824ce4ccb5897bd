/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXRenderStrategy (plain stand-in of the engine).
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC,
    APPEND_ONCE
}
