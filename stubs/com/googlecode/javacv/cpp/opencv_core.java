/*
 * Stand-in for javacv's opencv_core (native OpenCV, not on this machine): IplImage is a plain
 * image buffer of width x height x channels x depth/8 bytes.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        private final int width;
        private final int height;
        private final int depth;
        private final int channels;
        private ByteBuffer data;

        private IplImage(int width, int height, int depth, int channels) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.channels = channels;
            this.data = ByteBuffer.allocate(width * height * channels * depth / 8);
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(width, height, depth, channels);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int depth() {
            return depth;
        }

        public int nChannels() {
            return channels;
        }

        /** A new view of the pixels, positioned at their start. */
        public ByteBuffer getByteBuffer() {
            return data.duplicate();
        }

        public void release() {
            data = ByteBuffer.allocate(0);
        }
    }
}
