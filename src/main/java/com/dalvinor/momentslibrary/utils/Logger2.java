package com.dalvinor.momentslibrary.utils;

import android.util.Log;

/**
 * The library's debug log. The calls carry no arguments (their messages are only built), so they
 * write nothing; errors go to the Android log.
 */
public final class Logger2 {

    public static void init() {
    }

    public static void log() {
    }

    public static void flush() {
    }

    public static void shutdown() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
