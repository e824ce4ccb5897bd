/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXRequest (plain stand-in of the engine).
 */
package com.taobao.weex.common;

import java.util.Map;

public class WXRequest {
    /** Request headers. */
    public Map<String, String> paramMap;
    public String url;
    public String method;
    public String body;
    public int timeoutMs = 3000;
    public String instanceId;
}
