/*
 * Plain stand-in for the Xiaomi push SDK's log switch (com.xiaomi.mipush.sdk.Logger). The SDK
 * stand-in writes no log, so the logger is only kept.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }
}
