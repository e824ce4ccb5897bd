/*
 * Stand-in for javacv's FFmpegFrameGrabber. FFmpeg's demuxers and decoders are native code that
 * this machine does not have, so start() fails the way a device without them does; callers then
 * take their own fallback (MediaMetadataRetriever).
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

public class FFmpegFrameGrabber extends FrameGrabber {
    private final String filename;

    public FFmpegFrameGrabber(String filename) {
        this.filename = filename;
    }

    public void start() throws Exception {
        throw new Exception("no FFmpeg decoder for " + filename);
    }

    public int getLengthInFrames() {
        return 0;
    }

    public opencv_core.IplImage grab() throws Exception {
        return null;
    }

    public void release() throws Exception {
    }
}
