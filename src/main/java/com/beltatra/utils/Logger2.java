package com.beltatra.utils;

import android.content.Context;
import android.util.Log;

/**
 * The app's log. The calls without arguments are trace points whose text is gone; they do
 * nothing. Messages with a tag go to logcat; nothing is written to a file.
 */
public final class Logger2 {

    public static void ignoreEvent() {
    }

    public static void ignoreTrace() {
    }

    public static void ignoreFailure() {
    }

    public static void d() {
    }

    public static void v() {
    }

    public static void e() {
    }

    public static void debug() {
    }

    public static void trace() {
    }

    public static void traceMethod() {
    }

    public static void log() {
    }

    public static void disableFileLogging() {
    }

    public static void writeLog(Context context, String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logIfVerbose(boolean verbose, String tag, String message) {
        if (verbose) {
            Log.v(tag, String.valueOf(message));
        }
    }
}
