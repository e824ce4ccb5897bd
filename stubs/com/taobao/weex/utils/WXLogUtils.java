/*
 * Stand-in for the Weex SDK's com.taobao.weex.utils.WXLogUtils (plain stand-in of the engine).
 */
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e("weex", msg, e);
    }

    public static void eTag(String tag, Throwable e) {
        Log.e(tag, "", e);
    }
}
