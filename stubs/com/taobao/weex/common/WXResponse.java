/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXResponse (plain stand-in of the engine).
 */
package com.taobao.weex.common;

public class WXResponse {
    /** The HTTP status as text, "-1" when no response arrived. */
    public String statusCode;
    public byte[] originalData;
    public String errorCode;
    public String errorMsg;
}
