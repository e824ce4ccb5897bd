/*
 * Stand-in for javacv's FrameGrabber: the checked exception the callers catch.
 */
package com.googlecode.javacv;

public abstract class FrameGrabber {
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
