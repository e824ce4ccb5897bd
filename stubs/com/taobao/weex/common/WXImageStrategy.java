/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXImageStrategy (plain stand-in of the engine).
 */
package com.taobao.weex.common;

public class WXImageStrategy {
    public String placeHolder;
    public int blurRadius;
}
