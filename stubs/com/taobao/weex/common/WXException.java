/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXException (plain stand-in of the engine).
 */
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
