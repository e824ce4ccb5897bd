/*
 * Stand-in for the Weex SDK's com.taobao.weex.WXEnvironment (plain stand-in of the engine: no
 * JavaScript engine runs). Holds the debug switches the library sets.
 */
package com.taobao.weex;

public class WXEnvironment {
    public static boolean sDebugMode = false;
    public static String sRemoteDebugProxyUrl = "";
}
