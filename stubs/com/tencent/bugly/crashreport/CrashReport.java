/*
 * Plain stand-in for the Bugly crash reporter (com.tencent.bugly.crashreport.CrashReport). The
 * served SDK contacts its maker's servers at every start, so nothing is reported here.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static class UserStrategy {
        private String appChannel;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
    }

    public static void setIsAppForeground(Context context, boolean foreground) {
    }

    public static void setUserId(String userId) {
    }
}
