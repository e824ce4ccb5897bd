/*
 * Stand-in for javacv's opencv_imgproc (native OpenCV, not on this machine): the one conversion
 * the callers use, 3-channel BGR to 4-channel RGBA.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_imgproc {
    public static final int CV_BGR2RGBA = 3;

    public static void cvCvtColor(opencv_core.IplImage src, opencv_core.IplImage dst, int code) {
        ByteBuffer in = src.getByteBuffer();
        ByteBuffer out = dst.getByteBuffer();
        while (in.remaining() >= 3 && out.remaining() >= 4) {
            byte b = in.get();
            byte g = in.get();
            byte r = in.get();
            out.put(r).put(g).put(b).put((byte) 0xFF);
        }
    }
}
