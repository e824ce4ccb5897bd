package com.dalvinor.momentslibrary.utils;

/**
 * Info log marker; the call carries no message, so it writes nothing.
 */
public final class LogUtils {

    public static void info() {
    }
}
