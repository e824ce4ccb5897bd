/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXImageQuality (plain stand-in of the engine).
 */
package com.taobao.weex.dom;

public enum WXImageQuality {
    AUTO
}
