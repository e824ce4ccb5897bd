package com.dalvinor.momentslibrary.video;

import com.googlecode.javacv.FFmpegFrameRecorder;

/**
 * Records the camera frames and microphone samples of one take into the file at path.
 */
public class VideoFrameRecorder extends FFmpegFrameRecorder {
    public VideoFrameRecorder(String path) {
        super(path);
    }
}
